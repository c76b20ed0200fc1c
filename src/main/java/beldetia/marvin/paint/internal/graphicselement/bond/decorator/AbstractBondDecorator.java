package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Base of the bond decorators.
 */
public abstract class AbstractBondDecorator implements BondDecorator {

    /** The shape (centred on the origin) moved to a third of the way from p1 to p2. */
    protected Shape getTransformedShapeToThirdWayOnLine(Shape shape, Point2D p1, Point2D p2) {
        // The shape's origin lands a third of the way along, so a shape centred on the origin is
        // centred there. Example: p1 (0,0), p2 (30,60) gives (10,20).
        double x = p1.getX() + (p2.getX() - p1.getX()) / 3;
        double y = p1.getY() + (p2.getY() - p1.getY()) / 3;
        return AffineTransform.getTranslateInstance(x, y).createTransformedShape(shape);
    }
}
