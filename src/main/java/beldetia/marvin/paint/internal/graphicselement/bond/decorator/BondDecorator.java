package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.Graphics2D;

/**
 * Paints something on a bond after its lines, such as an R-group ligand order number.
 */
public interface BondDecorator {

    /**
     * BondDecoratorFactory keeps a decorator for a bond only when this returns true.
     */
    boolean isApplicableTo(MolBond bond);

    void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics);
}
