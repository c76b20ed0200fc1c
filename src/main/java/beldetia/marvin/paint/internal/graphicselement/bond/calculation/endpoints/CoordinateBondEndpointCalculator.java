/*
 * Treats a coordinate bond like a single bond, except that with the arrow style the gap at the
 * second atom's end shrinks to a third.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Calculation of a bond endpoint, which is rendered as a coordinate bond.
 *
 * @see SingleBondEndpointCalculator
 */
public class CoordinateBondEndpointCalculator extends SingleBondEndpointCalculator {

    @Override
    double transformSpareSpaceToBond(double spareSpace, MolBond bond, MolAtom atom, BondConfigurer config) {
        // Only the atom 2 end with the arrow style is affected: a gap of 4 becomes about 1.33,
        // while the atom 1 end keeps 4.
        if(atom.equals(bond.getAtom2())
                && config.getCoordinateBondStyle().equals(CoordinateBondStyle.ARROW)) {
            return spareSpace / 3;
        } else {
            return spareSpace;
        }
    }

}
