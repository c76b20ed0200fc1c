package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * MoleculeShadowPainter creates shadow for bonds/atom using the GlobalPainterContext, MoleculeStates and Calculations
 */
class MoleculeShadowPainter {

    private final GlobalPainterContext painterContext;
    private final MoleculeStates moleculeStates;
    private final Calculations calculations;

    /**
     * Creates a new instance of MoleculeShadowPainter
     *
     * @param painterContext represents the global painter context used to paint the molecule.
     * @param moleculeStates represents the molecule state used to paint molecule shadow.
     * @param calculations   represents a class which contains the important calculations.
     */
    MoleculeShadowPainter(GlobalPainterContext painterContext, MoleculeStates moleculeStates, Calculations calculations) {
        this.painterContext = painterContext;
        this.moleculeStates = moleculeStates;
        this.calculations = calculations;
    }

    /**
     * @param g     the graphics context to be used for painting.
     * @param bond  the bond object what is shining (connection of two atoms).
     * @param color the color to be used for painting the bond.
     */
    void paintBondShadow(Graphics2D g, MolBond bond, Color color) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(color);
        double sr = this.painterContext.getFontSettings(g).getFont().getSize2D();
        int w = (int) (2 * sr + 0.5);

        DPoint3 p1 = bond.getAtom1().getLocation();
        painterContext.getTransformations().transform(p1);
        DPoint3 p2 = bond.getAtom2().getLocation();
        painterContext.getTransformations().transform(p2);

        // paint atom-atom glow 
        g2.drawOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.fillOval((int) (p1.x - sr), (int) (p1.y - sr), w, w);
        g2.drawOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);
        g2.fillOval((int) (p2.x - sr), (int) (p2.y - sr), w, w);

        // paint bond glow
        double xd, yd;
        if (p2.x != p1.x) {
            double m = (p2.y - p1.y) / (p2.x - p1.x);
            double phi = Math.atan(m);
            xd = sr * Math.sin(phi);
            yd = sr * Math.cos(phi);
        } else {
            xd = sr;
            yd = 0;
        }
        xd += 0.25;
        yd += 0.25;
        int[] x = new int[4], y = new int[4];
        x[0] = (int) (p1.x + xd);
        y[0] = (int) (p1.y - yd);
        x[1] = (int) (p1.x - xd);
        y[1] = (int) (p1.y + yd);
        x[2] = (int) (p2.x - xd);
        y[2] = (int) (p2.y + yd);
        x[3] = (int) (p2.x + xd);
        y[3] = (int) (p2.y - yd);
        g2.drawPolygon(x, y, x.length);
        g2.fillPolygon(x, y, x.length);

        g2.dispose();
    }

    /**
     * Paints the shadow of the visible multicenter sgroups having non-coordinate bonds.
     *
     * @param g  the graphics context to be used for painting.
     * @param mm the molecule object which sgroups will be painted.
     */
    void paintSgroupShadow(Graphics2D g, Molecule mm) {
        if (this.moleculeStates.hasSgroups(mm)) {
            int nsg = mm.getSgroupCount();
            if (nsg > 0) {
                for (int i = 0; i < nsg; ++i) {
                    Sgroup sg = mm.getSgroup(i);
                    if (sg instanceof MulticenterSgroup) {
                        MulticenterSgroup msg = (MulticenterSgroup) sg;
                        if (msg.hasNonCoordinateBond() && msg.isVisible()) {
                            this.paintShadow(g, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * it needs speciality and will need the hold mol object and will repaint only the special stuffs that we added to molecule (attach points, marvin rgroup).
     *
     * @param g        the graphics context to be used for painting.
     * @param molecule MoleculeGraph corresponding to the particular rectangular region.
     * @param doc      the document including the rectangular region.
     */
    void paintAttachmentShadow(Graphics2D g, MoleculeGraph molecule, MDocument doc) {
        boolean isRgMolecule = molecule instanceof RgMolecule;
        boolean isRealRgMol = isRgMolecule && ((RgMolecule) molecule).getRgroupCount() > 0;
        if (this.painterContext.getCommon().isRgDefinitionVisible() || !isRealRgMol) {
            for (MolAtom atom : molecule.getAtomArray()) {
                if (atom.getAtno() == 138 && atom.getRgroupAttachmentPointOrder() == -1) {// An attachment point in the hand
                    paintAttachmentPointInHand(g, atom);
                } else if (atom.getAtno() == 138 && atom.getRgroupAttachmentPointOrder() > 0 && atom.getBondCount() > 0) {//An attachment point on the canvas
                    paintAttachmentPointOnCanvas(g, doc, atom);
                }
            }
        }
    }

    /**
     * @param g    the graphics context to be used for painting.
     * @param doc  the document including the rectangular region.
     * @param atom the atom what is shining.
     */
    private void paintAttachmentPointOnCanvas(Graphics2D g, MDocument doc, MolAtom atom) {
        MolBond bond = atom.getBond(0);
        DPoint3 endPoint1 = atom.getLocation();
        DPoint3 endPoint2 = bond.getOtherAtom(atom).getLocation();
        double distance = endPoint2.distance(atom.getLocation());
        DPoint3 p1 = GeomUtil.calcDividingPoint(atom.getLocation(), endPoint2, 0.65 / distance);

        float[] coords1 = GeomUtil.getNextDirection(endPoint1, p1, 1, 1, Math.PI / 2);
        float[] coords2 = GeomUtil.getNextDirection(endPoint1, p1, 1, -1, Math.PI / 2);
        float[] coords3 = GeomUtil.getNextDirection(endPoint1, p1, 1, -1, Math.PI / 4.2);
        Point e1 = this.calculations.getGraphicalIntCoordinates(coords1[0], coords1[1], 0);
        Point e2 = this.calculations.getGraphicalIntCoordinates(coords2[0], coords2[1], 0);
        g.setColor(this.moleculeStates.getColor(atom, doc));
        LinePainter lpainter = createDefaultLinePainter();
        lpainter.paintWavyLine(g, e1, e2);

        if (atom.getRgroupAttachmentPointOrder() > 1) {
            final DPoint3 e3 = new DPoint3(coords3[0], coords3[1], 0.0F);
            this.painterContext.getTransformations().transform(e3);
            paintOrderSymbol(g, atom.getRgroupAttachmentPointOrder(), Color.BLACK, e3);
        }
    }

    /**
     * @param g    the graphics context to be used for painting.
     * @param atom the atom what is shining.
     */
    private void paintAttachmentPointInHand(Graphics2D g, MolAtom atom) {
        final DPoint3 location = atom.getLocation();
        double diff = 1.0 * Math.cos(Math.PI / 4);
        final DPoint3 endPoint1 = new DPoint3(location.x + diff, location.y + diff, location.z);
        final DPoint3 endPoint2 = new DPoint3(location.x - diff, location.y - diff, location.z);
        this.painterContext.getTransformations().transform(endPoint1);
        this.painterContext.getTransformations().transform(endPoint2);

        // Paint an attachment point in the hand
        g.setColor(Color.BLACK);
        LinePainter lpainter = createDefaultLinePainter();
        lpainter.paintWavyLine(g,
                new Point((int) endPoint1.x, (int) endPoint1.y),
                new Point((int) endPoint2.x, (int) endPoint2.y));
    }

    /**
     * creates a default LinePainter bases on painterContext
     *
     * @return painter
     */
    private LinePainter createDefaultLinePainter() {
        return new LinePainter(this.painterContext.getCommon().getLineThicknessForScale
                (this.painterContext.getPaintSettings().getScale()));
    }

    /**
     * @param g         the graphics context to be used for painting.
     * @param order     Label containing the order of atom.
     * @param atomColor the current color of the atom.
     * @param point     the DPoint3 where the order symbol is to be painted.
     */
    private void paintOrderSymbol(Graphics2D g, int order, Color atomColor, DPoint3 point) {
        Color fillColor = new Color(199, 227, 255);
        Color borderColor = Color.LIGHT_GRAY;
        paintAtomShadow(g, point, fillColor, borderColor, 1.4);
        g.setFont(this.painterContext.getFontSettings(g).getSmallFont());
        Color oldColor = g.getColor();
        g.setColor(atomColor);
        Rectangle2D orderBounds = this.painterContext.getFontSettings(g).getBounds(String.valueOf(order), FontType.Small);
        float orderAscent = this.painterContext.getFontSettings(g).getAscent(String.valueOf(order), FontType.Small);
        float orderDescent = this.painterContext.getFontSettings(g).getDescent(String.valueOf(order), FontType.Small);
        TextPainter textPainter = new TextPainter(this.painterContext);
        textPainter.drawString(g, String.valueOf(order), (int) Math.ceil(point.x - orderBounds.getWidth() / 2), (int) Math.floor((point.y + orderAscent / 2) - orderDescent / 2));
        g.setColor(oldColor);
    }

    /**
     * @param g     the graphics context to be used for painting.
     * @param atom  the atom what is shining.
     * @param color the color of the atom.
     */
    void paintAtomShadow(Graphics2D g, MolAtom atom, Color color) {
        DPoint3 location = atom.getLocation();
        this.painterContext.getTransformations().transform(location);
        paintAtomShadow(g, location, color, color, 1.0);
    }

    /**
     * @param g           the graphics context to be used for painting.
     * @param point       the dPoint3 where the atom is.
     * @param fillColor   the color used to fill the atom
     * @param borderColor the color of the border (circle) of the atom.
     * @param scale       the atom is painted with font-size-based diameter divided by 2 then divided by this value
     */
    void paintAtomShadow(Graphics2D g, DPoint3 point, Color fillColor, Color borderColor, double scale) {
        Graphics2D g2 = (Graphics2D) g.create();
        int sr = (int) Math.round(this.painterContext.getFontSettings(g).getFont().getSize2D() / scale / 2);
        if (null != fillColor) {
            g2.setColor(fillColor);
            g2.fillOval((int) (point.x - sr), (int) (point.y - sr), 2 * sr, 2 * sr);
        }
        if (null != borderColor) {
            g2.setColor(borderColor);
            g2.drawOval((int) (point.x - sr), (int) (point.y - sr), 2 * sr, 2 * sr);
        }
        g2.dispose();
    }

    /**
     * @param g  the graphics context to be used for painting.
     * @param sg the sgroup being painted.
     */
    private void paintShadow(Graphics2D g, MulticenterSgroup sg) {

        Color oldColor = g.getColor();
        Color shadowColor = getShadowColor();
        g.setColor(shadowColor);
        double sr = this.painterContext.getFontSettings(g).getFont().getSize2D();
        int w = (int) (2 * sr + 0.5);

        Area shadow = new Area();
        for (int i = 0; i < sg.getAtomCount(); ++i) {
            final MolAtom atom = sg.getAtom(i);
            DPoint3 p1 = atom.getLocation();
            painterContext.getTransformations().transform(p1);

            shadow.add(new Area(new Ellipse2D.Double(p1.x - sr, p1.y - sr, w, w)));
            // paint all bonds belonging to the sgroup
            for (int j = 0; j < atom.getBondCount(); ++j) {
                final MolAtom otherAtom = atom.getBond(j).getOtherAtom(atom);
                if (sg.indexOf(otherAtom) >= 0) {

                    DPoint3 p2 = otherAtom.getLocation();
                    painterContext.getTransformations().transform(p2);

                    double xd, yd;
                    if (p2.x != p1.x) {
                        double m = (p2.y - p1.y) / (p2.x - p1.x);
                        double phi = Math.atan(m);
                        xd = sr * Math.sin(phi);
                        yd = sr * Math.cos(phi);
                    } else {
                        xd = sr;
                        yd = 0;
                    }
                    xd += 0.25;
                    yd += 0.25;

                    final Path2D path = new Path2D.Double();
                    path.moveTo(p1.x + xd, p1.y - yd);
                    path.lineTo(p1.x - xd, p1.y + yd);
                    path.lineTo(p2.x - xd, p2.y + yd);
                    path.lineTo(p2.x + xd, p2.y - yd);
                    shadow.add(new Area(path));
                }
            }
        }
        g.fill(shadow);
        g.setColor(oldColor);
    }

    /**
     * @return the shadowColor based on sketch background color
     */
    private Color getShadowColor() {
        ColorCollection colorCollection = painterContext.getPaintSettings().getColors();
        if (colorCollection.isLight()) {
            return ColorCollection.LIGHTBG_SHADOW_GRAY;
        } else {
            return ColorCollection.DARKBG_SHADOW_GRAY;
        }
    }
}
