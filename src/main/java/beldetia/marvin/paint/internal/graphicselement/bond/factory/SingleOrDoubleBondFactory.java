/*
 * Draws SINGLE_OR_DOUBLE query bonds as parallel lines in DOUBLE_DASHED style.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.ParallelLinesBond;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleOrDoubleBondEndPointCalculator;
import beldetia.struc.MolBond;

/**
 * Single-or-double query bonds: a line and a dashed line.
 */
public class SingleOrDoubleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        return bond.getType() == MolBond.SINGLE_OR_DOUBLE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        // The calculator and style are the same as in SingleOrAromaticBondFactory, so those two
        // query kinds are drawn the same way.
        return new ParallelLinesBond(bond, configuration, new SingleOrDoubleBondEndPointCalculator(), ParallelLinesBond.Style.DOUBLE_DASHED);
    }
}
