package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * Sets up a copy of a graphics (colour, font, origin) for one painter.
 */
public interface GraphicsContext {

    /**
     * Receives a fresh copy; its changes stay within that copy.
     */
    void setup(Graphics2D contextual);
}
