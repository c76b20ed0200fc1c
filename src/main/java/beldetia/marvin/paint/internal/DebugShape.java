/*
 * Draws debug markers on a graphics: a small square outline centred on a point, or an area's
 * outline with a marker at the top-left corner of its bounds. Each method restores the colour the
 * graphics had before it.
 */
package beldetia.marvin.paint.internal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * Marks points and areas on a drawing while the label placement is debugged.
 */
public final class DebugShape {

    private DebugShape() {
    }

    public static void point(Graphics g, Point2D p) {
        point(g, p, 3, Color.MAGENTA);
    }

    public static void point(Graphics g, Point2D p, int size, Color c) {
        Color old = g.getColor();
        g.setColor(c);
        g.drawRect((int) p.getX() - size / 2, (int) p.getY() - size / 2, size, size);
        g.setColor(old);
    }

    public static void areaWithLocation(Graphics g, Area a) {
        Color old = g.getColor();
        g.setColor(Color.ORANGE);
        ((java.awt.Graphics2D) g).draw(a);
        // The nested point call sets and restores its own colour, so the original colour is
        // restored only afterwards.
        point(g, a.getBounds().getLocation());
        g.setColor(old);
    }
}
