/*
 * Builds the per-paint context used for bond painting from the shared global painter context.
 * derive reads the common helper, the paint settings and the transformations once. It feeds them,
 * plus values computed from the scale, into a DefaultBondPainterContextBuilder and returns the
 * built context. Each call creates a new context and a new GraphicalPointCalculator.
 */
package beldetia.marvin.paint.internal.context.bond;

import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;

public class BondPainterContextDerivator {

    private final GlobalPainterContext globalPainterContext;

    public BondPainterContextDerivator(GlobalPainterContext globalPainterContext) {
        this.globalPainterContext = globalPainterContext;
    }

    public BondPainterContext derive() {
        MolPainterCommon common = globalPainterContext.getCommon();
        PaintSettings paintSettings = globalPainterContext.getPaintSettings();
        MolPainterTransformations transformations = globalPainterContext.getTransformations();

        DefaultBondPainterContextBuilder context = DefaultBondPainterContext.builder();
        context.setBackgroundColor(globalPainterContext.getColorCollection().getBackground());
        // Font settings, line thickness and the stored scale all come from the same paint-settings
        // scale, so they stay consistent with one another.
        context.setFontSettings(common.getFontSettingsFor(paintSettings.getScale(), null));
        context.setGpCalc(new GraphicalPointCalculator(common, transformations));
        context.setLineThickness(common.getLineThicknessForScale(paintSettings.getScale()));
        context.setScale(paintSettings.getScale());
        context.setTransformations(transformations);
        context.setCommon(common);
        // The color collection is taken from common using the global background color, which is
        // the same color set as the context background above.
        context.setColorCollection(common.reuseColorCollection(globalPainterContext.getColorCollection().getBackground()));
        // Passed through as is: the builder does not reject a null fog calculator.
        context.setFogCalculator(globalPainterContext.getFogCalculator());
        return context.createDefaultBondPainterContext();
    }
}
