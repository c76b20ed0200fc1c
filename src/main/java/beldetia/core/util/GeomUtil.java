package beldetia.core.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

/**
 * Geometry and label text helpers of the drawings.
 */
public final class GeomUtil {

    private GeomUtil() {
    }

    /** The text without the carets that mark superscript positions in S-group subscripts. */
    public static String removeCaret(String s) {
        // Null gives an empty string, so callers need no null check.
        return s == null ? "" : s.replace("^", "");
    }

    /** The point at the fraction t of the way from a to b. */
    public static DPoint3 calcDividingPoint(DPoint3 a, DPoint3 b, double t) {
        // t = 0.5 gives the midpoint; a t outside 0..1 lies on the extended line.
        return new DPoint3(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
    }

    /**
     * The (x, y) point reached from p1 by going on in the direction p0 to p1, turned by
     * sign * angle, for length times the distance of p0 and p1.
     */
    public static float[] getNextDirection(DPoint3 p0, DPoint3 p1, double length, int sign, double angle) {
        // For example, p0 (0,0), p1 (1,0), length 1, sign 1 and angle π/3 give (1.5, 0.866).
        double a = Math.atan2(p1.y - p0.y, p1.x - p0.x) + sign * angle;
        double d = length * Math.hypot(p1.x - p0.x, p1.y - p0.y);
        return new float[] {(float) (p1.x + d * Math.cos(a)), (float) (p1.y + d * Math.sin(a))};
    }

    /**
     * The direction (radians, in the xy plane) of the bond that starts the widest free angle
     * around the atom, going counterclockwise, and that angle: {direction, width}.
     */
    public static double[] getLargestBondAngle2D(MolAtom atom) {
        int n = atom.getBondCount();
        double[] a = new double[n];
        for (int i = 0; i < n; i++) {
            MolAtom l = atom.getLigand(i);
            a[i] = Math.atan2(l.getY() - atom.getY(), l.getX() - atom.getX());
        }
        java.util.Arrays.sort(a);
        // With no bonds the result is {0, 2π}; with one bond it is that bond's direction and 2π.
        double[] best = {n > 0 ? a[n - 1] : 0, 2 * Math.PI};
        for (int i = 0; n > 1 && i < n; i++) {
            // The last gap wraps past 2π back to the first bond.
            double d = i + 1 < n ? a[i + 1] - a[i] : a[0] + 2 * Math.PI - a[i];
            // i == 0 replaces the start value, and the strict > keeps the earliest of equal gaps.
            if (i == 0 || d > best[1]) {
                best[0] = a[i];
                best[1] = d;
            }
        }
        return best;
    }
}
