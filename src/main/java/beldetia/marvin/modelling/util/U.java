package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.linalg.SparseArray;

import java.util.Arrays;

/**
 * Numeric checks and printing helpers.
 */
public class U {

    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    public static boolean isDoubleOK(double[] v) {
        for (double d : v) {
            if (!isDoubleOK(d)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDoubleOK(double[][] m) {
        for (double[] v : m) {
            if (!isDoubleOK(v)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDoubleOK(SparseArray[] m) {
        for (SparseArray v : m) {
            if (!isDoubleOK(v.getValues())) {
                return false;
            }
        }
        return true;
    }

    /** The values that occur in both arrays, in the order of a. */
    public static int[] and(int[] a, int[] b) {
        // Duplicates in a are kept, e.g. and({1,1,2},{1}) is {1,1}.
        return Arrays.stream(a).filter(x -> Arrays.stream(b).anyMatch(y -> y == x)).toArray();
    }

    /** Text of the values, e.g. "[1.0, 2.5]". */
    public static String sel(double[] v) {
        return Arrays.toString(v);
    }

    /** Throws UnsupportedOperationException("NaN") when a value is NaN or infinite. */
    public static boolean NaNCheck(double[] values) {
        if (!isDoubleOK(values)) {
            System.err.println("Nan found: " + sel(values));
            throw new UnsupportedOperationException("NaN");
        }
        return false;
    }

    public static double[] clone(double[] v) {
        return v == null ? null : v.clone();
    }

    /** Copies src into dst, which must be at least as long. */
    public static void copyTo(double[] src, double[] dst) {
        // Elements of dst past src.length stay unchanged.
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** Largest absolute difference of matching elements. */
    public static double maxDiff(double[] a, double[] b) {
        // Only the first a.length elements are compared, so b must be at least as long. Empty
        // arrays give 0.
        double m = 0;
        for (int i = 0; i < a.length; i++) {
            m = Math.max(m, Math.abs(a[i] - b[i]));
        }
        return m;
    }

    /** x0,y0,z0,x1,... as {{x0,y0,z0},{x1,...}}. */
    public static double[][] splitTo3D(double[] v) {
        // Trailing elements that do not fill a triple are dropped, e.g. length 7 gives 2 rows.
        double[][] r = new double[v.length / 3][];
        for (int i = 0; i < r.length; i++) {
            r[i] = new double[] {v[3 * i], v[3 * i + 1], v[3 * i + 2]};
        }
        return r;
    }
}
