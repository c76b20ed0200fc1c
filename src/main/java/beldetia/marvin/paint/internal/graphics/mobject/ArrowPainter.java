/*
 * Paints arrow-like objects: MEFlow, MRArrow, and arrow polylines whose flag at index 1 is one of
 * the accepted head values. ArrowRepresentationFactory turns the object into a representation. The
 * painter fills its main shape, then an optional second shape in its own paint, then draws an
 * optional label. All drawing goes through a child Graphics2D, so colour, paint and font changes
 * do not leak to the caller.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.awt.Graphics2D;
import java.util.Arrays;

@SuppressWarnings("restriction")
class ArrowPainter implements Painter {

    // arrow head flags that this painter can draw
    private static Integer[] acceptedHeads = {
        64,
        128,
        32,
        16,
        8,
        0
    };

    @Override
    public void paint(
            Graphics2D g,
            MDocument doc,
            PaintSettings settings,
            MolPainterTransformations transformations,
            MObject o,
            boolean lonePairsArePainted)
    {
        ArrowRepresentation representation = createRepresentationForMObject(o, transformations);
        // No representation means nothing to draw; returning here happens before any child
        // graphics is created.
        if (representation == null) {
            return;
        }

        Graphics2D graphics = (Graphics2D) g.create();
        // A colour set on the representation wins; otherwise the theme foreground is used.
        if (representation.getColor() != null) {
            graphics.setColor(representation.getColor());
        } else {
            graphics.setColor(settings.getColors().getForeground());
        }
        graphics.fill(representation.getShape(transformations.getTransformMatrix()));
        // The optional shape is filled after the main shape, so it lies on top of it.
        graphics.setPaint(representation.getOptionalShapeColor());
        graphics.fill(representation.getOptionalShape(transformations.getTransformMatrix()));

        graphics.setFont(settings.getFontSettings().getSmallFont());
        // The label sits at control point 2, shifted down by the small font's height. A non-empty
        // label therefore needs at least three control points.
        if (!representation.getLabel().isEmpty()) {
            graphics.drawString(
                representation.getLabel(),
                Math.round(representation.getControlPoints().get(2).getX()),
                Math.round(representation.getControlPoints().get(2).getY()) + settings.getFontSettings().getHeight("", FontType.Small));
        }

        graphics.dispose();
    }

    @Override
    public boolean accept(MObject o) {
        if (o instanceof MEFlow) {return true;}
        if (o instanceof MRArrow) {return true;}
        if (o instanceof MPolyline) {
            MPolyline mpl = (MPolyline) o;
            // getArrowFlags(1) is boxed to Integer, so contains compares by equals against the
            // accepted values. Arrow polylines with any other flag value are not taken here.
            if (mpl.isArrow() && Arrays.asList(acceptedHeads).contains(mpl.getArrowFlags(1))) {
                return true;
            }
        }
        return false;
    }

    private ArrowRepresentation createRepresentationForMObject(final MObject o, final MolPainterTransformations transformations) {
        return ArrowRepresentationFactory.createFor(o, transformations);
    }


}
