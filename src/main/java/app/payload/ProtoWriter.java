/*
 * Builds protocol-buffer wire data in an in-memory byte buffer. Varints carry 7 bits per byte plus
 * a continuation bit, signed types use zigzag, fixed 32- and 64-bit values are little-endian, and
 * strings and byte blocks get a length prefix. Each public writer funnels into writeRawByte and
 * then writeByte, so bytes pile up in call order until getBuffer takes a snapshot. varintSize32
 * and varintSize64 report encoded lengths without writing anything.
 */
package app.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import strings.StringDecoder;

public final class ProtoWriter {
    /**
     * These are 4 and 8, the byte widths of int and long.
     */
    public static final int INT_BYTES = Integer.SIZE / Byte.SIZE;
    public static final int LONG_BYTES = Long.SIZE / Byte.SIZE;
    private ByteArrayOutputStream buffer;

    public ProtoWriter() {
        buffer = new ByteArrayOutputStream();
    }

    public void writeVarint32(int value) throws IOException {
        writeRawVarint32(value);
    }

    public void writeVarint64(long value) {
        writeRawVarint64(value);
    }

    public byte[] getBuffer() {
        // toByteArray returns a copy, so later writes do not alter an array already handed out.
        return buffer.toByteArray();
    }

    public void writeFixedLong(long value) throws IOException {
        writeFixed64(value);
    }

    public void writeSInt32(int value) {
        writeRawVarint32(zigZag32(value));
    }

    public void writeInt64(long value) throws IOException {
        writeRawVarint64(value);
    }

    public void writeRawVarint32(int value) {
        // While higher bits remain, the low 7 bits are emitted with 0x80 set; for 300 that gives
        // 0xAC then 0x02. The unsigned shift lets a negative value finish after five bytes.
        while ((value & 0xFFFFFF80) != 0) {
            writeRawByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeRawByte(value);
    }

    public void writeSInt64(long value) throws IOException {
        writeRawVarint64(zigZag64(value));
    }

    public void writeUInt64(long value) throws IOException {
        writeRawVarint64(value);
    }

    // Negative values are sign-extended and written as a 64-bit varint
    public void writeInt32(int value) {
        if (value >= 0) {
            writeRawVarint32(value);
        } else {
            writeRawVarint64((long) value);
        }
    }

    public void writeSFixed32(int value) throws IOException {
        writeFixed32(value);
    }

    public void writeFixedInt(int value) throws IOException {
        writeFixed32(value);
    }

    public void writeRawByte(int value) {
        // ByteArrayOutputStream keeps only the low 8 bits, so callers pass values in 0 to 255.
        writeByte((byte) value);
    }

    public void writeRawVarint64(long value) {
        // Uses the same scheme as the 32-bit form: -1 becomes nine 0xFF bytes and a final 0x01,
        // ten bytes in all.
        while ((value & 0xFFFFFFFFFFFFFF80L) != 0) {
            writeRawByte(((int) value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeRawByte((int) value);
    }

    public void writeDouble(double value) {
        writeFixed64(Double.doubleToRawLongBits(value));
    }

    public void writeFixed32(int value) {
        // The least significant byte comes first, so 0x01020304 is written as 04 03 02 01.
        writeRawByte((value) & 0xFF);
        writeRawByte((value >> 8) & 0xFF);
        writeRawByte((value >> 16) & 0xFF);
        writeRawByte((value >> 24) & 0xFF);
    }

    public void writeInt(int value) throws IOException {
        writeInt32(value);
    }

    public void writeFloat(float value) {
        writeFixed32(Float.floatToRawIntBits(value));
    }

    public void writeBool(boolean value) throws IOException {
        // A bool is one varint byte, 0 or 1.
        writeRawByte(value ? 1 : 0);
    }

    public void writeString(String value) throws IOException {
        // The prefix counts encoded bytes, not chars, so a multi-byte character is measured after
        // encoding.
        byte[] bytes = value.getBytes(StringDecoder.decode("", ""));
        writeRawVarint32(bytes.length);
        writeBytes(bytes);
    }

    public void writeFixed64(long value) {
        writeRawByte((int) ((value) & 0xFF));
        writeRawByte((int) ((value >> 8) & 0xFF));
        writeRawByte((int) ((value >> 16) & 0xFF));
        writeRawByte((int) ((value >> 24) & 0xFF));
        writeRawByte((int) ((value >> 32) & 0xFF));
        writeRawByte((int) ((value >> 40) & 0xFF));
        writeRawByte((int) ((value >> 48) & 0xFF));
        writeRawByte((int) ((value >> 56) & 0xFF));
    }

    public void writeByte(byte value) {
        buffer.write(value);
    }

    public void writeBytes(byte[] value) {
        writeBytesRange(value, 0, value.length);
    }

    public void writeBytesRange(
        byte[] value,
        int offset,
        int length
    ) {
        buffer.write(value, offset, length);
    }

    public static int zigZag32(int value) {
        // Maps signed to unsigned so small magnitudes stay short: 0 gives 0, -1 gives 1, 1 gives
        // 2, -2 gives 3. The arithmetic right shift turns the sign bit into a mask of all ones or
        // all zeros.
        return (value << 1) ^ (value >> 31);
    }

    public static long zigZag64(long value) {
        return (value << 1) ^ (value >> 63);
    }

    public static int varintSize32(int value) {
        // Each test asks whether any bit above the next 7-bit group is set. For 300, bits 14 and
        // up are clear, so it returns 2; any negative int returns 5.
        if ((value & (0xFFFFFFFF << 7)) == 0) return 1;
        if ((value & (0xFFFFFFFF << 14)) == 0) return 2;
        if ((value & (0xFFFFFFFF << 21)) == 0) return 3;
        if ((value & (0xFFFFFFFF << 28)) == 0) return 4;
        return 5;
    }

    public static int varintSize64(long value) {
        if ((value & (0xFFFFFFFFFFFFFFFFL << 7)) == 0) return 1;
        if ((value & (0xFFFFFFFFFFFFFFFFL << 14)) == 0) return 2;
        if ((value & (0xFFFFFFFFFFFFFFFFL << 21)) == 0) return 3;
        if ((value & (0xFFFFFFFFFFFFFFFFL << 28)) == 0) return 4;
        if ((value & (0xFFFFFFFFFFFFFFFFL << 35)) == 0) return 5;
        if ((value & (0xFFFFFFFFFFFFFFFFL << 42)) == 0) return 6;
        if ((value & (0xFFFFFFFFFFFFFFFFL << 49)) == 0) return 7;
        if ((value & (0xFFFFFFFFFFFFFFFFL << 56)) == 0) return 8;
        // Nine groups cover 63 bits, so only a value with the top bit set, a negative one, needs
        // ten bytes.
        if ((value & (1L << 63)) == 0) return 9;
        return 10;
    }
}
