/*
 * Carries the per-atom values gathered by AtomMappingPainterContextDerivator and answers the
 * AtomMappingPainterContext queries from them. Most getters return a stored value. The label area
 * queries go through the AtomLabelArea sanitizer, and the orientation is derived by comparing the
 * full and sanitized label areas.
 */
package beldetia.marvin.paint.internal.context.atommapping;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.AtomLabelArea;
import beldetia.marvin.paint.internal.atom.label.LabelDirection;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

class DefaultAtomMappingPainterContext implements AtomMappingPainterContext {
    
    /**
     * Factor that, together with bold bond width and scale, gives the width returned by
     * getScaledBoldBondWidth.
     */
    private static final double MIN_SIZE_SCALE = 0.02;
    /**
     * Raw label area of the atom; callers receive it only after it has passed through the
     * sanitizer.
     */
    private Area atomLabelArea; 
    private List<Area> ringAreas;
    private Rectangle2D labelBounds;
    private Font font; 
    private double scale;
    private CTransform3D transformMatrix;
    private AtomLabelArea atomLabelSanitizer;
    private double boldBondWidth;
    private String label;
    private Rectangle2D labelWithoutHBounds;
    private DPoint3 atomLocation;
    private boolean shouldShowImplicitHydrogen;
    private AtomMappingStateChecker atomMappingStateChecker;
    private AtomIndexStateChecker atomIndexStateChecker;
    private MolPainterTransformations transformations;

    /**
     * Package-private and built through DefaultAtomMappingPainterContextBuilder, which checks the
     * inputs for null before calling this.
     */
    DefaultAtomMappingPainterContext(
            Area atomLabelArea, List<Area> ringAreas, Rectangle2D labelBounds, Font font,
            double scale, CTransform3D transformMatrix, MolPainterTransformations transformations,
            AtomLabelArea atomLabelSanitizer, double boldBondWidth, String label,  
            Rectangle2D labelWithoutHBounds, DPoint3 atomLocation, boolean shouldShowImplicitHydrogen,
                                               AtomMappingStateChecker atomMappingStateChecker, AtomIndexStateChecker atomIndexStateChecker) {
        this.atomLabelArea = atomLabelArea;
        this.ringAreas = ringAreas;
        this.labelBounds = labelBounds;
        this.font = font;
        this.scale = scale;
        this.transformMatrix = transformMatrix;
        this.atomLabelSanitizer = atomLabelSanitizer;
        this.boldBondWidth = boldBondWidth;
        this.label = label;
        this.labelWithoutHBounds = labelWithoutHBounds;
        this.atomLocation = atomLocation;
        this.shouldShowImplicitHydrogen = shouldShowImplicitHydrogen;
        this.atomMappingStateChecker = atomMappingStateChecker;
        this.atomIndexStateChecker = atomIndexStateChecker;
        this.transformations = transformations;
    }

    public static DefaultAtomMappingPainterContextBuilder builder(){
        return new DefaultAtomMappingPainterContextBuilder();
    }

    @Override
    public Area getSanitizedAtomLabelArea() {
        // With implicit hydrogens shown, the sanitizer derives the area from the raw area, the
        // atom location and the bounds of the bare symbol; otherwise the full sanitized label area
        // is returned.
        if(shouldShowImplicitHydrogen){
            return atomLabelSanitizer.getSanitizedAtomArea(atomLabelArea, atomLocation, labelWithoutHBounds);
        }else{
            return getAtomLabelArea();
        }
    }

    @Override
    public Area getAtomLabelArea() {
        return atomLabelSanitizer.getAtomLabelArea(atomLabelArea);
    }

    @Override
    public Rectangle2D getLabelTextBounds() {
        return labelBounds;
    }

    @Override
    public List<Area> getRingSetAreas() {
        return ringAreas;
    }

    @Override
    public Font getFont() {
        return font;
    }

    @Override
    public double getScaledBoldBondWidth() {
        // Example: a boldBondWidth of 10 at scale 20 gives 0.02 × 10 × 20 = 4.0.
        return MIN_SIZE_SCALE * boldBondWidth * scale;
    }

    @Override
    public DPoint3 getPlacementForAttach(LabelingSubject atom) {
        // Uses the subject's own location, not the stored atomLocation, together with the stored
        // matrix and scale.
        return atom.getPlacementForAttach(atom.getLocation(), transformMatrix, scale);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public LabelDirection getOrientation() {
        // When implicit hydrogens are hidden, both areas come from getAtomLabelArea, so their
        // bounds match; the sanitizer derives the direction from the two bounds.
        Area sanitizedAtomArea = getSanitizedAtomLabelArea();
        Area atomArea = getAtomLabelArea();
        Rectangle atomAreaBounds = atomArea.getBounds();
        Rectangle sanitizedAtomAreaBounds = sanitizedAtomArea.getBounds();
        return atomLabelSanitizer.getLabelOrientation(atomAreaBounds, sanitizedAtomAreaBounds);
    }

    @Override
    public AtomMappingStateChecker getAtomMappingStateChecker() {
        return atomMappingStateChecker;
    }

    @Override
    public AtomIndexStateChecker getAtomIndexStateChecker() {
        return atomIndexStateChecker;
    }

    @Override
    public MolPainterTransformations getTransformation() {
        return transformations;
    }
    
}
