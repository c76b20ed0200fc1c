/*
 * Converts a molecule-space point to a screen pixel by passing it through the view transformations
 * and rounding each coordinate to the nearest integer.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;

import java.awt.Point;

/**
 * Takes molecule coordinates to screen pixels.
 */
public class GraphicalPointCalculator {

    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;

    public GraphicalPointCalculator(MolPainterCommon common, MolPainterTransformations transformations) {
        this.common = common;
        this.transformations = transformations;
    }

    /** The screen pixel of a molecule point. */
    public Point calcGP(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        // The result is read back from p, so a fresh point is built for each call.
        transformations.transform(p);
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }
}
