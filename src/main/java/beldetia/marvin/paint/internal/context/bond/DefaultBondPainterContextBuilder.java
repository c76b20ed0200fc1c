/*
 * Collects the values of a DefaultBondPainterContext through chained setters and then constructs
 * it in one step. Each setter only stores its argument and returns this, so repeated calls
 * overwrite earlier ones and the call order does not matter. createDefaultBondPainterContext
 * checks the references and then passes all nine values to the context constructor.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import com.google.common.base.Preconditions;

import java.awt.Color;

public class DefaultBondPainterContextBuilder {

    private GraphicalPointCalculator gpCalc;
    private Color backgroundColor;
    private FontSettings fontSettings;
    private double scale;
    private double lineThickness;
    private ColorCollection colorCollection;
    private MolPainterCommon common;
    private MolPainterTransformations transformations;
    private FogCalculator fogCalculator;

    /**
     * Package-private, so builders can only be created from this package, for example through
     * DefaultBondPainterContext.builder().
     */
    DefaultBondPainterContextBuilder() {
    }

    public DefaultBondPainterContextBuilder setGpCalc(GraphicalPointCalculator gpCalc) {
        this.gpCalc = gpCalc;
        return this;
    }

    public DefaultBondPainterContextBuilder setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public DefaultBondPainterContextBuilder setFontSettings(FontSettings fontSettings) {
        this.fontSettings = fontSettings;
        return this;
    }

    public DefaultBondPainterContextBuilder setScale(double scale) {
        this.scale = scale;
        return this;
    }

    public DefaultBondPainterContextBuilder setLineThickness(double lineThickness) {
        this.lineThickness = lineThickness;
        return this;
    }

    public DefaultBondPainterContextBuilder setColorCollection(ColorCollection colorCollection) {
        this.colorCollection = colorCollection;
        return this;
    }

    public DefaultBondPainterContextBuilder setCommon(MolPainterCommon common) {
        this.common = common;
        return this;
    }

    public DefaultBondPainterContextBuilder setTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
        return this;
    }

    public DefaultBondPainterContextBuilder setFogCalculator(FogCalculator fogCalculator) {
        this.fogCalculator = fogCalculator;
        return this;
    }

    /**
     * Throws NullPointerException, with the given message, for the first missing reference among
     * gpCalc, backgroundColor, fontSettings, colorCollection, common and transformations.
     * fogCalculator is not checked and may reach the context as null. The builder is not reset
     * afterwards, so calling this again builds another context from the same values.
     */
    public DefaultBondPainterContext createDefaultBondPainterContext() {
        Preconditions.checkNotNull(gpCalc, "'gpCalc' must be not null!");
        Preconditions.checkNotNull(backgroundColor, "'backgroundColor' must be not null!");
        Preconditions.checkNotNull(fontSettings, "'fontSettings' must be not null!");
        // scale and lineThickness are primitives that autobox to non-null values, so these two
        // checks always pass and an unset value arrives as 0.0.
        Preconditions.checkNotNull(scale, "'scale' must be not null!");
        Preconditions.checkNotNull(lineThickness, "'lineThickness' must be not null!");
        Preconditions.checkNotNull(colorCollection, "'colorCollection' must be not null!");
        Preconditions.checkNotNull(common, "'common' must be not null!");
        Preconditions.checkNotNull(transformations, "'transformations' must be not null!");
        return new DefaultBondPainterContext(gpCalc, backgroundColor, fontSettings, scale, lineThickness, colorCollection, common, transformations, fogCalculator);
    }
}
