package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;

/**
 * A line through points; each segment may be an arc (the arc angle is the signed central angle of the first
 * segment's arc), and each end may carry an arrow head. The mid points of the segments are handed out as extra
 * point references after the real points.
 */
public class MPolyline extends MObject {
    private static final long serialVersionUID = 1L;
    /** Arrow head flags of an end. */
    public static final int ARROW_NONE = 0, ARROW_HEAD = 1, ARROW_HALF_UP = 2, ARROW_HALF_DOWN = 4;
    /** Whether the line is closed. */
    public static final int CLOSED = 1;

    /**
     * These are the real points. Indices from getPointCount() onwards are mid points, made on
     * demand.
     */
    MPoint[] points;
    /** Number of mid points added to a document, and the segment of the last one. */
    int internalPointAddCount, internalPointPos;
    private double arcAngle, thickness = 0.1;
    private int flags;
    /**
     * Each array holds one entry per end: index 0 for the first point, 1 for the last.
     */
    private int[] arrowFlags = new int[2];
    private double[] arrowLength = {1, 1}, arrowWidth = {0.5, 0.5};

    public MPolyline(MPoint... points) { this.points = points.clone(); }

    public MPolyline(DPoint3 p1, DPoint3 p2) { this(new MPoint(p1), new MPoint(p2)); }

    @Override
    public int getPointCount() { return points.length; }

    @Override
    public MPoint getPoint(int i) { return points[i]; }

    /**
     * The array is copied, so later changes by the caller do not reach the line.
     */
    public void setPoints(MPoint[] p) { points = p.clone(); }

    /**
     * A closed line also joins the last point back to the first. An open line with n points has n
     * - 1 segments, and none with zero or one point.
     */
    public int getSegmentCount() { return (flags & CLOSED) != 0 ? points.length : Math.max(0, points.length - 1); }

    @Override
    public int getPointRefCount() { return points.length + getSegmentCount(); }

    /** The i-th point, or for i beyond the points the mid point of segment i - getPointCount(). */
    @Override
    public MPoint getPointRef(int i, CTransform3D t) {
        if (i < points.length) return points[i];
        // A new Sticky is made on every call, so equal mid points are not the same object.
        return new MMidPoint.Sticky(this, i - points.length);
    }

    /** Middle of segment i (on the arc if the segment is curved). */
    public DPoint3 getMidPointLocation(int i, CTransform3D t) {
        // The next point wraps to the first, so the closing segment of a closed line works too.
        DPoint3 p1 = points[i].getLocation(t), p2 = points[(i + 1) % points.length].getLocation(t);
        DPoint3 m = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
        // A zero arc angle means a straight segment, whose middle is the middle of the chord.
        if (arcAngle == 0) return m;
        DPoint3 c = getArcCenter(p1, p2, arcAngle);
        double r = getArcRadius(p1, p2, arcAngle), dx = m.x - c.x, dy = m.y - c.y, d = Math.hypot(dx, dy);
        // Over 180 degrees the arc's middle lies on the far side of the centre from the chord
        // middle, hence the sign flip.
        double s = Math.abs(arcAngle) > 180 ? -1 : 1;
        // At 180 degrees the centre coincides with the chord middle. The direction is then taken
        // perpendicular to the chord, on the side given by the angle's sign.
        if (d < 1e-12) {
            dx = (p2.y - p1.y) * Math.signum(arcAngle);
            dy = -(p2.x - p1.x) * Math.signum(arcAngle);
            d = Math.hypot(dx, dy);
            s = 1;
        }
        return new DPoint3(c.x + s * r * dx / d, c.y + s * r * dy / d, m.z);
    }

    public double getArcAngle() { return arcAngle; }

    /** Radius of the arc from p1 to p2 with the given central angle (degrees). */
    public static double getArcRadius(DPoint3 p1, DPoint3 p2, double angle) {
        // Chord length over 2 sin(angle / 2). For example, a chord of 2 with a 90-degree angle
        // gives a radius of about 1.414.
        return p1.distance2D(p2) / (2 * Math.abs(Math.sin(Math.toRadians(angle) / 2)));
    }

    /** Centre of the arc from p1 to p2 with the given signed central angle (degrees; positive: counterclockwise). */
    public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double angle) {
        double mx = (p1.x + p2.x) / 2, my = (p1.y + p2.y) / 2, half = p1.distance2D(p2) / 2;
        // h is the distance from the chord middle to the centre, for example 1 for a chord of 2
        // and a 90-degree angle. Over 180 degrees h turns negative, moving the centre to the other
        // side.
        double h = half / Math.tan(Math.toRadians(angle) / 2);
        // (ux, uy) is the unit normal to the left of p1->p2. Coincident p1 and p2 give a zero
        // chord and NaN coordinates.
        double ux = -(p2.y - p1.y) / (2 * half), uy = (p2.x - p1.x) / (2 * half);
        return new DPoint3(mx + h * ux, my + h * uy, (p1.z + p2.z) / 2);
    }

    /** Bends the segment from p1 to p2 into the arc through p4; sign is -1 for a mirrored view. */
    public void transformArc(DPoint3 p1, DPoint3 p2, DPoint3 p4, double sign) {
        // p4 lies on the arc, so the angle at p4 between p1 and p2 is the inscribed angle, and the
        // arc through p4 spans 360 degrees minus twice that angle. For example, an inscribed angle
        // of 90 gives 180.
        double ax = p1.x - p4.x, ay = p1.y - p4.y, bx = p2.x - p4.x, by = p2.y - p4.y;
        double cross = (p2.x - p1.x) * (p4.y - p1.y) - (p2.y - p1.y) * (p4.x - p1.x);
        // A p4 on the line through p1 and p2 makes the segment straight.
        if (Math.abs(cross) < 1e-12) {
            arcAngle = 0;
            return;
        }
        // The cosine is clamped to [-1, 1] so that rounding cannot make acos return NaN.
        double inscribed = Math.acos(Math.max(-1, Math.min(1, (ax * bx + ay * by) / (Math.hypot(ax, ay) * Math.hypot(bx, by)))));
        // p4 right of p1->p2 means a counterclockwise arc from p1 to p2
        arcAngle = sign * (cross < 0 ? 1 : -1) * Math.toDegrees(2 * Math.PI - 2 * inscribed);
    }

    public int getFlags() { return flags; }

    public void setFlags(int f) { flags = f; }

    public int getArrowFlags(int end) { return arrowFlags[end]; }

    public void setArrowFlags(int end, int f) { arrowFlags[end] = f; }

    public double getArrowLength(int end) { return arrowLength[end]; }

    public void setArrowLength(int end, double l) { arrowLength[end] = l; }

    public double getArrowWidth(int end) { return arrowWidth[end]; }

    public void setArrowWidth(int end, double w) { arrowWidth[end] = w; }

    public boolean isArrow() { return arrowFlags[0] != 0 || arrowFlags[1] != 0; }

    public void setColor(Color c) { setLineColor(c); }

    public double getThickness() { return thickness; }

    public void setThickness(double t) { thickness = t; }

    public boolean hasFace() { return getBackground() != null; }

    public boolean hasOutline() { return getLineColor() != null; }

    /** Points of segment i not drawn at its ends (0). */
    public int getSkip(int i) { return 0; }

    @Override
    public MPolyline clone() {
        // Points and per-end arrays are copied deeply, so the clone can be edited without
        // affecting this line.
        MPolyline c = (MPolyline) super.clone();
        c.points = new MPoint[points.length];
        for (int i = 0; i < points.length; i++) c.points[i] = points[i].clone();
        c.arrowFlags = arrowFlags.clone();
        c.arrowLength = arrowLength.clone();
        c.arrowWidth = arrowWidth.clone();
        return c;
    }
}
