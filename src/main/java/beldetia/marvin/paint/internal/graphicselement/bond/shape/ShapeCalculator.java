package beldetia.marvin.paint.internal.graphicselement.bond.shape;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Makes the filled outline of a single bond line between two screen points.
 */
public interface ShapeCalculator {

    /**
     * Returns a shape meant to be filled, not stroked; from and to are already screen points.
     */
    Shape getShape(MolBond bond, BondConfigurer config, Point2D from, Point2D to);
}
