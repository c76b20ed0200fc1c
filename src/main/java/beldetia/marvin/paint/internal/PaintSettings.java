/*
 * Holds the scale, cached font settings, corner, screen size, centralized flag and color
 * collection used when painting. Changing the scale clears the cached font settings, and
 * getFontSettings(FontSettings) installs the given settings only when nothing is cached.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * represents the paint settings.
 */
public class PaintSettings {

    private double scale;
    /**
     * Null until font settings are installed, and reset to null after each real scale change.
     */
    private transient FontSettings fontSettings = null;
    private final Point2D corner = new Point2D.Double(0, 0);
    private final Dimension screen = new Dimension(0, 0);
    private boolean centralized = false;
    private ColorCollection colors;

    public PaintSettings() {
        this.scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
    }

    public PaintSettings(double scale) {
        this.scale = scale;
    }

    /**
     * Gets the scaling factor for the molecule
     *
     * @return the scale factor
     */
    public double getScale() {
        return scale;
    }

    /**
     * Sets the scaling factor for the molecule.
     * Scale < 0.1 will be 0.1.
     *
     * @param scale the new scale factor. Usually the number of pixels corresponding to a bond length unit.
     */
    public void setScale(double scale) {
        // Only the magnitudes are compared, so changes under 0.000001 are ignored and the cache is
        // kept; going from 2.0 to -2.0 changes nothing.
        if (Math.abs(Math.abs(scale) - Math.abs(this.scale)) > 0.000001) {
            // Values below 0.1 are clamped, so 0.05 or any negative scale is stored as 0.1.
            final double z = Math.max(0.1, scale);
            this.scale = z;
            fontSettings = null;
        }
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }

    public void setFontSettings(final FontSettings fontSettings) {
        this.fontSettings = fontSettings;
    }

    public Point2D getCorner() {
        // Returns a copy, so callers cannot move the stored corner.
        return new Point2D.Double(corner.getX(), corner.getY());
    }

    public void setCorner(final Point2D corner) {
        this.corner.setLocation(corner.getX(), corner.getY());
    }

    public Dimension getScreen() {
        // Returns the stored Dimension itself, so a caller's edits change these settings.
        return screen;
    }

    public void setScreen(final Dimension screen) {
        this.screen.setSize(screen.getWidth(), screen.getHeight());
    }

    public boolean isCentralized() {
        return centralized;
    }

    public void setCentralized(final boolean centralized) {
        this.centralized = centralized;
    }

    public ColorCollection getColors() {
        return colors;
    }

    public void setColors(ColorCollection colors) {
        this.colors = colors;
    }

    public FontSettings getFontSettings(final FontSettings fontSettingsFor) {
        // The argument is used only when nothing is cached; otherwise the cached settings are
        // returned unchanged.
        if (null == getFontSettings()) {
            setFontSettings(fontSettingsFor);
        }
        return getFontSettings();
    }
}
