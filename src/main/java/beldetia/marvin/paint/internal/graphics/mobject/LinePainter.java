/*
 * Fills the outline of non-arrow polylines. The outline comes from LineRepresentationFactory, so
 * the line width is part of the shape rather than a stroke. It is filled in the polyline's own
 * colour, or in the theme foreground when none is set.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.line.LineRepresentation;
import beldetia.marvin.paint.internal.graphicselement.line.LineRepresentationFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics2D;
import java.awt.Shape;

@SuppressWarnings("restriction")
class LinePainter implements Painter {

    public LinePainter() {
        super();
    }

    @Override
    public boolean accept(MObject o) {
        // Arrow polylines are rejected here, leaving them to ArrowPainter.
        return o instanceof MPolyline && !((MPolyline)o).isArrow();
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted) {
        MPolyline polyline = (MPolyline) o;
        LineRepresentation lineRepresentation = LineRepresentationFactory.createRepresentation(polyline);
        Shape s = lineRepresentation.getShape(transformations.getTransformMatrix());
        Graphics2D graphics = (Graphics2D) g.create();
        if (polyline.getLineColor() != null) {
            graphics.setColor(polyline.getLineColor());
        } else {
            graphics.setColor(paintSettings.getColors().getForeground());
        }
        // fill rather than draw, because the representation shape already has the line's width.
        graphics.fill(s);
        graphics.dispose();
    }
}
