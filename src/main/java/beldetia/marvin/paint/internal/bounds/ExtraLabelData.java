package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * An extra label of an atom (alias, extra label, query property) to paint: its text, colour and screen centre.
 */
public class ExtraLabelData {

    /**
     * Package-visible and final; the colour and location objects are held as given, so changing
     * them later changes this label.
     */
    final TeXGraphicsConfiguration config;
    final Color color;
    final Point2D location;

    public ExtraLabelData(TeXGraphicsConfiguration config, Color color, Point2D location) {
        this.config = config;
        this.color = color;
        this.location = location;
    }

    public TeXGraphicsConfiguration getConfig() {
        return config;
    }

    public Color getColor() {
        return color;
    }

    public Point2D getLocation() {
        return location;
    }
}
