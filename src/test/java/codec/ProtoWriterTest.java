/*
 * Checks the protobuf wire encodings of codec.ProtoWriter: varints in seven-bit groups, zigzag for
 * signed values, and little-endian fixed-width numbers. It also checks that
 * app.payload.ProtoWriter produces the same bytes for the same values. Every check compares hex
 * strings produced by okio's ByteString.
 */
package codec;

import static org.junit.Assert.assertEquals;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The raw protobuf writers both encoders write through (codec.ProtoWriter and app.payload.ProtoWriter). */
@RunWith(RobolectricTestRunner.class)
public class ProtoWriterTest {

    private static String hex(byte[] bytes) {
        return ByteString.of(bytes).hex();
    }

    @Test
    public void varintsUseSevenBitGroupsLowFirst() {
        ProtoWriter w = new ProtoWriter();
        w.writeUInt32(300);
        // Worked example: 300 is 100101100 in binary, so its low seven bits 0x2C plus the
        // continuation bit give 0xAC, and 300 >> 7 = 2 gives the final byte 0x02.
        assertEquals("ac02", hex(w.toByteArray()));

        // int32 semantics: a negative value is sign-extended to ten bytes
        w = new ProtoWriter();
        w.writeUInt32(-1);
        // Sign-extended to 64 bits, -1 is 64 one-bits, which take nine 0xff groups and a final
        // 0x01.
        assertEquals("ffffffffffffffffff01", hex(w.toByteArray()));

        // the plain 32-bit varint keeps five bytes
        w = new ProtoWriter();
        w.writeRawVarint32(-1);
        assertEquals("ffffffff0f", hex(w.toByteArray()));

        assertEquals(1, ProtoWriter.varintSize32(127));
        assertEquals(2, ProtoWriter.varintSize32(300));
        // -1 needs all 32 bits, which fill five seven-bit groups; as a 64-bit value it needs ten,
        // and Long.MAX_VALUE's 63 bits need nine.
        assertEquals(5, ProtoWriter.varintSize32(-1));
        assertEquals(10, ProtoWriter.varintSize64(-1L));
        assertEquals(9, ProtoWriter.varintSize64(Long.MAX_VALUE));
    }

    @Test
    public void zigzagKeepsSmallMagnitudesShort() {
        ProtoWriter w = new ProtoWriter();
        w.writeSInt32Varint(0);
        w.writeSInt32Varint(-1);
        w.writeSInt32Varint(1);
        w.writeSInt32Varint(-64);
        w.writeSInt32Varint(Integer.MIN_VALUE);
        // Zigzag maps 0 to 0, -1 to 1, 1 to 2 and -64 to 127 (0x7f). Integer.MIN_VALUE maps to
        // 0xFFFFFFFF, the largest unsigned value, which needs five bytes.
        assertEquals("000102" + "7f" + "ffffffff0f", hex(w.toByteArray()));
        assertEquals(-1L, ProtoWriter.zigzagEncode64(Long.MIN_VALUE));
        // Zigzag of -2 is 3, and Long.MIN_VALUE maps to all one-bits, which reads as -1 as a
        // signed long.
        assertEquals(3L, ProtoWriter.zigzagEncode64(-2L));
    }

    @Test
    public void fixedWidthValuesAreLittleEndian() {
        ProtoWriter w = new ProtoWriter();
        w.writeFixed32(0x01020304);
        w.writeFloat(1.5f);
        w.writeDouble(1.5);
        w.writeRawFixed64(0x0102030405060708L);
        // 1.5f has the bit pattern 3FC00000 and the double 1.5 has 3FF8000000000000, so written
        // low byte first they become 0000c03f and 000000000000f83f.
        assertEquals("04030201" + "0000c03f" + "000000000000f83f" + "0807060504030201", hex(w.toByteArray()));
    }

    @Test
    public void payloadWriterEncodesEachValueLikeCodecWriter() {
        ProtoWriter c = new ProtoWriter();
        app.payload.ProtoWriter p = new app.payload.ProtoWriter();
        // Covers single-byte and two-byte varints, the 127/128 boundary, and both int extremes,
        // where sign-extension and zigzag differ most.
        int[] ints = {0, 1, 127, 128, 300, -1, Integer.MIN_VALUE, Integer.MAX_VALUE};
        for (int v : ints) {
            c.writeUInt32(v);
            p.writeInt32(v);
            c.writeSInt32Varint(v);
            p.writeSInt32(v);
            c.writeFloat(v);
            p.writeFloat(v);
            c.writeDouble(v);
            p.writeDouble(v);
        }
        c.writeBytes(new byte[] {9, 8});
        p.writeBytes(new byte[] {9, 8});
        // The four encodings of each value are interleaved, so a difference in any single field
        // also shifts every byte after it and fails the comparison.
        assertEquals(hex(c.toByteArray()), hex(p.getBuffer()));
    }
}
