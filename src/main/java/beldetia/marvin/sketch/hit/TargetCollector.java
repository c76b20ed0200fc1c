package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;

import java.awt.geom.Point2D;

/**
 * Finds one kind of object (atoms, bonds, graphics objects) under the mouse.
 */
public interface TargetCollector {

    /** Pixels within which an object counts as pointed at. */
    double REACH = 8;

    /**
     * The object of the document nearest to the screen point within {@link #REACH} and nearer than dist[0], or
     * null; dist[0] receives its distance in pixels.
     */
    PointedObject collect(MDocument doc, MolPainterTransformations t, Point2D p, double[] dist);
}
