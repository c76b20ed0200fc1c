/*
 * Collects the five inputs of a StereoContext through chained setters that each return the
 * builder, in any order, with a later call overwriting an earlier one; createStereoContext then
 * checks all five with Guava Preconditions before building.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MolAtom;

import com.google.common.base.Preconditions;

import java.awt.geom.Area;

public class StereoContextBuilder {

    private MolAtom atom;
    private MolPainterTransformations transformations;
    private Area atomLabelArea;
    private MolPainterCommon common;
    private PaintSettings paintSettings;


    public StereoContextBuilder withAtom(MolAtom atom) {
        this.atom = atom;
        return this;
    }

    public StereoContextBuilder withTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
        return this;
    }

    public StereoContextBuilder withAtomLabelArea(Area atomLabelArea) {
        this.atomLabelArea = atomLabelArea;
        return this;
    }

    public StereoContextBuilder withCommon(MolPainterCommon common) {
        this.common = common;
        return this;
    }

    public StereoContextBuilder withPaintSettings(PaintSettings paintSettings) {
        this.paintSettings = paintSettings;
        return this;
    }

    /**
     * checkNotNull throws NullPointerException with the given message at the first missing input,
     * so a partly filled builder never yields a context. The builder keeps its values, so repeated
     * calls return new contexts that share the same objects.
     */
    public StereoContext createStereoContext() {
        Preconditions.checkNotNull(atom,"atom must be not null!");
        Preconditions.checkNotNull(transformations, "transformations must be not null!");
        Preconditions.checkNotNull(atomLabelArea, "atomLabelArea must be not null!");
        Preconditions.checkNotNull(common, "common must be not null!");
        Preconditions.checkNotNull(paintSettings, "paintSettings must be not null!");

        return new StereoContext(atom, transformations, atomLabelArea, common, paintSettings);
    }

}
