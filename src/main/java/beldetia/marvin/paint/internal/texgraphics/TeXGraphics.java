/*
 * Measuring and drawing a formatted label relative to a caller-supplied center point: integer and
 * double bounds, a background patch area, and painting with text and background colors.
 */
package beldetia.marvin.paint.internal.texgraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface TeXGraphics {

    public Rectangle getBounds(Point2D center);

    public void paintComponent(Point2D p, Graphics2D g, Color c, Color bg);

    public Rectangle2D getBounds2D(Point2D p);

    public Area getPatch(Point2D p);
}
