package beldetia.marvin.paint.internal.atom.label;

import java.awt.geom.Point2D;

/**
 * Gives the screen position of a label of an atom.
 */
public interface LabelPositionCalculator {

    Point2D getPosition(LabelingSubject labelingSubject);
}
