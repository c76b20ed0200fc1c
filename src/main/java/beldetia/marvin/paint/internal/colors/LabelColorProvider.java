/*
 * Works out the paint for an atom label. It starts from the foreground color, takes the atom's own
 * color when the atom is unselected and the rendering style is at most STICKS, dims it when dimmed
 * drawing is on, and finally fades it by the atom's screen depth when fog is enabled.
 */
package beldetia.marvin.paint.internal.colors;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Paint;

public class LabelColorProvider extends AbstractColorProvider {
    private final MolAtom molAtom;
    private final DPoint3 screenCoordinate;
    private final FogCalculator fogCalculator;
    private Color color;

    public LabelColorProvider(MolAtom molAtom, DPoint3 screenCoordinate, MolPainterCommon common, ColorCollection colors, FogCalculator fogCalculator) {
        super(molAtom.getParent().getDocument(), common, colors);
        this.molAtom = molAtom;
        this.screenCoordinate = screenCoordinate;
        this.fogCalculator = fogCalculator;
    }

    @Override
    public Paint getColoredPaint() {
        // The color is recomputed on every call, so changes to selection, display options or fog
        // are picked up without rebuilding the provider.
        provideColor();
        return color;
    }

    private void provideColor() {
        final boolean selected = molAtom.isSelected();
        color = colors.getForeground();
        final RenderingStyle renderingStyle = RenderingStyle.get(common.getDispopts());
        if ((!selected) && renderingStyle.lessOrEquals(RenderingStyle.STICKS)) {
            color = getAtomColor(molAtom);
        }
        if (isDimmedColorDrawing()) {
            color = calculateDimmedColor(color);
        }
        createFoggyColor();
    }

    private void createFoggyColor() {
        int fogFactor = common.getFogFactor();
        // A fog factor of zero leaves the color untouched; any other value lets the fog calculator
        // fade it using the z of the screen coordinate.
        if (fogFactor != 0) {
            color = fogCalculator.applyFogCalculationFor(color, screenCoordinate.z);
        }
    }
}
