package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.DPoint3;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * The area of an atom label, with or without its implicit hydrogens.
 */
public class AtomLabelArea {

    /** The label area, or a small square area around nothing when there is no label. */
    public Area getAtomLabelArea(Area atomLabelArea) {
        return atomLabelArea != null ? atomLabelArea : new Area();
    }

    /**
     * The part of the label area that holds the atom symbol itself, without the hydrogens:
     * the symbol's bounds centred on the atom.
     */
    public Area getSanitizedAtomArea(Area atomLabelArea, DPoint3 atomLocation, Rectangle2D labelWithoutHBounds) {
        Rectangle2D r = new Rectangle2D.Double(atomLocation.x - labelWithoutHBounds.getWidth() / 2,
                atomLocation.y - labelWithoutHBounds.getHeight() / 2, labelWithoutHBounds.getWidth(),
                labelWithoutHBounds.getHeight());
        Area a = new Area(r);
        a.intersect(getAtomLabelArea(atomLabelArea));
        return a.isEmpty() ? getAtomLabelArea(atomLabelArea) : a;
    }

    /** Where the full label reaches beyond the symbol: the hydrogens' side. */
    public LabelDirection getLabelOrientation(Rectangle atomArea, Rectangle sanitizedArea) {
        int left = sanitizedArea.x - atomArea.x;
        int right = (atomArea.x + atomArea.width) - (sanitizedArea.x + sanitizedArea.width);
        int top = sanitizedArea.y - atomArea.y;
        int bottom = (atomArea.y + atomArea.height) - (sanitizedArea.y + sanitizedArea.height);
        int max = Math.max(Math.max(left, right), Math.max(top, bottom));
        if (max == left && left > 0) {
            return LabelDirection.LEFT;
        } else if (max == top && top > 0) {
            return LabelDirection.TOP;
        } else if (max == bottom && bottom > 0) {
            return LabelDirection.BOTTOM;
        }
        return LabelDirection.RIGHT;
    }
}
