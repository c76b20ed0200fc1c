/*
 * Paints an atom-map label by drawing the context's label text on graphics configured by the
 * superclass, then disposing of that graphics.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.paint;

import beldetia.marvin.paint.internal.GraphicsConfigurator;
import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingGraphicsContext;

import java.awt.Graphics2D;

public class AtomMapPainter extends AtomLabelPainter {

    public static final boolean DEBUG = false;
    private final AtomMappingGraphicsContext context;

    public AtomMapPainter(final GraphicsConfigurator graphicsConfigurator,
                          final AtomMappingGraphicsContext context) {

        super(graphicsConfigurator, context);
        this.context = context;
    }

    @Override
    public void paintTo(final LabelingSubject atom) {
        final Graphics2D configuredGraphics = getConfiguredGraphics();

        // drawString puts the text baseline at the origin, so the label's position has to come
        // from the configured graphics' transform.
        configuredGraphics.drawString(context.getLabel(), 0, 0);

        configuredGraphics.dispose();
    }

}
