package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/** A rectangle: four corner points, counterclockwise from the top left one. */
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 1L;
    private int tOption;

    public MRectangle(DPoint3 topLeft, DPoint3 bottomRight) {
        // Corners in order: top left, left bottom, bottom right, right top. All of them take the
        // top left's z.
        super(new MPoint(topLeft.x, topLeft.y, topLeft.z), new MPoint(topLeft.x, bottomRight.y, topLeft.z),
                new MPoint(bottomRight.x, bottomRight.y, topLeft.z), new MPoint(bottomRight.x, topLeft.y, topLeft.z));
        setFlags(CLOSED);
    }

    /** Puts the centre of the rectangle, transformed by t, into c. */
    public void calcCenter(DPoint3 c, CTransform3D t) {
        // Points 0 and 2 are opposite corners, so their middle is the centre.
        DPoint3 a = getPoint(0).getLocation(t), b = getPoint(2).getLocation(t);
        c.x = (a.x + b.x) / 2;
        c.y = (a.y + b.y) / 2;
        c.z = (a.z + b.z) / 2;
    }

    /** Transformation option (0: the rectangle stays upright). */
    public int getTOption() { return tOption; }

}
