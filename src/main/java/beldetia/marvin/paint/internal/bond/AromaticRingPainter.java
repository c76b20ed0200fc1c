/*
 * Picks out, when the aromatic circle bit is set in the display options, each smallest ring whose
 * consecutive atoms are all joined by aromatic bonds, and keeps those rings and their bonds. Bond
 * painters ask isRingBond to draw such a bond as a single line, and paintRings draws one circle
 * per kept ring in the foreground colour. The rings are found once, at construction, so a painter
 * built before the molecule or the options change keeps the old rings.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.util.HashSet;
import java.util.Set;

/**
 * With the aromatic circle display option, draws the bonds of fully aromatic rings as single
 * lines and a circle inside each such ring.
 */
public class AromaticRingPainter {

    /** The display option bit that turns aromatic circles on. */
    public static final int DISPOPTS_AROMATIC_CIRCLES = 0x10;

    private final MoleculeGraph molgraph;
    private final MolPainterCommon common;
    private final double scale;
    private final GraphicalPointCalculator gpCalc;
    private final ColorCollection colors;
    /**
     * Bonds of the accepted rings; a bond shared by two aromatic rings is stored once.
     */
    private final Set<MolBond> ringBonds = new HashSet<>();
    private final java.util.List<int[]> rings = new java.util.ArrayList<>();

    public AromaticRingPainter(MoleculeGraph molgraph, MolPainterCommon common, double scale,
            GraphicalPointCalculator gpCalc, ColorCollection colors, FogCalculator fogCalculator) {
        this.molgraph = molgraph;
        this.common = common;
        this.scale = scale;
        this.gpCalc = gpCalc;
        this.colors = colors;
        // Without the option both collections stay empty, so isRingBond answers false and
        // paintRings draws nothing.
        if ((common.getDispopts() & DISPOPTS_AROMATIC_CIRCLES) != 0) {
            for (int[] ring : molgraph.getSSSR()) {
                Set<MolBond> bonds = new HashSet<>();
                for (int i = 0; i < ring.length; i++) {
                    // The modulo closes the ring: in a six-membered ring, i = 5 looks up the bond
                    // from the last atom back to the first.
                    MolBond b = molgraph.getAtom(ring[i]).getBondTo(molgraph.getAtom(ring[(i + 1) % ring.length]));
                    // One missing or non-aromatic bond rejects the whole ring; nulling the set
                    // keeps its bonds out of ringBonds.
                    if (b == null || b.getType() != MolBond.AROM) {
                        bonds = null;
                        break;
                    }
                    bonds.add(b);
                }
                if (bonds != null) {
                    ringBonds.addAll(bonds);
                    rings.add(ring);
                }
            }
        }
    }

    public boolean isRingBond(MolBond bond) {
        return ringBonds.contains(bond);
    }

    /** Draws the circles, their radius the given fraction of the ring's centre-to-atom distance times 3. */
    public void paintRings(Graphics2D g, double radiusFactor) {
        // Works on a copy of the graphics so the colour and stroke set here do not reach the
        // caller; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(colors.getForeground());
        g2.setStroke(new BasicStroke((float) common.getLineThicknessForScale(scale)));
        for (int[] ring : rings) {
            double cx = 0;
            double cy = 0;
            Point[] pts = new Point[ring.length];
            for (int i = 0; i < ring.length; i++) {
                MolAtom a = molgraph.getAtom(ring[i]);
                pts[i] = gpCalc.calcGP(a.getX(), a.getY(), a.getZ());
                cx += pts[i].x;
                cy += pts[i].y;
            }
            cx /= ring.length;
            cy /= ring.length;
            double r = Double.MAX_VALUE;
            for (Point p : pts) {
                r = Math.min(r, p.distance(cx, cy));
            }
            // The radius is the nearest atom's distance from the centroid times three times the
            // factor, capped at 0.7: with atoms 20 px out, a factor of 0.2 gives 20 × 0.6 = 12 px,
            // and 0.3 gives 20 × 0.7 = 14 px.
            r *= Math.min(0.7, radiusFactor * 3);
            g2.draw(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
        }
        g2.dispose();
    }
}
