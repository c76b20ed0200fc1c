/*
 * Measures the bounds of one bond by building its standard representation through
 * BondRepresentationFactorySelector and reading that representation's bounds, without drawing
 * anything.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

public class BondBoundCalculator {

    private BondConfigurer configuration;

    public BondBoundCalculator(MolPainterTransformations transformations, MolPainterCommon common) {
        // One configurer, built from the transform scale, serves every call. It uses white colours
        // and passes null where BondPainter passes its fog calculator.
        this.configuration = new BondConfigurer (
        transformations.getTransformScale(),
        common,
        new GraphicalPointCalculator(common, transformations),
        common.getFontSettingsFor(transformations.getTransformScale(), null),
                common.reuseColorCollection(Color.WHITE),
                null);
    }

    public Rectangle2D getBounds(MolBond bond) {
        // The aromatic-ring variant is never chosen here, and each call builds a new
        // representation.
        BondRepresentation bondShape = BondRepresentationFactorySelector.createBondShape(bond, configuration);
        return bondShape.getBounds();
    }
}
