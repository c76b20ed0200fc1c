package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

import java.util.Arrays;

/**
 * Converts molecule property values to the strings written in files.
 */
public final class MPropHandler {

    private MPropHandler() {
    }

    /** The property as text (arrays element by element), or null if it is not set. */
    public static String convertToString(MPropertyContainer props, String key) {
        Object v = props.getObject(key);
        if (v == null) {
            return null;
        }
        // Primitive arrays need their own branches because they are not Object[]. A double[] {1.5,
        // 2} gives "[1.5, 2.0]".
        if (v instanceof double[]) {
            return Arrays.toString((double[]) v);
        }
        if (v instanceof int[]) {
            return Arrays.toString((int[]) v);
        }
        // deepToString also expands nested arrays.
        return v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v.toString();
    }
}
