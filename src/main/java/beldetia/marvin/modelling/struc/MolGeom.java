package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Geometry helpers on 3D vectors and molecule coordinates. Angles are in radians.
 */
public class MolGeom {

    /** Thrown when a dihedral is undefined because one of its bond angles is (nearly) linear. */
    public static class LinearBondAngleException extends Exception {
        public LinearBondAngleException(String message) {
            super(message);
        }
    }

    /** Coordinates of the atoms, [atom][x,y,z]. */
    public static double[][] getCoordniates(Molecule m) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            c[i] = new double[]{a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }

    public static void putCoordinates(Molecule m, double[][] c) {
        for (int i = 0; i < c.length; i++) {
            m.getAtom(i).setXYZ(c[i][0], c[i][1], c[i][2]);
        }
    }

    /** out = a - b */
    public static void minusVec(double[] a, double[] b, double[] out) {
        for (int k = 0; k < 3; k++) {
            out[k] = a[k] - b[k];
        }
    }

    /** out = a x b (cross product) */
    public static void getVector3D(double[] a, double[] b, double[] out) {
        // All three components are computed before any is written, so out may be the same array as
        // a or b.
        double x = a[1] * b[2] - a[2] * b[1], y = a[2] * b[0] - a[0] * b[2], z = a[0] * b[1] - a[1] * b[0];
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }

    public static double getLength(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    public static void mul(double[] v, double s) {
        for (int k = 0; k < v.length; k++) {
            v[k] *= s;
        }
    }

    public static void normalize(double[] v) {
        // A zero-length vector gives an infinite factor, and 0 * Infinity turns every component
        // into NaN.
        mul(v, 1.0 / getLength(v));
    }

    /** Copies src into dst. */
    public static void cpVec(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** Bond angle a1-a2-a3. */
    public static double getAngle(int a1, int a2, int a3, double[][] c) {
        double[] u = new double[3], v = new double[3];
        minusVec(c[a1], c[a2], u);
        minusVec(c[a3], c[a2], v);
        // Rounding can push cos slightly outside [-1, 1], where acos returns NaN.
        double cos = (u[0] * v[0] + u[1] * v[1] + u[2] * v[2]) / (getLength(u) * getLength(v));
        return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
    }

    /**
     * Dihedral a1-a2-a3-a4 in (-pi, pi].
     *
     * @param checkLinear throw when a bond angle is within about 1 degree of linear
     */
    public static double getDihedral(int a1, int a2, int a3, int a4, double[][] c, boolean checkLinear)
            throws LinearBondAngleException {
        // A sine below 0.02 means the angle is within about 1.15 degrees of 0 or 180 degrees.
        if (checkLinear && (Math.sin(getAngle(a1, a2, a3, c)) < 0.02 || Math.sin(getAngle(a2, a3, a4, c)) < 0.02)) {
            throw new LinearBondAngleException("Linear bond angle at " + a1 + " " + a2 + " " + a3 + " " + a4);
        }
        double[] b1 = new double[3], b2 = new double[3], b3 = new double[3], n1 = new double[3], n2 = new double[3], m = new double[3];
        minusVec(c[a2], c[a1], b1);
        minusVec(c[a3], c[a2], b2);
        minusVec(c[a4], c[a3], b3);
        getVector3D(b1, b2, n1);
        getVector3D(b2, b3, n2);
        getVector3D(n1, n2, m);
        // n1 x n2 is parallel to b2. Dividing by |b2| puts y on the same scale as x, so atan2 gets
        // the signed dihedral.
        double y = (m[0] * b2[0] + m[1] * b2[1] + m[2] * b2[2]) / getLength(b2);
        double x = n1[0] * n2[0] + n1[1] * n2[1] + n1[2] * n2[2];
        return Math.atan2(y, x);
    }

    /** a - b brought into (-pi, pi]. */
    public static double dihedralDifference(double a, double b) {
        // IEEEremainder gives a value in [-pi, pi]; -pi is mapped to pi to keep the range half
        // open. Example: a = 3.0, b = -3.0 gives 6.0 - 2pi = -0.283.
        double d = Math.IEEEremainder(a - b, 2 * Math.PI);
        return d == -Math.PI ? Math.PI : d;
    }

    /** The angle in degrees, as text. */
    public static String forHumans(double rad) {
        // Locale.US keeps the decimal point whatever the default locale is.
        return String.format(Locale.US, "%.2f", Math.toDegrees(rad));
    }
}
