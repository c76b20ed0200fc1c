/*
 * Base for painters that draw one labeling subject's label with a Graphics2D the configurator
 * builds once at construction; subclasses implement paintTo and draw through
 * getConfiguredGraphics.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.GraphicsConfigurator;
import beldetia.marvin.paint.internal.GraphicsContext;

import java.awt.Graphics2D;

public abstract class AtomLabelPainter {
    private final Graphics2D configuredGraphics;

    protected AtomLabelPainter(GraphicsConfigurator graphicsConfigurator, GraphicsContext graphicsContext) {
        this.configuredGraphics = graphicsConfigurator.createGraphics(graphicsContext);
    }

    /**
     * Leaves the graphics null, so getConfiguredGraphics returns null for painters built this way.
     */
    protected AtomLabelPainter() {
        this.configuredGraphics = null;
    }

    protected Graphics2D getConfiguredGraphics() {
        return configuredGraphics;
    }

    protected abstract void paintTo(LabelingSubject atom);
}
