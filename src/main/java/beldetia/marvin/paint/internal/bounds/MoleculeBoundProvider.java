/*
 * Contract for measuring molecule bounds, holding view state (corner, scale, screen size and
 * centering) that drives the painting transform, and placing atom extra labels. Bound queries
 * either use settings chosen per call or a molecule registered with setBoundsFor, which getBounds
 * and getMaxScaleFor then measure.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public interface MoleculeBoundProvider {
    public Rectangle getBoundsFor(MDocument doc);
    public Rectangle2D getBoundsFor(MoleculeGraph mol);
    public Rectangle2D getBoundsWithoutRLogicFor(MoleculeGraph mol);
    public Rectangle2D getSimpleBoundsFor(MoleculeGraph mol, BoundCalculationSettings settings);
    public Rectangle2D getBounds();
    public Point2D getCorner();
    public double[] preCalcBounds(MoleculeGraph m, boolean issg);
    /**
     * Returns a scale at which the registered molecule fits inside the given dimension.
     */
    public double getMaxScaleFor(Dimension d);
    public void setBoundsFor(MoleculeGraph m, boolean inToolbar);
    public void setCorner(Point2D point);
    public void setCentralized(boolean centralized);
    public void setScale(double scale);
    public void setScreen(Dimension screen);
    public void updateBounds();
    public MolPainterCommon getMolPainterCommon();
    public List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom a, String extraLabels, ColorCollection colors, Rectangle2D symGraphBounds, FontSettings fontSettings, double scale);
}
