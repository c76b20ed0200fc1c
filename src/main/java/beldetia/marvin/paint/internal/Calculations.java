package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.bounds.ExtraLabelData;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The geometric calculations of the painters of one drawing: screen and molecule points,
 * label areas and positions, atom balls.
 */
class Calculations {

    /** Half size of the area that stands for an atom drawn without a label. */
    private static final double EMPTY_LABEL_HALF_SIZE = 1;

    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;
    private final AtomLabeller labeller;
    private final ColorCollection colors;

    Calculations(MolPainterCommon common, MolPainterTransformations transformations, AtomLabeller labeller,
            ColorCollection colors) {
        this.common = common;
        this.transformations = transformations;
        this.labeller = labeller;
        this.colors = colors;
    }

    /** The molecule point of a screen point. */
    DPoint3 calcMolP(double x, double y) {
        // The screen point is taken at z 0.
        return transformations.invTransform(new DPoint3(x, y, 0));
    }

    /** The screen pixel of a molecule point. */
    Point getGraphicalIntCoordinates(double x, double y, double z) {
        DPoint3 p = new DPoint3(x, y, z);
        transformations.transform(p);
        // Rounded to the nearest pixel: 2.5 gives 3, -2.5 gives -2.
        return new Point((int) Math.round(p.x), (int) Math.round(p.y));
    }

    /** The area of an atom drawn without a label: a small square on its screen point. */
    Area createAtomLabelArea(DPoint3 screenPoint) {
        double h = EMPTY_LABEL_HALF_SIZE;
        // With a half size of 1 this is a 2 by 2 square centred on the point.
        return new Area(new Rectangle2D.Double(screenPoint.x - h, screenPoint.y - h, 2 * h, 2 * h));
    }

    LabelPosition calculateLabelPosition(MolAtom atom) {
        return labeller.calculateLabelPosition(atom, transformations.getViewTransform());
    }

    /** The extra label above the right end of the atom's label. */
    List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String extraLabel, ColorCollection colors,
            Rectangle2D labelBounds, FontSettings fontSettings, double scale) {
        List<ExtraLabelData> list = new ArrayList<>();
        // The list holds at most one entry and is empty when there is no extra label.
        if (extraLabel != null && !extraLabel.isEmpty()) {
            TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(atom, extraLabel, fontSettings, LabelPosition.CENTER);
            Rectangle2D b = TeXGraphicsFactory.getTeXGraphics(conf).getBounds2D(new Point2D.Double());
            // Label bounds with right edge 10 and top 5 and an extra label 4 wide and 2 high put
            // its point at (12, 4), half its size beyond the label's upper right corner.
            list.add(new ExtraLabelData(conf, colors.getExtraLabelColor(),
                    new Point2D.Double(labelBounds.getMaxX() + b.getWidth() / 2, labelBounds.getMinY() - b.getHeight() / 2)));
        }
        return list;
    }

    /**
     * Places the lone pairs around a labelled atom. The lone pairs are graphics objects of the
     * document with their own positions, so nothing is moved here.
     */
    void calculateLonePairs(Graphics2D g, MoleculeGraph mol, MolAtom atom, Area labelPatch, Area chargeSign) {
    }

    /** The ball radius of an atom in pixels. */
    double getBallRadiusOfAtom(MolAtom atom) {
        // The radius grows with the element's covalent radius, the ball radius setting and the
        // zoom.
        return MolAtom.covalentRadiusOf(atom.getAtno(), 1) * common.getBallRadius() * transformations.getTransformScale();
    }

    /** A shaded ball in the atom's colour, for the ball-and-stick and space-filling styles. */
    Image getBallImage(MolAtom atom, MoleculeGraph mol, double scale) {
        // At least 2 pixels across: a radius of 3.2 gives ceil(6.4) = 7.
        int d = Math.max(2, (int) Math.ceil(2 * getBallRadiusOfAtom(atom)));
        BufferedImage img = new BufferedImage(d, d, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // Carbon takes the foreground colour; other elements the colour of their atomic number.
        Color c = atom.getAtno() == 6 ? colors.getForeground() : ColorCollection.getColor(atom.getAtno(), !colors.isLight());
        // The white highlight sits at 35% of the diameter from the top left, so the ball looks lit
        // from the upper left.
        g.setPaint(new RadialGradientPaint(d * 0.35f, d * 0.35f, d * 0.7f, new float[] {0f, 1f},
                new Color[] {Color.white, c}));
        g.fillOval(0, 0, d, d);
        g.dispose();
        return img;
    }

    /** The screen area of an atom's label, or the small area of an atom drawn without one. */
    Area createAtomLabelArea(MolAtom atom, MDocument doc) {
        DPoint3 p = atom.getLocation();
        transformations.transform(p);
        String label = labeller.getTheActuallyPaintedLabel(atom, transformations.getViewTransform());
        if (label.isEmpty()) {
            return createAtomLabelArea(p);
        }
        TeXGraphicsConfiguration c = new TeXGraphicsConfiguration(atom, label, getFontSettings(),
                calculateLabelPosition(atom));
        return TeXGraphicsFactory.getTeXGraphics(c).getPatch(p.toPoint2D());
    }

    /** The screen bounds of an S-group's atoms with their labels, or null for an empty S-group. */
    Rectangle2D preCalcBoundsOfSgroupFromChildren(Graphics2D g, Sgroup sg) {
        Rectangle2D bounds = null;
        // Bounds stay null when the S-group has no atoms.
        for (int i = 0; i < sg.getAtomCount(); i++) {
            Rectangle2D b = createAtomLabelArea(sg.getAtom(i), null).getBounds2D();
            if (bounds == null) {
                bounds = b;
            } else {
                bounds.add(b);
            }
        }
        return bounds;
    }

    /**
     * The superscript of an S-group's brackets, as an outline whose top left is the origin: the
     * connectivity of a repeating unit when it is not head-to-tail, else nothing.
     */
    Area getSuperScript(Sgroup sg, boolean circledCharge, Graphics2D g) {
        // Only repeating units with SCN_HH or SCN_EU connectivity get a superscript; all others
        // get an empty area.
        String text = sg.getType() != Sgroup.ST_SRU ? "" : sg.getConnectivity() == Sgroup.SCN_HH ? "hh"
                : sg.getConnectivity() == Sgroup.SCN_EU ? "eu" : "";
        if (text.isEmpty()) {
            return new Area();
        }
        TextLayout layout = new TextLayout(text, getFontSettings().getSmallFont(), g.getFontRenderContext());
        Rectangle2D b = layout.getBounds();
        // Moving by minus the bounds' corner puts the outline's top left at the origin, so the
        // caller can place it.
        return new Area(layout.getOutline(AffineTransform.getTranslateInstance(-b.getX(), -b.getY())));
    }

    /** The subscript of an S-group's brackets (a repeat count, "n", a superatom's name). */
    String getSgSubscriptForBracket(Sgroup sg) {
        return GeomUtil.removeCaret(sg.getSubscript());
    }

    /** The screen positions of a bracket's subscript (its lower right end) and superscript (its upper right end). */
    DPoint3[] calcScriptPositions(Graphics2D g, MBracket bracket, Sgroup sg) {
        DPoint3 low = null;
        DPoint3 high = null;
        for (int i = 0; i < bracket.getPointCount(); i++) {
            DPoint3 p = bracket.getPoint(i).getLocation();
            transformations.transform(p);
            // Screen y grows downwards, so the largest x + y is the lower right end and the
            // largest x - y the upper right one. Points (0,0), (10,0) and (10,20) give low (10,20)
            // and high (10,0).
            if (low == null || p.x + p.y > low.x + low.y) {
                low = p;
            }
            if (high == null || p.x - p.y > high.x - high.y) {
                high = p;
            }
        }
        // Null when the bracket has no points.
        return low == null ? null : new DPoint3[] {low, high};
    }

    private FontSettings getFontSettings() {
        // The font settings follow the current zoom.
        return common.getFontSettingsFor(transformations.getTransformScale(), null);
    }
}
