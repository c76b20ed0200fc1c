/*
 * Strokes the shapes of an MBracket in its own line colour, or in the theme foreground when none
 * is set. The line width follows the bracket thickness and the absolute paint scale. The bracket
 * supplies its shapes already mapped through the current transform matrix.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MBracket;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.List;

@SuppressWarnings("restriction")
class BracketPainter implements Painter {

    @Override
    public void paint(
        Graphics2D g,
        MDocument doc,
        PaintSettings paintSettings,
        MolPainterTransformations transformations,
        MObject o, boolean lonePairsArePainted)
    {
        Graphics2D graphics = (Graphics2D) g.create();
        MBracket mb = (MBracket)o;
        if (mb.getLineColor() != null) {
            graphics.setColor(mb.getLineColor());
        } else {
            graphics.setColor(paintSettings.getColors().getForeground());
        }
        // The absolute value keeps the width positive when the scale is negative. For example,
        // thickness 0.1 at scale -30 gives 3.0.
        double strokeWidth = mb.getThickness() * Math.abs(paintSettings.getScale());
        Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
        graphics.setStroke(stroke);
        // Each shape is stroked with square caps and mitred joins rather than filled.
        List<Shape> shapes = mb.getShapes(transformations.getTransformMatrix());
        for (Shape s : shapes) {
            graphics.draw(s);
        }
        graphics.dispose();
    }

    @Override
    public boolean accept(MObject o) {
        return o instanceof MBracket;
    }

}
