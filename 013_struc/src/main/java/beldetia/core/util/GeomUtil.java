package beldetia.core.util;

/**
 * Geometry and label text helpers of the drawings.
 */
public final class GeomUtil {

    private GeomUtil() {
    }

    /** The text without the carets that mark superscript positions in S-group subscripts. */
    public static String removeCaret(String s) {
        return s == null ? "" : s.replace("^", "");
    }
}
