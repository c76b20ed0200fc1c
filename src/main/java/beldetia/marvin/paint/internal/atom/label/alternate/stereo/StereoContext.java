/*
 * Carries the atom, transformations, atom label area, common object and paint settings needed to
 * position a stereo label, exposing them through the PositionCalculatorContext interface and plain
 * getters. View transform and scale are read from the transformations and paint settings on each
 * call rather than stored.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class StereoContext implements PositionCalculatorContext {

    private MolAtom atom;
    private MolPainterTransformations transformations;
    private Area atomLabelArea;
    private MolPainterCommon common;
    private PaintSettings paintSettings;

    /**
     * Package-private; instances come from StereoContextBuilder, which checks every argument for
     * null first.
     */
    StereoContext(MolAtom atom, MolPainterTransformations transformations,
                  Area atomLabelArea, MolPainterCommon common, PaintSettings paintSettings) {
        this.atom = atom;
        this.transformations = transformations;
        this.atomLabelArea = atomLabelArea;
        this.common = common;
        this.paintSettings = paintSettings;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public CTransform3D getViewTransform() {
        return transformations.getTransformMatrix();
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    @Override
    public double getScale() {
        return paintSettings.getScale();
    }

    /**
     * Looks up font settings for the current scale with a null second argument and measures the
     * label in the Small font type.
     */
    public Rectangle2D getFontBounds(String label) {
        FontSettings fontSettingsFor = common.getFontSettingsFor(getScale(), null);
        return fontSettingsFor.getBounds(label, FontType.Small);
    }

    public Area getAtomLabelArea() {
        return atomLabelArea;
    }

}
