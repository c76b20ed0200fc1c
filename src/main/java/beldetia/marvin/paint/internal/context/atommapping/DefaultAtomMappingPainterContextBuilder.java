/*
 * Collects the fifteen values of a DefaultAtomMappingPainterContext through chained setters and
 * creates the context after null checks. Setters may be called in any order, and a repeated call
 * overwrites the earlier value. Each setter only stores its argument and returns the builder. The
 * derivator sets every value exactly once before calling create.
 */
package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AtomLabelArea;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import com.google.common.base.Preconditions;

import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

class DefaultAtomMappingPainterContextBuilder {

    /**
     * Object fields start as null and primitive fields as 0.0 or false until set.
     */
    private Area atomLabelArea;
    private List<Area> ringAreas;
    private Rectangle2D labelBounds;
    private Font font;
    /**
     * Left unset, scale stays 0.0, and with it getScaledBoldBondWidth on the built context returns
     * 0.
     */
    private double scale;
    private CTransform3D transformMatrix;
    private AtomLabelArea atomLabelSanitizer;
    private double boldBondWidth;
    private String label;
    private Rectangle2D labelWithoutHBounds;
    private DPoint3 atomLocation;
    /**
     * Defaults to false, which makes the context return the full label area instead of the
     * hydrogen-trimmed one.
     */
    private boolean shouldShowImplicitHydrogen;
    private AtomMappingStateChecker atomMappingStateChecker;
    private AtomIndexStateChecker atomIndexStateChecker;
    /**
     * Passed straight through to getTransformation on the built context.
     */
    private MolPainterTransformations transformations;


    /**
     * Raw label area, which the context later runs through the sanitizer before returning it.
     */
    public DefaultAtomMappingPainterContextBuilder setAtomLabelArea(Area atomLabelArea) {
        this.atomLabelArea = atomLabelArea;
        return this;
    }

    /**
     * The list is stored as given, so the built context shares the same list that the derivator
     * put in its cache.
     */
    public DefaultAtomMappingPainterContextBuilder setRingAreas(List<Area> ringAreas) {
        this.ringAreas = ringAreas;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setLabelBounds(Rectangle2D labelBounds) {
        this.labelBounds = labelBounds;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setFont(Font font) {
        this.font = font;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setScale(double scale) {
        this.scale = scale;
        return this;
    }

    /**
     * Used with scale when the context computes an attach placement for a labeling subject.
     */
    public DefaultAtomMappingPainterContextBuilder setTransformMatrix(CTransform3D transformMatrix) {
        this.transformMatrix = transformMatrix;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
        return this;
    }

    /**
     * Supplies the label area trimming and the orientation logic that the context delegates to.
     */
    public DefaultAtomMappingPainterContextBuilder setAtomLabelSanitizer(AtomLabelArea atomLabelSanitizer) {
        this.atomLabelSanitizer = atomLabelSanitizer;
        return this;
    }

    /**
     * Multiplied by scale and 0.02 in the context to give the scaled bold bond width.
     */
    public DefaultAtomMappingPainterContextBuilder setBoldBondWidth(double boldBondWidth) {
        this.boldBondWidth = boldBondWidth;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Bounds of the element symbol alone, used only when implicit hydrogens are shown.
     */
    public DefaultAtomMappingPainterContextBuilder setLabelWithoutHBounds(Rectangle2D labelWithoutHBounds) {
        this.labelWithoutHBounds = labelWithoutHBounds;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setAtomLocation(DPoint3 atomLocation) {
        this.atomLocation = atomLocation;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setShouldShowImplicitHydrogen(boolean shouldShowImplicitHydrogen) {
        this.shouldShowImplicitHydrogen = shouldShowImplicitHydrogen;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setAtomMappingStateChecker(AtomMappingStateChecker atomMappingStateChecker) {
        this.atomMappingStateChecker = atomMappingStateChecker;
        return this;
    }

    public DefaultAtomMappingPainterContextBuilder setAtomIndexStateChecker(AtomIndexStateChecker atomIndexStateChecker) {
        this.atomIndexStateChecker = atomIndexStateChecker;
        return this;
    }

    /**
     * Each check throws NullPointerException with its message, in the listed order, so only the
     * first missing value is reported. The arguments are then passed by position, and the
     * constructor's parameter order differs from the field order here (transformations comes
     * seventh), so keep the two aligned when adding a value.
     */
    public DefaultAtomMappingPainterContext createDefaultAtomMappingPainterContext() {
        Preconditions.checkNotNull(atomLabelArea, "'atomLabelArea' must be not null!");
        Preconditions.checkNotNull(ringAreas, "'ringAreas' must be not null!");
        Preconditions.checkNotNull(labelBounds, "'labelBounds' must be not null!");
        Preconditions.checkNotNull(font, "'font' must be not null!");
        Preconditions.checkNotNull(scale, "'scale' must be not null!");
        Preconditions.checkNotNull(transformMatrix, "'transformMatrix' must be not null!");
        Preconditions.checkNotNull(atomLabelSanitizer, "'atomLabelSanitizer' must be not null!");
        Preconditions.checkNotNull(boldBondWidth, "'boldBondWidth' must be not null!");
        Preconditions.checkNotNull(label, "'label' must be not null!");
        Preconditions.checkNotNull(labelWithoutHBounds, "'labelWithoutHBounds' must be not null!");
        Preconditions.checkNotNull(atomLocation, "'atomLocation' must be not null!");
        Preconditions.checkNotNull(shouldShowImplicitHydrogen, "'shouldShowImplicitHydrogen' must be not null!");
        Preconditions.checkNotNull(atomMappingStateChecker, "'atomMappingStateChecker' must be not null!");
        Preconditions.checkNotNull(atomIndexStateChecker, "'atomIndexStateChecker' must be not null!");
        return new DefaultAtomMappingPainterContext(atomLabelArea, ringAreas, labelBounds, font, scale, transformMatrix, transformations, atomLabelSanitizer, boldBondWidth, label, labelWithoutHBounds, atomLocation, shouldShowImplicitHydrogen, atomMappingStateChecker, atomIndexStateChecker);
    }

}
