/*
 * Turns mouse presses, drags and releases into atom selection for the select tools. A press on an
 * atom or bond selects it at once. A press elsewhere records the start point in the shared
 * SelectUtil and asks the subclass to begin its shape; drags grow that shape, and the release
 * turns it into selected atoms. The subclass supplies only how a shape starts and whether one is
 * in progress, and painting reads the same SelectUtil.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Base of the select tools: a click selects the pointed atom or bond, a drag draws the selecting shape that
 * subclasses begin, and the release selects the atoms inside it. Shift adds to the selection.
 */
public abstract class AbstractSelectSM extends SketchMode {

    private static final long serialVersionUID = 1L;

    protected final transient SelectUtil selectUtil = new SelectUtil();

    private int downX, downY;

    protected AbstractSelectSM(MolEditor e, ToolOwner o) {
        super(e, o);
    }

    /** Whether the selecting shape is being drawn. */
    protected abstract boolean isSelecting();

    /** Starts the selecting shape at the press point. */
    protected abstract void beginSelection();

    /**
     * Atoms are listed before bonds, and SketchMode returns the first collector's hit, so an atom
     * wins over a nearby bond.
     */
    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] {Collectors.atomCollector(), Collectors.bondCollector()};
    }

    @Override
    public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        // The test uses the extended SHIFT_DOWN_MASK bit, so mod must carry extended modifier bits
        // for Shift to add to the selection.
        boolean add = (mod & InputEvent.SHIFT_DOWN_MASK) != 0;
        PointedObject po = getEditor().getPointedObject();
        if (po instanceof AtomPO || po instanceof BondPO) {
            if (!add) {
                getContext().unselect();
            }
            // A bond is selected by selecting both of its end atoms; this code marks only atoms.
            if (po instanceof AtomPO) {
                ((AtomPO) po).getAtom().setSelected(true);
            } else {
                ((BondPO) po).getBond().getAtom1().setSelected(true);
                ((BondPO) po).getBond().getAtom2().setSelected(true);
            }
            // A hit returns 2 without beginning a shape; a press on empty space returns 1.
            return 2;
        }
        // The start point is set before beginSelection so that the subclass's shape begins at the
        // press point.
        selectUtil.setStart(downX, downY);
        beginSelection();
        return 1;
    }

    @Override
    public boolean pointerDrag(int mod, MouseEvent ev) {
        if (!isSelecting()) {
            return false;
        }
        // A rectangle is re-spanned from the start point to the pointer. For example, start
        // (10,10) and pointer (4,30) give x 4, y 10, width 6 and height 20. A lasso gains one
        // vertex per drag event.
        selectUtil.extend(ev.getX(), ev.getY());
        return true;
    }

    @Override
    public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
        // With no shape in progress, the release changes nothing and returns 0.
        return isSelecting() ? endSelection(mod) : 0;
    }

    /** Selects the atoms inside the shape; 2 if any was taken in, else 0. */
    protected int endSelection(int modifiers) {
        boolean add = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        // SelectUtil maps each atom to screen coordinates through the painter's transformations
        // and tests it against the shape. It then clears the shape, may open the group dialog, and
        // returns how many atoms it took in.
        int n = selectUtil.end(getContext(), getEditor().getPainter().getTransformations(), add);
        return n > 0 ? 2 : 0;
    }

    @Override
    public boolean pointerMove(int mod, MouseEvent ev) {
        return false;
    }

    @Override
    public boolean isSelectUtilIsSelecting() {
        return isSelecting();
    }

    @Override
    public boolean isSelector() {
        return true;
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    /**
     * Two tools are equal when they have the same concrete class, whatever their state; null is
     * never equal.
     */
    @Override
    public boolean containedObjectEquals(EditorTool o) {
        return o != null && o.getClass() == getClass();
    }

    /** The selecting shape. */
    @Override
    public void paintTemps1(Graphics2D g) {
        // Draws a grey 1-pixel line dashed 4 on, 4 off; nothing is drawn while no shape is in
        // progress.
        Shape s = selectUtil.getShape();
        if (s != null) {
            g.setColor(Color.gray);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 4f}, 0f));
            g.draw(s);
        }
    }
}
