/*
 * Paints objects for which ShapeRepresentationFactory returns a representation. The outline is
 * filled in the object's line colour or the theme foreground. If a background colour is set, the
 * representation's fill area is then painted over it in that colour.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.shape.ShapeRepresentation;
import beldetia.marvin.paint.internal.graphicselement.shape.ShapeRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics2D;
import java.awt.Shape;

@SuppressWarnings("restriction")
class ShapePainter implements Painter {
    public ShapePainter()
    {
        super();
    }

    @Override
    public boolean accept(MObject o) {
        // Acceptance depends only on whether the factory finds a representation; paint looks the
        // representation up again rather than keeping it.
        return ShapeRepresentationFactory.getRepresentationFor(o) != null;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted) {
        Graphics2D graphics = (Graphics2D) g.create();
        if (o.getLineColor() != null) {
            graphics.setColor(o.getLineColor());
        } else {
            graphics.setColor(paintSettings.getColors().getForeground());
        }
        ShapeRepresentation representation = ShapeRepresentationFactory.getRepresentationFor(o);
        // the outline is filled first, then the background inside it
        Shape outline = representation.getOutline(transformations.getTransformMatrix());
        graphics.fill(outline);
        // paint expects the accepted object to be an MRectangle, since the background is read
        // through that cast.
        if (((MRectangle) o).getBackground() != null) {
            graphics.setColor(((MRectangle) o).getBackground());
            // Filling the interior after the outline lets the background cover the inside while
            // the outline stays visible around it.
            graphics.fill(representation.getFill(transformations.getTransformMatrix()));
        }
        graphics.dispose();
    }


}
