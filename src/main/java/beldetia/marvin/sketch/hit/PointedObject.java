package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;

import java.awt.Graphics2D;

/**
 * The object under the mouse in the editor: an atom, a bond, a charge sign, a graphics object.
 */
public interface PointedObject {

    /** The model object pointed at. */
    Object getContainedObject();

    /** Highlights the object on the canvas. */
    void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc);
}
