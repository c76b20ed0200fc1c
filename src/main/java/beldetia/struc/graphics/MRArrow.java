package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

/** A reaction arrow from its tail (point 0) to its head (point 1). */
public class MRArrow extends MPolyline {
    private static final long serialVersionUID = 1L;
    /** Arrow types. */
    public static final int DEFAULT = 0, EQUILIBRIUM = 1, RESONANCE = 2, RETROSYNTHETIC = 3;
    private int arrowType = DEFAULT;

    public MRArrow(DPoint3 tail, DPoint3 head) {
        super(tail, head);
        // Point 1 is the head, so only end 1 carries an arrow head.
        setArrowFlags(1, ARROW_HEAD);
    }

    public int getType() { return arrowType; }

    public void setType(int t) { arrowType = t; }
}
