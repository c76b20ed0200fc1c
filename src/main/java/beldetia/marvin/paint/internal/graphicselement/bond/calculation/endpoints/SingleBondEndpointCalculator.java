/*
 * Finds how far a single bond reaches into an atom's label patch. It takes the larger of the
 * centreline distance and the distances of the two edges of a line whose width comes from
 * getWidth. When any bit of mask 0x3f0 is set in the bond flags, the edges at half that width are
 * also checked.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.util.BondTypeUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * Calculation of a bond endpoint, which represents a single bond.
 */
public class SingleBondEndpointCalculator extends AbstractEndPointCalculator {

    @Override
    double getIntersectionDistance(BondConfigurer config, MolBond bond, MolAtom atom, Point2D from, Point2D to, double angle) {
        Area patch = config.getPatchForAtomLabel(atom);

        double width = getWidth(config, bond, atom);
        double dist1 = getBiggerIntersectionDistanceFromSides(from, to, patch, angle, config.getDefaultFlattnesForPath(), width);
        double dist2 = getIntersectionDistance(0, patch, from, to, angle, config.getDefaultFlattnesForPath());
        // The extra half-width edges are tested only when any bit of 0x3f0 is set; the larger
        // distance is kept.
        if((bond.getFlags() & 0x3f0) != 0) {
            double dist3 = getBiggerIntersectionDistanceFromSides(from, to, patch, angle, config.getDefaultFlattnesForPath(), width / 2);
            dist1 = Math.max(dist1, dist3);
        }

        return Math.max(dist1, dist2);
    }

    double getWidth(BondConfigurer config, MolBond bond, MolAtom atom) {
        // When both bits of 0x30 are set, the width is the stereo width plus half the normal line
        // width.
        if ((bond.getFlags() & 0x30) == 48) {
            return config.getStereoLineWidth() + config.getLineWidth(bond) / 2f;
        }
        // For a bond counted as bold at this atom, the stereo width is used if any bit of 0x3f0 is
        // set, and the bold width otherwise.
        if (BondTypeUtil.isConsideredBoldBondAtAtom(bond, atom)) {
            if ((bond.getFlags() & 0x3f0) != 0) {
                return config.getStereoLineWidth();
            } else {
                return config.getBoldLineWidth();
            }
        } else {
            return config.getLineWidth(bond);
        }
    }

}
