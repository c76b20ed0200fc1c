package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.struc.MolBond;

/**
 * Makes the graphics of the bonds of one kind.
 */
public interface BondRepresentationFactory {

    /**
     * Callers should test this first; the newInstance implementations draw any bond they are given
     * without checking it.
     */
    boolean isSupported(MolBond bond);

    BondRepresentation newInstance(MolBond bond, BondConfigurer configuration);
}
