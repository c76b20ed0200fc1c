package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * The selecting gesture of the select tools: a rectangle or a lasso polygon in screen coordinates, and the atoms
 * it takes in.
 */
public class SelectUtil {

    /** The rectangle being drawn, or null. */
    Rectangle2D selRect;
    /** The lasso being drawn, or null. */
    Path2D selPoly;

    private double startX, startY;
    private GroupCreationDialog groupDialog;

    void setStart(double x, double y) {
        startX = x;
        startY = y;
    }

    void beginRectangleSelection() {
        selRect = new Rectangle2D.Double(startX, startY, 0, 0);
    }

    void beginPolygonSelection() {
        selPoly = new Path2D.Double();
        selPoly.moveTo(startX, startY);
    }

    /** The group dialog shown after a selection (null: none). */
    void setGroupCreationDialogHandler(GroupCreationDialog dialog) {
        groupDialog = dialog;
    }

    void extend(double x, double y) {
        if (selRect != null) {
            // Either corner may come first: from (100,100) to (40,60) the frame is x 40, y 60,
            // width 60, height 40.
            selRect.setFrameFromDiagonal(startX, startY, x, y);
        }
        if (selPoly != null) {
            selPoly.lineTo(x, y);
        }
    }

    Shape getShape() {
        // If both are set the rectangle wins.
        return selRect != null ? selRect : selPoly;
    }

    /**
     * Ends the gesture: selects the atoms inside it (added to the old selection if add is set), then shows the group
     * dialog if there is one. Returns the number of atoms taken in.
     */
    int end(EditorContext context, MolPainterTransformations t, boolean add) {
        // Read the shape before the fields are cleared; the gesture ends even when nothing is
        // taken in.
        Shape s = getShape();
        if (selPoly != null) {
            selPoly.closePath();
        }
        selRect = null;
        selPoly = null;
        if (s == null) {
            return 0;
        }
        if (!add) {
            context.unselect();
        }
        int n = 0;
        for (MolAtom a : context.getContainedMolecule().getGraphUnion().getAtomArray()) {
            DPoint3 p = a.getLocation();
            // The shape is in screen coordinates, so each atom location is transformed before the
            // test.
            t.transform(p);
            if (s.contains(p.x, p.y)) {
                a.setSelected(true);
                // Atoms already selected inside the shape are counted too.
                n++;
            }
        }
        if (n > 0 && groupDialog != null) {
            groupDialog.showFor(context);
        }
        return n;
    }
}
