/*
 * Draws TRIPLE bonds as three parallel lines, placed by the triple-bond end point calculator.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.ParallelLinesBond;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.TripleBondEndpointCalculator;
import beldetia.struc.MolBond;

/**
 * Triple bonds: three lines.
 */
public class TripleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        return bond.getType() == MolBond.TRIPLE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        // A new calculator is made for each call, in the TRIPLE style.
        return new ParallelLinesBond(bond, configuration, new TripleBondEndpointCalculator(), ParallelLinesBond.Style.TRIPLE);
    }
}
