/*
 * Dispatches each MObject to the first painter in a fixed list whose accept returns true. accept
 * reports whether any painter applies, and paint runs only that first match.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.List;

public class MObjectPainter {

    /**
     * Order matters: an object accepted by several painters goes only to the earliest one in this
     * list.
     */
    private static List<Painter> painters =
        Arrays.asList(
            new AtomSetPainter(),
            new TextBoxPainter(),
            new ArrowPainter(),
            new BracketPainter(),
            new ShapePainter(),
            new LinePainter(),
            new ElectronPainter()
        );

    public boolean accept(MObject o) {
        for (Painter painter : painters) {
            if (painter.accept(o)) return true;
        }
        return false;
    }

    public void paint(
            Graphics2D g,
            MDocument doc,
            PaintSettings paintSettings,
            MolPainterTransformations transformations,
            MObject o, boolean lonePairsArePainted)
    {
        for (Painter painter : painters) {
            // The loop returns after the first match, and an object no painter accepts is skipped
            // with nothing drawn.
            if (painter.accept(o)) {
                painter.paint(g, doc, paintSettings, transformations, o, lonePairsArePainted);
                return;
            }
        }
    }
}
