/*
 * A document point stored in model coordinates. getLocation maps them into a view through a
 * transform, and setLocation maps view coordinates back through the inverse rotation. transform
 * chains the two, so t acts in the view's frame.
 */
package beldetia.struc;

/** A point object of a document. */
public class MPoint extends MObject {
    private static final long serialVersionUID = 1L;
    private double x, y, z;

    public MPoint(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public MPoint(DPoint3 p) { this(p.x, p.y, p.z); }

    public MPoint(MPoint p) {
        this(p.x, p.y, p.z);
        setLineColor(p.getLineColor());
    }

    @Override
    public int getPointCount() { return 1; }

    @Override
    public MPoint getPoint(int i) {
        // Any index but 0 reaches the superclass, which throws IndexOutOfBoundsException.
        if (i != 0) super.getPoint(i);
        return this;
    }

    /** Puts the location, transformed by t (if not null), into q. */
    public void getLocation(DPoint3 q, CTransform3D t) {
        q.x = x; q.y = y; q.z = z;
        if (t != null) t.transform(q);
    }

    public DPoint3 getLocation(CTransform3D t) {
        DPoint3 q = new DPoint3();
        getLocation(q, t);
        return q;
    }

    public DPoint3 getLocation() { return getLocation(null); }

    /** Sets the location given in the coordinates of the view rotation trot (null: none). */
    public void setLocation(DPoint3 p, CTransform3D trot) {
        DPoint3 q = new DPoint3(p);
        if (trot != null) trot.inverse().transform(q);
        x = q.x; y = q.y; z = q.z;
    }

    public void setLocation(DPoint3 p) { setLocation(p, null); }

    @Override
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        // The point is moved into the view rotation, transformed there, then brought back, so a
        // rotation seen on screen turns the model the same way.
        DPoint3 p = getLocation(trot);
        t.transform(p);
        setLocation(p, trot);
    }

    /**
     * A field-by-field copy through Object.clone: the coordinates are copied, and the colour
     * references are shared.
     */
    @Override
    public MPoint clone() { return (MPoint) super.clone(); }

    @Override
    public String toString() { return "MPoint(" + x + ", " + y + ", " + z + ")"; }
}
