/*
 * Draws COORDINATE bonds as a CoordinateBond, which works out its own end points and arrow head.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.CoordinateBond;
import beldetia.struc.MolBond;

/**
 * Coordinate bonds: an arrow to the acceptor.
 */
public class CoordinateBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        return bond.getType() == MolBond.COORDINATE;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        // CoordinateBond builds its whole outline in its constructor and keeps no reference to the
        // configurer.
        return new CoordinateBond(bond, configuration);
    }
}
