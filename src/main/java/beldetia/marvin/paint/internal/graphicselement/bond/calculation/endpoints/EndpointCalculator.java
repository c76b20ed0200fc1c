package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.geom.Point2D;

/**
 * Finds the screen end points of a bond's line.
 */
public interface EndpointCalculator {

    /**
     * BondConfigurer.getEndingPoints picks the implementation by bond type.
     */
    Point2D[] getEndPoints(MolBond bond, BondConfigurer configurer);
}
