package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;

import java.awt.geom.Point2D;

/**
 * Calculation of a bond endpoint, where the representation of the bond depends on it's order at the moment.
 *
 * @see SingleBondEndpointCalculator
 * @see DoubleBondEndPointCalculator
 */
public class SingleOrDoubleBondEndPointCalculator extends TripleBondEndpointCalculator {

    @Override
    double getLineSpacing(BondConfigurer config) {
        // This uses the spacing as is, not doubled as for a triple bond.
        return config.getLineSpacing();
    }

    @Override
    Point2D getSideStartPointToCheck(Point2D from, Point2D to, double angle) {
        // Side lines are checked from 13 percent of the bond length inward; for a length of 100
        // that is 13.
        double shrinking = from.distance(to) / 100.0 * 13;
        return new Point2D.Double(
                from.getX() + Math.cos(angle) * shrinking,
                from.getY() + Math.sin(angle) * shrinking
        );
    }
}
