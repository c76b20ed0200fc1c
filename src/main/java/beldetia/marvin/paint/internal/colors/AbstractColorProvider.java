package beldetia.marvin.paint.internal.colors;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Paint;

/**
 * Base of the providers of the paint of a drawing element.
 */
public abstract class AbstractColorProvider {

    protected final MDocument document;
    protected final MolPainterCommon common;
    protected final ColorCollection colors;

    protected AbstractColorProvider(MDocument document, MolPainterCommon common, ColorCollection colors) {
        this.document = document;
        this.common = common;
        this.colors = colors;
    }

    public abstract Paint getColoredPaint();

    /** The element colour of an atom; carbon and unknown atoms take the foreground. */
    protected Color getAtomColor(MolAtom atom) {
        int atno = atom.getAtno();
        // Unknown means an atomic number of 0 or below or above 118.
        return atno == 6 || atno <= 0 || atno > 118 ? colors.getForeground()
                : ColorCollection.getColor(atno, !colors.isLight());
    }

    /** Whether the atoms are drawn dimmed: in a document whose focus is elsewhere. */
    protected boolean isDimmedColorDrawing() {
        return false;
    }

    /** The colour halfway to the background. */
    protected Color calculateDimmedColor(Color c) {
        Color bg = colors.getBackground();
        // Integer halves of each channel; e.g. red 200 on a background red 255 gives 227. Alpha is
        // not carried over, so the result is opaque.
        return new Color((c.getRed() + bg.getRed()) / 2, (c.getGreen() + bg.getGreen()) / 2,
                (c.getBlue() + bg.getBlue()) / 2);
    }
}
