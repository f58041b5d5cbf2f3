/*
 * Converts ints and longs to and from fixed-size byte arrays in big-endian order, using
 * ByteBuffer's default order.
 */
package codec;

import java.nio.ByteBuffer;

public final class Bytes {
    private Bytes() {
    }

    /** Big-endian int/long to and from bytes (the order of JsonDecoder.readRaw). */
    public static final class ByteUtils {
        private ByteUtils() {
        }

        /**
         * intToBytes(1) gives {0,0,0,1}; the array is always four bytes long.
         */
        public static byte[] intToBytes(int n) {
            return ByteBuffer.allocate(Integer.BYTES).putInt(n).array();
        }

        /**
         * Reads only the first four bytes (eight for bytesToLong); a shorter array throws
         * BufferUnderflowException, and extra bytes are ignored.
         */
        public static int bytesToInt(byte[] b) {
            return ByteBuffer.wrap(b).getInt();
        }

        public static byte[] longToBytes(long n) {
            return ByteBuffer.allocate(Long.BYTES).putLong(n).array();
        }

        public static long bytesToLong(byte[] b) {
            return ByteBuffer.wrap(b).getLong();
        }
    }
}
