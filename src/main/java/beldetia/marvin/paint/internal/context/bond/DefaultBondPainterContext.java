/*
 * Holds the values a bond painter needs, fixed at construction, and hands them out through the
 * interface getters. Instances come from the builder returned by builder(), since the constructor
 * is package-private. Only the font lookup does any work: with a graphics it asks the common
 * settings for fonts at this context's scale.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * The bond painter context derived from the global painter context.
 */
public class DefaultBondPainterContext implements BondPainterContext {

    private final GraphicalPointCalculator gpCalc;
    private final Color backgroundColor;
    private final FontSettings fontSettings;
    private final double scale;
    private final double lineThickness;
    private final ColorCollection colors;
    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;
    private final FogCalculator fogCalculator;

    /**
     * Every argument is stored as given; nothing is checked or derived here.
     */
    DefaultBondPainterContext(GraphicalPointCalculator gpCalc, Color backgroundColor, FontSettings fontSettings,
            double scale, double lineThickness, ColorCollection colors, MolPainterCommon common,
            MolPainterTransformations transformations, FogCalculator fogCalculator) {
        this.gpCalc = gpCalc;
        this.backgroundColor = backgroundColor;
        this.fontSettings = fontSettings;
        this.scale = scale;
        this.lineThickness = lineThickness;
        this.colors = colors;
        this.common = common;
        this.transformations = transformations;
        this.fogCalculator = fogCalculator;
    }

    public static DefaultBondPainterContextBuilder builder() {
        return new DefaultBondPainterContextBuilder();
    }

    @Override
    public ColorCollection getColors() {
        return colors;
    }

    @Override
    public MolPainterCommon getCommon() {
        return common;
    }

    @Override
    public FogCalculator getFogCalculator() {
        return fogCalculator;
    }

    /** The fonts of the context; with a graphics, the fonts measured in that graphics. */
    @Override
    public FontSettings getFontSettings(Graphics2D g) {
        // A null graphics returns the fonts given at construction; otherwise fonts are looked up
        // anew for this scale in that graphics, so a caller with a graphics gets its metrics
        // rather than the stored ones.
        return g == null ? fontSettings : common.getFontSettingsFor(scale, g);
    }

    @Override
    public GraphicalPointCalculator getGpCalc() {
        return gpCalc;
    }

    @Override
    public double getLineThickness() {
        // Returned as given to the constructor; it is not recomputed from the scale.
        return lineThickness;
    }

    @Override
    public double getScale() {
        return scale;
    }

    @Override
    public MolPainterTransformations getTransformations() {
        return transformations;
    }
}
