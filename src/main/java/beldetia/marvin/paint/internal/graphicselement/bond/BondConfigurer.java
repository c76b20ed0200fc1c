package beldetia.marvin.paint.internal.graphicselement.bond;

import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.DoubleBondEndPointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.EndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.SingleBondEndpointCalculator;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.TripleBondEndpointCalculator;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Point;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * The drawing parameters of one bond: screen points, line widths and spacing in pixels, and the
 * label patches of its atoms, which the bond lines stop at.
 */
public class BondConfigurer {

    /**
     * Flatness for path iteration: the segments that replace curved label outlines stray at most
     * 0.1 from them.
     */
    private static final double FLATNESS = 0.1;
    /**
     * One instance is shared by every configurer, so nothing may modify it.
     */
    private static final CTransform3D IDENTITY = new CTransform3D();

    private final double scale;
    private final MolPainterCommon common;
    private final GraphicalPointCalculator gpCalc;
    private final FontSettings fontSettings;
    private final ColorCollection colors;
    private final FogCalculator fogCalculator;
    private final AtomLabeller labeller;

    public BondConfigurer(double scale, MolPainterCommon common, GraphicalPointCalculator gpCalc,
            FontSettings fontSettings, ColorCollection colors, FogCalculator fogCalculator) {
        this.scale = scale;
        this.common = common;
        this.gpCalc = gpCalc;
        this.fontSettings = fontSettings;
        this.colors = colors;
        this.fogCalculator = fogCalculator;
        // Each configurer has its own labeller built on the same common.
        this.labeller = new AtomLabeller(common);
    }

    public Point2D getGraphicalLocation(MolAtom atom) {
        // calcGP returns integer pixels, so the location is rounded to whole pixels.
        Point p = gpCalc.calcGP(atom.getX(), atom.getY(), atom.getZ());
        return new Point2D.Double(p.x, p.y);
    }

    /** The two screen end points of the bond's main line, cut back at the atom labels. */
    public Point2D[] getEndingPoints(MolBond bond) {
        // Triple and double bonds have their own calculators; every other type uses the
        // single-bond one.
        EndpointCalculator calculator = bond.getType() == MolBond.TRIPLE ? new TripleBondEndpointCalculator()
                : bond.getType() == MolBond.DOUBLE ? new DoubleBondEndPointCalculator()
                : new SingleBondEndpointCalculator();
        return calculator.getEndPoints(bond, this);
    }

    public double getLineWidth(MolBond bond) {
        return bond.isBold() ? getBoldLineWidth() : common.getLineThicknessForScale(scale);
    }

    public double getBoldLineWidth() {
        // A bold line is at least twice the normal thickness. Example: bold width 0.1 at scale 20
        // gives 2, but a normal thickness of 1.5 raises it to 3.
        return Math.max(common.getBoldBondWidth() * scale, 2 * common.getLineThicknessForScale(scale));
    }

    /** Width of the wide end of a wedge. */
    public double getStereoLineWidth() {
        // Same value as getLineSpacing.
        return common.getBondSpacing() * scale;
    }

    /** Distance of the lines of a double bond. */
    public double getLineSpacing() {
        return common.getBondSpacing() * scale;
    }

    public double getDefaultFlattnesForPath() {
        return FLATNESS;
    }

    /** The screen area of the atom's label, or an empty area for an atom drawn without one. */
    public Area getPatchForAtomLabel(MolAtom atom) {
        // An empty area leaves the bond lines uncut at an atom drawn without a label.
        String label = labeller.getTheActuallyPaintedLabel(atom, IDENTITY);
        if (label.isEmpty()) {
            return new Area();
        }
        TeXGraphicsConfiguration c = new TeXGraphicsConfiguration(atom, label, fontSettings,
                labeller.calculateLabelPosition(atom, IDENTITY));
        // The patch sits at the atom's rounded screen location.
        return TeXGraphicsFactory.getTeXGraphics(c).getPatch(getGraphicalLocation(atom));
    }

    public boolean isLabel1Visible(MolBond bond) {
        return !labeller.getTheActuallyPaintedLabel(bond.getAtom1(), IDENTITY).isEmpty();
    }

    public boolean isLabel2Visible(MolBond bond) {
        return !labeller.getTheActuallyPaintedLabel(bond.getAtom2(), IDENTITY).isEmpty();
    }

    /** Whether the line ends keep a gap from the labels (lines have round caps). */
    public boolean isCapCalculationNeeded() {
        // Always true here.
        return true;
    }

    public RenderingStyle getRenderingStyle() {
        return common.getRenderingStyle();
    }

    public double getBallRadius() {
        return common.getBallRadius();
    }

    public double scaleToGraphicalLength(double length) {
        return length * scale;
    }

    public CoordinateBondStyle getCoordinateBondStyle() {
        // Coordinate bonds are always drawn as arrows here.
        return CoordinateBondStyle.ARROW;
    }

    public FontSettings getFontSettings() {
        return fontSettings;
    }

    /** Whether the order numbers of R-group ligand bonds are shown. */
    public boolean isLigandOrderVisible() {
        return common.isRgDefinitionVisible();
    }

    public boolean isLigandOrderVisibleForUndefined() {
        // Always false here.
        return false;
    }
}
