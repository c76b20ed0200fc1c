package beldetia.marvin.io.formats.skc.utils;

/**
 * Reads the coordinates of the SKC shape records.
 */
public final class CoordinateReader {

    private CoordinateReader() {
    }

    /**
     * Reads a signed little-endian 16 bit value from the first two bytes.
     */
    public static short bytesToShort(byte[] bytes) {
        // The high byte keeps its sign: {0x34, 0x12} gives 4660 and {0xFF, 0xFF} gives -1. At
        // least two bytes are needed.
        return (short) ((bytes[0] & 0xFF) | (bytes[1] << 8));
    }
}
