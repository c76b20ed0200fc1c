/*
 * Draws DOUBLE bonds as two parallel lines. isSupported checks only the type, so double bonds with
 * cis/trans-unknown flags also match here, as well as in the crossed-line factories.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.ParallelLinesBond;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.DoubleBondEndPointCalculator;
import beldetia.struc.MolBond;

/**
 * Double bonds: two lines, the second towards the ring or the substituents.
 */
public class DoubleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        return bond.getType() == MolBond.DOUBLE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        // This uses the plain DOUBLE style, with the end points from the double-bond calculator.
        return new ParallelLinesBond(bond, configuration, new DoubleBondEndPointCalculator(), ParallelLinesBond.Style.DOUBLE);
    }
}
