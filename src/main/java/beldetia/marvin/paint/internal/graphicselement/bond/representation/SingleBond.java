/*
 * Gets a single bond's screen endpoints and its shape once at construction, then fills that shape
 * and reports its bounds. The public constructor uses the single-bond endpoint calculator, and the
 * package one takes any calculator.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.EndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.struc.MolBond;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A bond drawn as one line, whose shape (plain, bold, wedge, hashed, wavy) the shape calculator gives.
 */
public class SingleBond implements BondRepresentation {

    private final Shape shape;

    public SingleBond(MolBond bond, BondConfigurer config, ShapeCalculator calculator) {
        this(bond, config, calculator, new SingleBondEndpointCalculator());
    }

    SingleBond(MolBond bond, BondConfigurer config, ShapeCalculator calculator, EndpointCalculator endpoints) {
        Point2D[] p = endpoints.getEndPoints(bond, config);
        // Computed only here, so later changes to the bond or configuration do not reach this
        // object.
        shape = calculator.getShape(bond, config, p[0], p[1]);
    }

    @Override
    public void paint(Graphics2D g) {
        // Filled, not drawn, because the calculators return outlines.
        g.fill(shape);
    }

    @Override
    public Rectangle2D getBounds() {
        return shape.getBounds2D();
    }
}
