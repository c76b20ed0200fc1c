package beldetia.struc;

import java.awt.Color;
import java.io.Serializable;

/** A graphical object of a document (points, lines, text boxes, brackets, ...). */
public abstract class MObject implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private boolean selected;
    /**
     * Lines start black; the background stays null until set.
     */
    private Color lineColor = Color.BLACK, background;

    public int getPointCount() { return 0; }

    /**
     * Base objects have no points, so every index is out of range.
     */
    public MPoint getPoint(int i) { throw new IndexOutOfBoundsException("No point " + i); }

    /** Points (also derived ones, such as mid points) that can be grabbed. */
    public int getPointRefCount() { return getPointCount(); }

    /**
     * By default a grabbable point is a plain point, and t is not used.
     */
    public MPoint getPointRef(int i, CTransform3D t) { return getPoint(i); }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean s) { selected = s; }

    public Color getLineColor() { return lineColor; }

    public void setLineColor(Color c) { lineColor = c; }

    public Color getBackground() { return background; }

    public void setBackground(Color c) { background = c; }

    /** Whether the object can be selected in its present state. */
    public boolean isSelectableNow() { return true; }

    /** Whether the object belongs to another object o (such as a mid point to its line). */
    public boolean isChildOf(MObject o) { return false; }

    /** Called when the object is added to a document. */
    public void addNotify() { }

    /** Called when the object is removed from a document. */
    public void removeNotify() { }

    /** Transforms the object's points by t; trot is the view rotation the points are seen in (null: none). */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        // Objects without points are left unchanged; opts and trot are passed on to each point.
        for (int i = 0; i < getPointCount(); i++) getPoint(i).transform(t, opts, trot);
    }

    @Override
    public MObject clone() {
        try {
            // Shallow copy: reference fields of subclasses are shared with the copy.
            return (MObject) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
