package beldetia.marvin.paint.internal;

import java.awt.Graphics2D;

/**
 * Draws a plain string.
 */
public interface StringPainter {

    void drawString(Graphics2D g, String s, int x, int y);
}
