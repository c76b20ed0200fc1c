/*
 * Finds how far a triple bond reaches into an atom's label patch. It tests the edges of the
 * central line and the inner and outer edges of the two side lines, and keeps the largest
 * distance. The spacing and the start point of the side rays are overridable hooks, so the same
 * geometry can serve other bond types.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Point2D;

/**
 * Calculation of a bond endpoint, which represents a triple bond.
 *
 * @see SingleBondEndpointCalculator
 */
public class TripleBondEndpointCalculator extends AbstractEndPointCalculator {

    @Override
    double getIntersectionDistance(BondConfigurer config, MolBond bond, MolAtom atom, Point2D from, Point2D to, double angle) {
        double lineWidth = config.getLineWidth(bond);
        double spacing = getLineSpacing(config);
        double flatness = config.getDefaultFlattnesForPath();
        double dist1 = getBiggerIntersectionDistanceFromSides(from, to, config.getPatchForAtomLabel(atom), angle, flatness, lineWidth);

        // Widths of spacing + lineWidth and spacing − lineWidth put rays on both edges of the side
        // lines. A configured spacing of 3 and a line width of 1 give a spacing of 6, with edges
        // at ±3.5 and ±2.5.
        double dist2 = getBiggerIntersectionDistanceFromSides(getSideStartPointToCheck(from, to, angle), to, config.getPatchForAtomLabel(atom), angle, flatness, spacing + lineWidth);

        double dist3 = getBiggerIntersectionDistanceFromSides(getSideStartPointToCheck(from, to, angle), to, config.getPatchForAtomLabel(atom), angle, flatness, spacing - lineWidth);
        return Math.max(Math.max(dist1, dist2), dist3);
    }

    /**
     * The side lines are centred at ±spacing/2, so twice the configured spacing puts them one
     * configured spacing away from the axis.
     */
    double getLineSpacing(BondConfigurer config) {
        return config.getLineSpacing() * 2;
    }

    /**
     * The side rays start at from here, so they are measured over the whole bond.
     */
    Point2D getSideStartPointToCheck(Point2D from, Point2D to, double angle) {
        return from;
    }

}
