/*
 * Measures molecule bounds in graphics coordinates and keeps the painting transform (scale,
 * corner, centering) in the shared MolPainterTransformations up to date. Each bound query builds a
 * BoundCalculator from its own settings and runs it against the shared transformations, using font
 * settings derived from the current scale. setBoundsFor stores a molecule and settings, and every
 * later change of corner, scale, screen or centering re-runs updateTransform, which in centralized
 * mode measures that stored molecule to center it on the screen. getMaxScaleFor searches for a
 * fitting scale using throwaway transformations, so the live transform is not touched. Some entry
 * points lock on the shared common object while the transform updates are synchronized on this
 * provider.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

class DefaultMoleculeBoundProvider implements MoleculeBoundProvider {

    /**
     * Upper bound on refinement rounds in getMaxScaleFor; the loop may stop earlier once the scale
     * settles.
     */
    private static final int BOUND_MAXSCALE_OSCILLATION_REPETITON_COUNT = 4;
    /**
     * Serves two roles: the convergence limit of the max-scale search, and the scale below which
     * initForBoundCalculation falls back to the default scale.
     */
    private static final double BOUND_MAXSCALE_OSCILLATION_TRESHOLD = 0.1;
    private final MolPainterTransformations transformations;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelPositionCalculator;
    private final MolPainterCommon common;
    /**
     * Mutated in place by setCorner and never exposed directly; getCorner hands out a copy.
     */
    private final Point2D corner;

    private boolean centralized = false;
    private Dimension screen = new Dimension(0, 0);
    private double scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
    /**
     * Together with boundCalculationMoleculeGraph this stays null until setBoundsFor is called,
     * and getNotNullBounds then yields an empty rectangle.
     */
    private BoundCalculationSettings boundCalculationSettings = null;
    /**
     * Cached calculator for the stored molecule; setBoundsFor clears it so it is rebuilt with the
     * new settings.
     */
    private BoundCalculator boundCalculator = null;
    private MoleculeGraph boundCalculationMoleculeGraph = null;

    DefaultMoleculeBoundProvider(MolPainterCommon common, MolPainterTransformations transformations, AtomLabeller atomLabeller, ExtraLabelCalculator extraLabelPositionCalculator) {
        this.transformations = transformations;
        this.atomLabeller = atomLabeller;
        this.extraLabelPositionCalculator = extraLabelPositionCalculator;
        this.common = common;
        this.corner = new Point2D.Double(0, 0);
        // With centralized still false this applies the default scale and a translation by the (0,
        // 0) corner.
        updateTransform();
    }

    public Rectangle getBoundsFor(MDocument doc) {
        // getBounds on the Rectangle2D gives the smallest integer Rectangle that encloses it.
        return getBoundsFor(doc.getPrimaryMolecule()).getBounds();
    }

    public Rectangle2D getBoundsFor(MoleculeGraph mol) {
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(true);
        settings.setCalcAbs(isAbsStereo(mol));
        return getSimpleBoundsFor(mol, settings);
    }

    public Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph mol) {
        BoundCalculationSettings settings = new BoundCalculationSettings();
        settings.setCalcDoc(false); // <- important
        settings.setCalcRlogic(false);
        // The margin is a property of the shared common object, so it is zeroed only for this one
        // calculation and put back afterwards for other callers.
        double oldMargin = common.getMarginSize();
        common.setMarginSize(0);
        BoundCalculator boundCalculator = new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator);
        Rectangle2D bounds = boundCalculator.calcBounds(mol, transformations, getFontSettings());
        common.setMarginSize(oldMargin);
        return bounds;
    }

    public Rectangle2D getSimpleBoundsFor(MoleculeGraph mol, BoundCalculationSettings settings) {
        BoundCalculator boundCalculator = new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator);
        return boundCalculator.calcBounds(mol, transformations, getFontSettings());
    }

    public double[] preCalcBounds(MoleculeGraph m, boolean issg) {
        BoundCalculationSettings settings = new BoundCalculationSettings();
        // Bounds are enlarged to allow for 3D rotation unless issg is set.
        settings.setEnlargeFor3dRot(!issg);
        settings.setCalcDoc(true);
        settings.setCalcAbs(isAbsStereo(m));
        BoundCalculator boundCalculator = new BoundCalculator(common, settings, atomLabeller, extraLabelPositionCalculator);
        Rectangle2D bounds = boundCalculator.calcBounds(m, transformations, getFontSettings());
        return transformBounds(bounds);
    }

    /**
     * Packs the two corners as {minX, minY, 0, maxX, maxY, 0}; for example bounds at (10, 20) with
     * size 30x40 give {10, 20, 0, 40, 60, 0}.
     */
    private double[] transformBounds(Rectangle2D bounds) {
        DPoint3 p1 = new DPoint3(bounds.getMinX(), bounds.getMinY(), 0);
        DPoint3 p2 = new DPoint3(bounds.getMaxX(), bounds.getMaxY(), 0);
        double[] result = new double[6];
        result[0] = p1.x;
        result[1] = p1.y;
        result[2] = p1.z;
        result[3] = p2.x;
        result[4] = p2.y;
        result[5] = p2.z;
        return result;
    }

    /**
     * Allows you to modify the painting corner. It can be useful if 1) the graphics context modified
     * (translated or scaled) 2) the structure document is scrolled in/out or if the bound of the graph become
     * bigger/smaller.
     *
     * @param point
     */
    public void setCorner(Point2D point) {
        // Holding the common lock keeps the corner change and the transform rebuild together with
        // other callers that also lock on common.
        synchronized (common) {
            corner.setLocation(point.getX(), point.getY());
            updateTransform();
        }
    }

    /**
     * Modifies transform scale and corner data according to current modifies
     */
    private synchronized void updateTransform() {
        double x = corner.getX();
        double y = corner.getY();
        // In centralized mode the stored corner is ignored: the bounds are measured and the
        // translation places them in the middle of the screen. For example a screen width of 400
        // and bounds at x = 50 with width 200 give deltaX = 100 and x = -50 + 100 = 50.
        if (centralized) {
            transformations.updateTransform(0, 0, 0);
            Rectangle2D bounds = getNotNullBounds();
            double deltaX = (screen.getWidth() - bounds.getWidth()) / 2.0;
            double deltaY = (screen.getHeight() - bounds.getHeight()) / 2.0;
            x = -bounds.getX() + deltaX;
            y = -bounds.getY() + deltaY;
        }
        updateTransforms(transformations, x, y, scale);
    }

    /**
     * Resets the given transformations and applies the given scale and translation on them.
     * If the scale is 0, the stored scale is reset to MolPainterCommon.DEFAULT_PAINT_SCALE.
     *
     * @param x     horizontal translation
     * @param y     vertical translation
     * @param scale scaling factor
     */
    private synchronized void updateTransforms(MolPainterTransformations transformations, double x, double y, double scale) {
        // A near-zero scale resets the stored scale via setScale, which itself runs another
        // updateTransform pass.
        if (Math.abs(scale) < 1e-10) {
            setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
        double magnification = scale * common.getBondLengthScaleModifier();
        // The transform is rebuilt from identity each time (scale, then translate, then view
        // transform), so repeated calls do not pile up earlier translations or scales.
        transformations.setTransformIdentity();

        transformations.updateTransform(magnification);
        transformations.updateTransform(x, y, 0);
        transformations.applyViewTransformOnTransform();
    }

    private Rectangle2D getNotNullBounds() {
        if (boundCalculationSettings != null && boundCalculationMoleculeGraph != null) {
            initForBoundCalculation();
            // The calculator is reused across transform updates until setBoundsFor discards it.
            if (boundCalculator == null) {
                boundCalculator = new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator);
            }
            return boundCalculator.calcBounds(boundCalculationMoleculeGraph, transformations, getFontSettings());
        } else {
            return new Rectangle2D.Double(0, 0, 0, 0);
        }
    }

    public void setCentralized(boolean v) {
        this.centralized = v;
        updateTransform();
    }

    public void setScale(double z) {
        // Only changes larger than 1e-6 in magnitude trigger work, so setting the same scale again
        // does not rebuild the transform; values below 0.1 are clamped, so setScale(0.05) stores
        // 0.1.
        if (Math.abs(Math.abs(z) - Math.abs(scale)) > 1E-6) {
            this.scale = Math.max(0.1, z);
            updateTransform();
        }
    }

    /**
     * Tells the structure document dimension in graphics size. Must be that size, that you know you paint into. It
     * can be screeen or printable area (if paint to a printer and want to scale the picture, or print to full db)
     *
     * @param d
     */
    public void setScreen(Dimension d) {
        // The size is copied into the existing Dimension, so later changes to d do not affect this
        // provider.
        screen.setSize(d);
        updateTransform();
    }

    private void initForBoundCalculation() {
        // Keeps bound calculations from running at a scale below the oscillation threshold by
        // restoring the default scale first.
        if (scale < BOUND_MAXSCALE_OSCILLATION_TRESHOLD) {
            setScale(MolPainterCommon.DEFAULT_PAINT_SCALE);
        }
    }

    public void updateBounds() {
        updateTransform();
    }

    /**
     * Sets bounds calculation parameters (for analyzing / measuring)
     * <p/>
     * Bounds measurig will be refreshed each time after setting corner, scale or screen values
     */
    public void setBoundsFor(MoleculeGraph m, boolean inToolbar) {
        // A null molecule is ignored and the previously stored molecule and settings stay in
        // effect.
        if (m != null) {
            initForBoundCalculation();
            BoundCalculationSettings settings = new BoundCalculationSettings();
            settings.setInToolbar(inToolbar);
            settings.setEnlargeFor3dRot(true);
            settings.setCalcDoc(true);

            settings.setCalcAbs(isAbsStereo(m));
            settings.setCacheAtoms(true);
            boundCalculationSettings = settings;
            boundCalculationMoleculeGraph = m;

            boundCalculator = null;  // freshly allocated on the next getNotNullBounds() call
            updateTransform();
        }
    }

    /**
     * Returns false whenever the absolute-stereo label is hidden. For an RgMolecule that belongs
     * to a reaction, the result is true if any reaction fragment is absolute-stereo; otherwise the
     * molecule's own flag decides.
     */
    private boolean isAbsStereo(MoleculeGraph mol) {
        if (!common.isAbsLabelVisible()) {
            return false;
        }
        boolean abs = false;
        if (mol instanceof RgMolecule) {
            RxnMolecule rxnmol = RxnMolecule.getReaction(mol);
            if (rxnmol != null) {
                for (Molecule m : rxnmol.getAllFragments()) {
                    abs = abs || m.isAbsStereo();
                }
            } else {
                abs = abs || (mol).isAbsStereo();
            }
        } else {
            abs = abs || (mol).isAbsStereo();
        }
        return abs;
    }

    /**
     * Calculates the maximal scale for bounds which contains everything inside of
     * the dimension given
     */
    @Override
    public double getMaxScaleFor(Dimension d) {
        synchronized (common) {
            return getMaxScaleFor(d, BOUND_MAXSCALE_OSCILLATION_TRESHOLD);
        }
    }

    private double getMaxScaleFor(Dimension d, double threshold) {
        // An empty target area yields 0 rather than a scale.
        if (d.height == 0 || d.width == 0) {
            return 0;
        }
        // Each round measures the bounds at the candidate scale, then multiplies the candidate by
        // the smaller of the width and height ratios. For example, a 400x300 area and 200x100
        // bounds at scale 1 give m1 = 2 and m2 = 3, so the next candidate is 2. Because the
        // difference 1 exceeds the threshold, the bounds are measured again at scale 2, since the
        // font settings also change with scale.
        double maxScale = this.scale;
        MolPainterTransformations trans = this.transformations;
        for (int i = 0; i < BOUND_MAXSCALE_OSCILLATION_REPETITON_COUNT; i++) {
            double _scale = maxScale;
            // The first round measures with the live transformations; later rounds use a fresh
            // transformation built for the candidate scale.
            Rectangle2D rect = getParametrizedBounds(_scale, trans);
            double width = rect.getWidth();
            double height = rect.getHeight();
            // A zero extent is treated as 1 so the ratios below never divide by zero.
            if (width == 0) {
                width = 1;
            }
            if (height == 0) {
                height = 1;
            }
            double m1 = d.width / width;
            double m2 = d.height / height;
            double m = m1 > m2 ? m2 : m1;
            maxScale = m * _scale;
            if (Math.abs(maxScale - _scale) < threshold) {
                break;
            }
            trans = getParametrizedTransformation(maxScale);
        }
        return maxScale;
    }

    private MolPainterTransformations getParametrizedTransformation(double scale) {
        // A separate transformation object with the candidate magnification and a translation by
        // the negated corner, so the search leaves the shared transform untouched.
        MolPainterTransformations trans = new MolPainterTransformations();
        double magnification = scale * common.getBondLengthScaleModifier();
        trans.updateTransform(magnification);
        trans.updateTransform(-corner.getX(), -corner.getY(), 0);
        return trans;
    }

    private Rectangle2D getParametrizedBounds(double _scale, MolPainterTransformations trans) {
        // Uses the stored molecule and settings from setBoundsFor together with font settings for
        // the candidate scale rather than the current one.
        BoundCalculator calculator = new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator);
        FontSettings settings = common.getFontSettingsFor(_scale, null);
        return calculator.calcBounds(boundCalculationMoleculeGraph, trans, settings);
    }

    public Rectangle2D getBounds() {
        Rectangle2D d;
        synchronized (common) {
            // Unlike getNotNullBounds, a new calculator is built on every call.
            initForBoundCalculation();
            BoundCalculator bc = new BoundCalculator(common, boundCalculationSettings, atomLabeller, extraLabelPositionCalculator);
            d = bc.calcBounds(boundCalculationMoleculeGraph, transformations, getFontSettings());
        }
        return d;
    }

    /**
     * Returns a Point separated from base Point corner
     *
     * @return
     */
    public Point2D getCorner() {
        return new Point2D.Double(corner.getX(), corner.getY());
    }

    public MolPainterCommon getMolPainterCommon() {
        return common;
    }

    private FontSettings getFontSettings() {
        return common.getFontSettingsFor(scale, null);
    }

    @Override
    public List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom a, String extraLabel, ColorCollection colors, Rectangle2D symGraphBounds, FontSettings fontSettings, double scale) {
        // Placement is delegated to the ExtraLabelCalculator given at construction.
        return extraLabelPositionCalculator.calculateExtraLabelsToPaint(a, extraLabel, colors, symGraphBounds, fontSettings, scale);
    }
}
