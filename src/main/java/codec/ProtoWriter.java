/*
 * Encodes values into protocol buffer wire format, appending bytes in call order to one in-memory
 * buffer that toByteArray returns. Every write path ends in writeRawByteValue or writeBytesRange.
 * Varints go through writeRawVarint32/64, fixed-width values go through writeFixed32 and
 * writeRawFixed64 low byte first, and the signed variants zigzag first. varintSize32/64 predict a
 * varint's length without writing anything.
 */
package codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import strings.StringDecoder;

public final class ProtoWriter {
    public static final int INT_BYTES = Integer.SIZE / Byte.SIZE;
    public static final int LONG_BYTES = Long.SIZE / Byte.SIZE;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void writeInt32(int value) throws IOException {
        // Negative values come out as five bytes, since writeRawVarint32 shifts without sign.
        writeRawVarint32(value);
    }

    public void writeUInt64(long value) {
        writeRawVarint64(value);
    }

    public byte[] toByteArray() {
        return this.buffer.toByteArray();
    }

    public void writeFixed64(long value) throws IOException {
        writeRawFixed64(value);
    }

    public void writeSInt32Varint(int value) {
        // Zigzag first, so -1 becomes 1 and fits in one byte.
        writeRawVarint32(zigzagEncode32(value));
    }

    public void writeUInt64Alt(long value) throws IOException {
        // Writes eight fixed bytes, not the varint that writeUInt64 writes.
        writeRawFixed64(value);
    }

    public void writeSInt64(long value) throws IOException {
        writeRawVarint64(zigzagEncode64(value));
    }

    public void writeInt64(long value) throws IOException {
        writeRawVarint64(value);
    }

    // Negative values are sign-extended and written as a 64-bit varint
    public void writeUInt32(int value) {
        // For -1 the sign-extended long is all ones and takes ten bytes.
        if (value >= 0) {
            writeRawVarint32(value);
        } else {
            writeRawVarint64((long) value);
        }
    }

    public void writeRawByte(int value) {
        writeRawByteValue((byte) value);
    }

    public void writeSFixed32(int value) throws IOException {
        writeFixed32(value);
    }

    public void writeDouble(double value) {
        // Raw bits keep any NaN payload as it is, and the eight bytes go out low byte first.
        writeRawFixed64(Double.doubleToRawLongBits(value));
    }

    // Little-endian, 4 bytes
    public void writeFixed32(int value) {
        // For 0x12345678 the bytes are 78 56 34 12.
        writeRawByte((value >> 0) & 0xff);
        writeRawByte((value >> 8) & 0xff);
        writeRawByte((value >> 16) & 0xff);
        writeRawByte((value >> 24) & 0xff);
    }

    public void writeUInt32Alt(int value) throws IOException {
        writeUInt32(value);
    }

    // 7 bits per byte, high bit set on every byte except the last
    public void writeRawVarint32(int value) {
        // The mask -128 keeps every bit above the low seven. For 300, the first byte is (300 &
        // 127) | 128 = 0xAC, then 300 >>> 7 = 2 is written as 0x02. The unsigned shift lets a
        // negative value end after five bytes.
        while ((value & (-128)) != 0) {
            writeRawByte((value & 127) | 128);
            value >>>= 7;
        }
        writeRawByte(value);
    }

    public void writeSFixed32Alt(int value) throws IOException {
        writeFixed32(value);
    }

    public void writeRawVarint64(long value) {
        // Same loop on 64 bits, so a negative long takes ten bytes.
        while ((value & (-128L)) != 0) {
            writeRawByte(((int) value & 127) | 128);
            value >>>= 7;
        }
        writeRawByte((int) value);
    }

    public void writeFloat(float value) {
        writeFixed32(Float.floatToRawIntBits(value));
    }

    public void writeBool(boolean value) throws IOException {
        writeRawByte(value ? 1 : 0);
    }

    // Length-prefixed string bytes
    public void writeString(String value) throws IOException {
        // The charset name is resolved at call time, and an unknown name throws
        // UnsupportedEncodingException, which is an IOException. The prefix counts encoded bytes,
        // not chars.
        byte[] data = value.getBytes(StringDecoder.decode("", ""));
        writeRawVarint32(data.length);
        writeBytes(data);
    }

    // Little-endian, 8 bytes
    public void writeRawFixed64(long value) {
        writeRawByte(((int) (value >> 0)) & 0xff);
        writeRawByte(((int) (value >> 8)) & 0xff);
        writeRawByte(((int) (value >> 16)) & 0xff);
        writeRawByte(((int) (value >> 24)) & 0xff);
        writeRawByte(((int) (value >> 32)) & 0xff);
        writeRawByte(((int) (value >> 40)) & 0xff);
        writeRawByte(((int) (value >> 48)) & 0xff);
        writeRawByte(((int) (value >> 56)) & 0xff);
    }

    public void writeRawByteValue(byte byteValue) {
        this.buffer.write(byteValue);
    }

    public void writeBytes(byte[] value) {
        writeBytesRange(value, 0, value.length);
    }

    public void writeBytesRange(byte[] value, int offset, int length) {
        this.buffer.write(value, offset, length);
    }

    // Maps signed values to unsigned so small magnitudes stay short
    public static int zigzagEncode32(int i) {
        // The arithmetic shift gives -1 for negatives and 0 otherwise, so 0, -1, 1 and -2 map to
        // 0, 1, 2 and 3. For -1 this gives -2 ^ -1 = 1.
        return (i << 1) ^ (i >> 31);
    }

    public static long zigzagEncode64(long i) {
        return (i << 1) ^ (i >> 63);
    }

    public static int varintSize32(int value) {
        // The masks test the bits above 7, 14, 21 and 28, and negatives return 5, matching
        // writeRawVarint32. 300 has no bits under -16384, so it gives 2.
        if ((value & (-128)) == 0) {
            return 1;
        }
        if ((value & (-16384)) != 0) {
            if ((value & (-2097152)) == 0) {
                return 3;
            }
            return (value & (-268435456)) == 0 ? 4 : 5;
        }
        return 2;
    }

    public static int varintSize64(long value) {
        // Each mask tests the bits above a further multiple of seven, and a set sign bit gives 10,
        // matching writeRawVarint64 on negatives.
        if ((value & (-128L)) == 0) {
            return 1;
        }
        if ((value & (-16384L)) != 0) {
            if ((value & (-2097152L)) != 0) {
                if ((value & (-268435456L)) != 0) {
                    if ((value & (-34359738368L)) != 0) {
                        if ((value & (-4398046511104L)) != 0) {
                            if ((value & (-562949953421312L)) != 0) {
                                if ((value & (-72057594037927936L)) != 0) {
                                    return (value & Long.MIN_VALUE) == 0 ? 9 : 10;
                                }
                                return 8;
                            }
                            return 7;
                        }
                        return 6;
                    }
                    return 5;
                }
                return 4;
            }
            return 3;
        }
        return 2;
    }

    // Field key (number << 3 | wire type) as a varint: one byte for keys below 128, as JsonDecoder.readTag reads it
    public void writeTag(int tag) {
        // For example, field 1 with wire type 2 gives tag 10, written as the single byte 0x0A.
        writeRawVarint32(tag);
    }
}
