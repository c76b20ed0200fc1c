/*
 * Draws a reaction plus sign as a non-selectable text box holding "+" at a single point, with a
 * bounding square sized from the transform scale rather than from the text.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * Reaction plus (+) sign. Since this class inherits from {@link MTextBox} it has all features for
 * text boxes.
 */
public class MReactionSign extends MTextBox {

    /**
     * Size applied to the default font in the constructor.
     */
    private static final int FONT_SIZE = 18;

    private static final long serialVersionUID = -7025949002857142442L;

    public MReactionSign() {
        setHorizontalAlignment(1);
        setVerticalAlignment(1);
        getTextDocument().setDefaultFont(new MFont(getTextDocument().getDefaultFont().getFamily(), 1, FONT_SIZE));
        setAutoSize(true);
    }

    public MReactionSign(DPoint3 p) {
        this();
        setText("+");
        // All four box corners start at the same point, and autosize then fits the box to the
        // text.
        setPoints(new MPoint[]{new MPoint(p), new MPoint(p), new MPoint(p), new MPoint(p)});
    }

    @Override
    public void updateBoundingRect(double[] xyminm, CTransform3D pretrf) {
        DPoint3 p = getPoint(0).getLocation(pretrf);
        // Half side of a square centred on point 0. For example, point (10,5) with scale -2 gives
        // delta 1 and bounds (9,4) to (11,6). pretrf must be non-null here.
        double delta = 0.5 * Math.abs(pretrf.getScale());
        xyminm[0] = p.x - delta;
        xyminm[1] = p.y - delta;
        xyminm[2] = p.x + delta;
        xyminm[3] = p.y + delta;
    }

    /**
     * No editable points.
     * @return 0
     */
    @Override
    public int getPointRefCount() {
        return 0;
    }

    /**
     * Cannot be selected.
     *
     * @return false
     */
    @Override
    public boolean isSelectableNow() {
        return false;
    }
}
