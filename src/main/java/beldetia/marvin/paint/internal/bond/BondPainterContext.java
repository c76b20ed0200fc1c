/*
 * Interface through which bond painters reach a drawing's shared state: colours, common settings,
 * fog for depth cueing, the point calculator, scale, transformations and line thickness, with
 * fonts measured against an optional graphics.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Graphics2D;

/**
 * What the bond painters need of a drawing.
 */
public interface BondPainterContext {

    ColorCollection getColors();

    MolPainterCommon getCommon();

    FogCalculator getFogCalculator();

    FontSettings getFontSettings(Graphics2D g);

    GraphicalPointCalculator getGpCalc();

    /** Line thickness in pixels. */
    double getLineThickness();

    double getScale();

    MolPainterTransformations getTransformations();
}
