/*
 * Draws bonds of type ANY as a SingleBond whose line is a dashed stroke outline rather than a
 * solid line.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleBond;
import beldetia.struc.MolBond;

/**
 * Any-bond query bonds: a hashed line.
 */
public class AnyBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        return bond.getType() == MolBond.ANY;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        // The stroke is as wide as the bond line, with butt caps, and its dashes and gaps are each
        // twice that width. For example, a 1.5 px line gives 3 px dashes and 3 px gaps along the
        // segment from p to q.
        return new SingleBond(bond, configuration, (b, c, p, q) -> new java.awt.BasicStroke((float) c.getLineWidth(b), java.awt.BasicStroke.CAP_BUTT,
                java.awt.BasicStroke.JOIN_ROUND, 10f, new float[] {(float) (2 * c.getLineWidth(b)), (float) (2 * c.getLineWidth(b))}, 0f)
                .createStrokedShape(new java.awt.geom.Line2D.Double(p, q)));
    }
}
