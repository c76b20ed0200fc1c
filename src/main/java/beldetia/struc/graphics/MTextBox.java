package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/** A text box: styled text inside a rectangle of four corner points. */
public class MTextBox extends MPolyline {
    private static final long serialVersionUID = 1L;
    /** Alignments: 0 left/top, 1 centre, 2 right/bottom. */
    public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;
    /**
     * The document object stays the same for the box's lifetime; setText replaces only its
     * content.
     */
    private final MTextDocument text = new MTextDocument();
    private int horizontalAlignment, verticalAlignment;
    private boolean autoSize;

    public MTextBox() {
        // Starts with all four corners at the origin, closed so the last corner joins the first.
        super(new MPoint(0, 0, 0), new MPoint(0, 0, 0), new MPoint(0, 0, 0), new MPoint(0, 0, 0));
        setFlags(CLOSED);
    }

    public MTextDocument getTextDocument() { return text; }

    public String getText() { return text.getPlainText(); }

    public void setText(String s) { text.setText(s); }

    public int getHorizontalAlignment() { return horizontalAlignment; }

    public void setHorizontalAlignment(int a) { horizontalAlignment = a; }

    public void setVerticalAlignment(int a) { verticalAlignment = a; }

    public void setAutoSize(boolean b) { autoSize = b; }

    /** Puts the bounding rectangle (xmin, ymin, xmax, ymax) of the corner points, transformed by t, into r. */
    public void updateBoundingRect(double[] r, CTransform3D t) {
        // Starts from extreme values so the first point sets both bounds. With no points the
        // rectangle stays inverted, with min above max.
        r[0] = r[1] = Double.MAX_VALUE;
        r[2] = r[3] = -Double.MAX_VALUE;
        for (int i = 0; i < getPointCount(); i++) {
            DPoint3 p = getPoint(i).getLocation(t);
            r[0] = Math.min(r[0], p.x);
            r[1] = Math.min(r[1], p.y);
            r[2] = Math.max(r[2], p.x);
            r[3] = Math.max(r[3], p.y);
        }
    }
}
