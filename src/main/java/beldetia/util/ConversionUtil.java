package beldetia.util;

/**
 * Byte array conversions of binary (little-endian) file formats.
 */
public final class ConversionUtil {

    private ConversionUtil() {
    }

    /**
     * Joins all bytes of the array into an unsigned little-endian integer.
     */
    public static int joinToInt(byte[] bytes) {
        return joinToInt(bytes, 0, bytes.length);
    }

    /**
     * Joins the bytes <code>from</code> (inclusive) to <code>to</code> (exclusive) into an
     * unsigned little-endian integer; at most four bytes count.
     */
    public static int joinToInt(byte[] bytes, int from, int to) {
        int result = 0;
        for (int i = from; i < to && i < from + 4; i++) {
            // The 0xFF mask stops sign extension. Example: {0x34, 0x12} gives 0x1234; a fourth
            // byte of 0x80 or more gives a negative int.
            result |= (bytes[i] & 0xFF) << (8 * (i - from));
        }
        return result;
    }
}
