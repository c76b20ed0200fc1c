/*
 * Draws SINGLE bonds as one line, whose form is chosen per bond by the shared shape calculator
 * selector.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

/**
 * Single bonds: one line shaped by their stereo and drawing flags.
 */
public class SingleBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        return bond.getType() == MolBond.SINGLE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        // The selector is asked again for each bond, so the form of the line comes from that
        // bond's own flags and not from this factory.
        return new SingleBond(bond, configuration, ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond));
    }
}
