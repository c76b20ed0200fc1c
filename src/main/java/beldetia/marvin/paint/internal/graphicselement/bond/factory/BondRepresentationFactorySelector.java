/*
 * Chooses how a bond is drawn by asking a fixed, ordered list of factories whether they support
 * the bond and letting the first match build the representation. The list is filled once in a
 * static initializer and is shared by both static methods, which are synchronized on the class.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible to hold the available {@link BondRepresentationFactory}s and to create
 * a representation instance based on the supplied factories using the inputs provided.
 * 
 */
public class BondRepresentationFactorySelector {

    /**
     * Order matters: createBondShape returns from the first factory whose isSupported accepts the
     * bond, so a more specific factory must come before a broader one that would also accept it.
     */
    private static final List<BondRepresentationFactory> supportedBonds = new ArrayList<BondRepresentationFactory>();

    static {
        supportedBonds.add(new TemporalPeptideBondFactory());
        supportedBonds.add(new SingleBondFactory());
        supportedBonds.add(new TripleBondFactory());
        supportedBonds.add(new AromaticBondFactory());
        supportedBonds.add(new DoubleCisOrTransBondFactory());
        supportedBonds.add(new DoubleCisOrTransOrUnspecBondFactory());
        supportedBonds.add(new DoubleBondFactory());
        supportedBonds.add(new SingleOrDoubleBondFactory());
        supportedBonds.add(new SingleOrAromaticBondFactory());
        supportedBonds.add(new DoubleOrAromaticBondFactory());
        supportedBonds.add(new AnyBondFactory());
        supportedBonds.add(new CoordinateBondFactory());
    }

    public static synchronized BondRepresentation createBondShape(
            final MolBond bond, final BondConfigurer configuration) {
        for (BondRepresentationFactory bondRepresentation : supportedBonds) {
            if (bondRepresentation.isSupported(bond)) {
                return bondRepresentation.newInstance(bond, configuration);
            }
        }
        // Null when no factory accepts the bond, so callers must handle that case.
        return null;
    }
    
    /**
     * Skips the factory list entirely and always builds a SingleBond, using whatever shape
     * calculator ShapeCalculatorSelector picks for the bond.
     */
    public static synchronized BondRepresentation createBondShapeForAromaticRingBond(final MolBond bond, final BondConfigurer configuration) {
        ShapeCalculator calculator = ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond);
        return new SingleBond(bond, configuration, calculator);
    }

}
