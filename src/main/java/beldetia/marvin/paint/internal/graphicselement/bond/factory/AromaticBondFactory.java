/*
 * Draws AROM bonds as two parallel lines in DOUBLE_DASHED style. Their end points are placed by
 * the double-bond calculator, so they line up like double bonds.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.ParallelLinesBond;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.DoubleBondEndPointCalculator;
import beldetia.struc.MolBond;

/**
 * Aromatic bonds: a line and a dashed line.
 */
public class AromaticBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        return bond.getType() == MolBond.AROM;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        // A new calculator is made for each bond. The style and calculator are the same as in
        // DoubleOrAromaticBondFactory, so both bond kinds look alike.
        return new ParallelLinesBond(bond, configuration, new DoubleBondEndPointCalculator(), ParallelLinesBond.Style.DOUBLE_DASHED);
    }
}
