package beldetia.core.util;

import beldetia.struc.DPoint3;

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

    /** The point at the fraction t of the way from a to b. */
    public static DPoint3 calcDividingPoint(DPoint3 a, DPoint3 b, double t) {
        return new DPoint3(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
    }

    /**
     * The (x, y) point reached from p1 by going on in the direction p0 to p1, turned by
     * sign * angle, for length times the distance of p0 and p1.
     */
    public static float[] getNextDirection(DPoint3 p0, DPoint3 p1, double length, int sign, double angle) {
        double a = Math.atan2(p1.y - p0.y, p1.x - p0.x) + sign * angle;
        double d = length * Math.hypot(p1.x - p0.x, p1.y - p0.y);
        return new float[] {(float) (p1.x + d * Math.cos(a)), (float) (p1.y + d * Math.sin(a))};
    }
}
