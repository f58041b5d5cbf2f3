/*
 * Checks ByteCodec's int and long conversions: bytes come out big-endian, values round-trip
 * through the plain and Copy variants, including negative and minimum values, and input too short
 * for a long is refused.
 */
package codec;

import static org.junit.Assert.assertEquals;

import java.nio.BufferUnderflowException;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteCodecTest {

    @Test
    public void intsAndLongsAreBigEndianAndRoundTrip() {
        // The most significant byte comes first: 0x01020304 becomes the hex string 01020304.
        assertEquals("01020304", ByteString.of(ByteCodec.intToBytes(0x01020304)).hex());
        assertEquals("0102030405060708", ByteString.of(ByteCodec.longToBytesCopy(0x0102030405060708L)).hex());
        assertEquals(-5, ByteCodec.bytesToInt(ByteCodec.intToBytesCopy(-5)));
        // Integer.MIN_VALUE, 80000000 in hex, checks that the sign bit survives the round trip.
        assertEquals(Integer.MIN_VALUE, ByteCodec.bytesToIntCopy(ByteCodec.intToBytes(Integer.MIN_VALUE)));
        assertEquals(Long.MIN_VALUE, ByteCodec.bytesToLong(ByteCodec.longToBytes(Long.MIN_VALUE)));
        assertEquals(-2L, ByteCodec.bytesToLongCopy(ByteCodec.longToBytes(-2L)));
    }

    /**
     * An eight-byte long cannot be read from four bytes; the expected exception is the one a
     * ByteBuffer throws on a read past its end.
     */
    @Test(expected = BufferUnderflowException.class)
    public void tooShortInputIsRejected() {
        ByteCodec.bytesToLong(new byte[4]);
    }
}
