/*
 * Adapts MTextBox to the Painter contract by delegating to MTextBoxPainter. It passes the
 * transform matrix, a new MolPainterCommon, a focus flag and the theme foreground, with no
 * selection or focus colours.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphics.MTextBoxPainter;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MTextBox;

import java.awt.Graphics2D;

@SuppressWarnings("restriction")
class TextBoxPainter implements Painter {

    @Override
    public boolean accept(MObject o) {
        return o instanceof MTextBox;
    }

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted) {
        MTextBoxPainter mtp = new MTextBoxPainter();
        // Focus is an identity comparison, true only when this exact object is the document's
        // focus.
        mtp.paint(o, g, transformations.getTransformMatrix(), new MolPainterCommon(), doc.getFocus() == o, paintSettings.getColors().getForeground(), null, null);
    }

}
