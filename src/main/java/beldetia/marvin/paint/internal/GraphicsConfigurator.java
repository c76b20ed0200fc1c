package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * Makes configured copies of a graphics.
 */
public class GraphicsConfigurator {

    private final Graphics2D graphics;

    public GraphicsConfigurator(Graphics2D graphics) {
        this.graphics = graphics;
    }

    /** A copy of the graphics set up by the context. */
    public Graphics2D createGraphics(GraphicsContext context) {
        // Works on a copy, so setup never alters the wrapped graphics. The caller disposes the
        // copy.
        Graphics2D g = (Graphics2D) graphics.create();
        context.setup(g);
        return g;
    }
}
