/*
 * Converts ints and longs to byte arrays and back by passing each call straight to
 * Bytes.ByteUtils, adding no checks of its own. Each Copy-suffixed method calls the same helper as
 * its plain twin, so both give identical results.
 */
package codec;

public class ByteCodec {
    public static byte[] intToBytes(int n) {
        return Bytes.ByteUtils.intToBytes(n);
    }

    public static long bytesToLong(byte[] b) {
        return Bytes.ByteUtils.bytesToLong(b);
    }

    public static byte[] intToBytesCopy(int n) {
        return Bytes.ByteUtils.intToBytes(n);
    }

    public static int bytesToInt(byte[] b) {
        return Bytes.ByteUtils.bytesToInt(b);
    }

    public static byte[] longToBytes(long n) {
        return Bytes.ByteUtils.longToBytes(n);
    }

    public static int bytesToIntCopy(byte[] b) {
        return Bytes.ByteUtils.bytesToInt(b);
    }

    public static long bytesToLongCopy(byte[] b) {
        return Bytes.ByteUtils.bytesToLong(b);
    }

    public static byte[] longToBytesCopy(long n) {
        return Bytes.ByteUtils.longToBytes(n);
    }
}
