/*
 * A mutable 3D point with public coordinates; clone goes through the copy constructor, and
 * distance builds on distance2D.
 */
package beldetia.struc;

import java.awt.geom.Point2D;

/** A point (or vector) in 3D space with double coordinates. */
public class DPoint3 implements Cloneable {
    public double x, y, z;

    public DPoint3() { }

    public DPoint3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public DPoint3(DPoint3 p) { this(p.x, p.y, p.z); }

    public void set(DPoint3 p) { x = p.x; y = p.y; z = p.z; }

    @Override
    public DPoint3 clone() { return new DPoint3(this); }

    /**
     * Squares the planar distance and adds dz squared: from (0,0,0) to (3,4,12), 5 becomes
     * sqrt(25+144)=13.
     */
    public double distance(DPoint3 p) { return Math.sqrt(distance2D(p) * distance2D(p) + (z - p.z) * (z - p.z)); }

    public double distance2D(DPoint3 p) { return Math.hypot(x - p.x, y - p.y); }

    public Point2D.Double toPoint2D() { return new Point2D.Double(x, y); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
