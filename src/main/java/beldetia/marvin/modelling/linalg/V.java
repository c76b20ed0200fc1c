package beldetia.marvin.modelling.linalg;

/**
 * Small vector helpers.
 */
public class V {

    /** Squared length. */
    public static double dot(double[] v) {
        // Despite the name, this returns v.v, the squared length.
        return JLinAlg.VDot(v, v);
    }

    /** s * v, as a new vector. */
    public static double[] dot(double s, double[] v) {
        // Scales v by s.
        return JLinAlg.VectScale(v, s);
    }

    public static double[] minus(double[] a, double[] b) {
        return JLinAlg.vectSubtract(a, b);
    }

    public static double[] plus(double[] a, double[] b) {
        return JLinAlg.VectAdd(a, b);
    }

    public static void setZero(double[] v) {
        JLinAlg.VectClear(v);
    }

    public static double vectLen(double[] v) {
        return JLinAlg.VLength(v);
    }

    /** Distance of a and b. */
    public static double vectLen(double[] a, double[] b) {
        return Math.sqrt(vectLenSquare(a, b));
    }

    public static double vectLenSquare(double[] a, double[] b) {
        return JLinAlg.press(a, b);
    }

    public static void copyV(double[] dst, double[] src) {
        // Copies src.length entries. dst must be at least that long, or System.arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** Normalizes v in place; a zero vector is left as it is. */
    public static void normalizeSafe(double[] v) {
        JLinAlg.VectNormalize(v.length, v, 0, v, 0);
    }
}
