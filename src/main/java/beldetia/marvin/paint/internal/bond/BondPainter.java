/*
 * Paints the bonds of a molecule graph onto a Graphics2D, using settings taken from a shared
 * BondPainterContext. Callers must prepare the amino-acid helper and the aromatic ring painter
 * first, because paintBonds, paintAromaticRings and paintAminoAcidBonds use them directly.
 * paintBonds walks a mixed object list. For each bond it may hand a bond between two Sgroup atoms
 * to the helper, may clip out gaps where later bonds in the list cross it, then paints the
 * representation chosen by the factory selector plus any decorators, and restores the clip. The
 * static crossing test finds where the segments of two bonds intersect.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.fontsettings.VectorGraphicsUtil;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.decorator.BondDecorator;
import beldetia.marvin.paint.internal.graphicselement.bond.decorator.BondDecoratorFactory;
import beldetia.marvin.paint.internal.graphicselement.bond.factory.BondRepresentationFactorySelector;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondHelper;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.List;

public class BondPainter {

    private final BondPainterContext context;
    /**
     * Null until prepareAromaticRingPainter runs. paintAromaticRings and createBondRepresentation
     * call it without a check, so that preparation must come before any painting.
     */
    private AromaticRingPainter aromaticRingPainter = null;
    /**
     * Set by prepareAminoAcidBondPainter. paintBond offers it bonds that join two Sgroup atoms,
     * and paintAminoAcidBonds draws it.
     */
    private SgroupBondHelper aminoAcidBonds;

    public BondPainter(BondPainterContext context) {
        this.context = context;
    }

    /**
     * Builds the helper from graph when graph is a Molecule, and otherwise from the document's
     * main molecule graph. When graph is not a Molecule and doc is null, the field keeps its
     * previous value.
     */
    public void prepareAminoAcidBondPainter(MDocument doc, MoleculeGraph graph) {
        if (graph instanceof Molecule) {
            // The transform matrix is read at this point, and paintAminoAcidBonds passes the
            // then-current matrix again at paint time.
            aminoAcidBonds = new SgroupBondHelper((Molecule) graph, context.getCommon(),
                    context.getTransformations().getTransformMatrix(), context.getColors());
        } else {
            if (doc != null) {
                aminoAcidBonds = new SgroupBondHelper((Molecule) doc.getMainMoleculeGraph(), context.getCommon(),
                        context.getTransformations().getTransformMatrix(), context.getColors());
            }
        }
    }

    public void prepareAromaticRingPainter(MoleculeGraph molgraph) {
        this.aromaticRingPainter = new AromaticRingPainter(molgraph,
                context.getCommon(),
                context.getScale(),
                context.getGpCalc(),
                context.getColors(),
                context.getFogCalculator());
    }

    public void paintAromaticRings(Graphics2D g) {
        // Passes the context scale relative to the default paint scale, divided by 3. At the
        // default scale the argument is 1/3.
        aromaticRingPainter.paintRings(g, context.getScale() / MolPainterCommon.DEFAULT_PAINT_SCALE / 3);
    }

    public void paintAminoAcidBonds(Graphics2D g, Color highlightColor) {
        aminoAcidBonds.paint(g, context.getTransformations().getTransformMatrix(), highlightColor);
    }

    /**
     * Only MolBond entries are painted. The list index is passed on so that each bond can examine
     * the objects after it for crossings.
     */
    public void paintBonds(Graphics2D graphics, List<Object> objects, MoleculeGraph graphUnion) {
        for (int index = 0; index < objects.size(); index++) {
            Object object = objects.get(index);
            if (object instanceof MolBond) {
                paintBond(graphics, objects, index, graphUnion);
            }
        }
    }

    private void paintBond(Graphics2D g, List<Object> objs, int i, MoleculeGraph mol) {
        MolBond bond = (MolBond) (objs.get(i));
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();

        if (atom1 instanceof SgroupAtom && atom2 instanceof SgroupAtom) {
            // A bond joining two Sgroup atoms that is not bold and has no bits of mask 0x3f0 set
            // is offered to the helper. If the helper accepts it, nothing more is drawn for the
            // bond here.
            if (!bond.isBold() && (bond.getFlags() & 0x3f0) <= 0) {
                if (aminoAcidBonds.registerSgroupBond((SgroupAtom) atom1, (SgroupAtom) atom2, bond)) {
                    return;
                }
            }
        }

        DPoint3 p1 = new DPoint3(atom1.getLocation());
        DPoint3 p2 = new DPoint3(atom2.getLocation());
        calcGP(p1);
        calcGP(p2);

        Shape savedClip = null;
        // Crossing gaps are cut only for rendering styles below STICKS, for graphs with fewer than
        // 300 bonds, and when at least one end is not an Sgroup atom. In every other case
        // savedClip stays null.
        if (RenderingStyle.get(context.getCommon().getDispopts()).lt(RenderingStyle.STICKS) && mol.getBondCount() < 300 && (!(atom1 instanceof SgroupAtom) || !(atom2 instanceof SgroupAtom)))
            savedClip = coverCrossingBonds(g, mol, objs, bond, i, atom1, atom2, mol.indexOf(atom1), mol.indexOf(atom2));
        // The configurer is rebuilt for each bond because its font settings come from the current
        // Graphics2D.
        BondConfigurer configuration = new BondConfigurer(
                context.getScale(),
                context.getCommon(),
                context.getGpCalc(),
                context.getFontSettings(g),
                context.getColors(),
                context.getFogCalculator()
        );
        BondRepresentation bondRepresentation = createBondRepresentation(bond, configuration);

        if (bondRepresentation != null) {
            bondRepresentation.paint(g);
            // Decorators are drawn after the base representation, using the same configuration.
            paintBondDecorators(g, bond, configuration);
            // The clip installed by coverCrossingBonds is restored only after this bond is drawn,
            // so the gaps apply to this bond alone.
            if (savedClip != null) {
                // For PDF graphics the transform is reset to identity, the same way
                // coverCrossingBonds reset it before installing its clip.
                if (VectorGraphicsUtil.isPDFGraphics(g)) {
                    g.setTransform(new AffineTransform());
                }
                g.setClip(savedClip);
            }
        } else {
            // A missing representation is reported on standard error and then thrown as a
            // RuntimeException. Atom positions are printed 1-based, so an atom missing from mol
            // (indexOf returns -1) shows as 0.
            System.err.println("Still using old bond painting "
                    + "between atoms " + atom1 + " (" + (1 + mol.indexOf(atom1)) + ") and "
                    + atom2 + " (" + (1 + mol.indexOf(atom2)) + ") "
                    + bond.toString());
            throw new RuntimeException("Bond missing graphical representation "
                    + "between " + atom1 + " (" + (1 + mol.indexOf(atom1)) + ") and "
                    + atom2 + " (" + (1 + mol.indexOf(atom2)) + ") "
                    + bond.toString());
        }

    }

    private void calcGP(DPoint3 p) {
        context.getTransformations().transform(p);
    }

    /*
     * Clips out the areas of later bonds crossing this bond and returns the previous clip.
     */
    private Shape coverCrossingBonds(Graphics2D g,
                                     MoleculeGraph umol,
                                     List<Object> objs,
                                     MolBond b,
                                     int i,
                                     MolAtom a1,
                                     MolAtom a2,
                                     int index1,
                                     int index2) {
        MolBond bb;
        DPoint3 p;
        Area clip = null;
        Shape savedClip = null;
        // w starts at four line thicknesses and is reset by the type of each crossing bond: 7
        // thicknesses for triple, 4 for double and 2 for single. Any other type keeps the width
        // last set.
        double thickness = context.getLineThickness();
        double w = 4 * thickness;
        // Only bonds after index i are checked, so when two bonds cross, the gap is cut from the
        // one earlier in the list.
        for (int j = i + 1; j < objs.size(); j++) {
            if (objs.get(j) instanceof MolBond) {
                bb = (MolBond) objs.get(j);

                // Bonds whose parent differs from this bond's parent never cut into it.
                if (bb.getParent() != b.getParent()) {
                    continue;
                }

                // No screen coordinate array is passed, so the test runs on the atoms' own
                // locations.
                p = crossing(umol, bb, a1, a2, index1, index2, null);
                if (p != null) {
                    if (bb.getType() == MolBond.TRIPLE) {
                        w = thickness * 7;
                    } else if (bb.getType() == MolBond.DOUBLE) {
                        w = thickness * 4;
                    } else if (bb.getType() == MolBond.SINGLE) {
                        w = thickness * 2;
                    }

                    // The crossing bond's end points are transformed to screen space and widened
                    // by w into a six-point outline: a quadratic curve through control point 1 to
                    // point 2, an edge to point 3, a second curve through 4 to 5, then closed.
                    // Every coordinate is rounded to a whole pixel.
                    DPoint3[] polylinePoints = DrawingUtil.getBondBounds(w,
                            context.getTransformations().transform(bb.getAtom1().getLocation()),
                            context.getTransformations().transform(bb.getAtom2().getLocation()));
                    GeneralPath polyline = new GeneralPath(GeneralPath.WIND_EVEN_ODD, polylinePoints.length);
                    polyline.moveTo(Math.round(polylinePoints[0].x), Math.round(polylinePoints[0].y));
                    polyline.quadTo(Math.round(polylinePoints[1].x), Math.round(polylinePoints[1].y), Math.round(polylinePoints[2].x), Math.round(polylinePoints[2].y));
                    polyline.lineTo(Math.round(polylinePoints[3].x), Math.round(polylinePoints[3].y));
                    polyline.quadTo(Math.round(polylinePoints[4].x), Math.round(polylinePoints[4].y), Math.round(polylinePoints[5].x), Math.round(polylinePoints[5].y));
                    polyline.closePath();

                    Area area = new Area(polyline);
                    // The previous clip is saved once, at the first crossing. The new clip starts
                    // as a copy of it, or as an empty Area when there was no clip.
                    if (clip == null) {
                        savedClip = g.getClip();
                        if (g.getClip() != null) {
                            clip = new Area(g.getClip());
                        } else {
                            clip = new Area();
                        }
                    }

                    // Each crossing bond's outline is removed from the clip, which leaves a gap in
                    // this bond where the other bond passes.
                    clip.subtract(area);
                }
            }
        }


        // When nothing crosses, the clip is left untouched and null is returned.
        if (clip != null) {
            // setClip reads its shape in user space under the current transform. The outlines are
            // already in screen coordinates, so for PDF graphics the transform is reset to
            // identity first.
            if (VectorGraphicsUtil.isPDFGraphics(g)) {
                g.setTransform(new AffineTransform());
            }
            g.setClip(clip);
        }
        return savedClip;
    }


    /**
     * Returns the graphical representation of the bond.
     * If there isn't any representing shape for the bond, it's value is null.
     *
     * @param bond          the bond
     * @param configuration configuration for the drawer
     * @return bond shape
     */
    private BondRepresentation createBondRepresentation(MolBond bond, BondConfigurer configuration) {

        // Bonds that the aromatic ring painter reports as ring bonds get the aromatic-ring shape,
        // and all other bonds get the standard shape. This requires prepareAromaticRingPainter to
        // have run.
        if (aromaticRingPainter.isRingBond(bond)) {
            return BondRepresentationFactorySelector.createBondShapeForAromaticRingBond(bond, configuration);
        }
        return BondRepresentationFactorySelector.createBondShape(bond, configuration);
    }

    private void paintBondDecorators(Graphics2D g, MolBond bond, BondConfigurer configuration) {
        // Every decorator the factory returns for the bond is applied, in the order returned.
        for (BondDecorator decorator : BondDecoratorFactory.getDecoratorsFor(bond)) {
            decorator.decorateBond(bond, configuration, g);
        }
    }

    /**
     * Public entry point: looks up the indices of b's atoms in umol, then tests bb against b using
     * the atoms' locations.
     */
    public static DPoint3 crossing(MoleculeGraph umol,
                                   MolBond b,
                                   MolBond bb) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int i1 = umol.indexOf(a1);
        int i2 = umol.indexOf(a2);
        return crossing(umol, bb, a1, a2, i1, i2, null);
    }

    private static DPoint3 crossing(MoleculeGraph umol,
                                    MolBond bb,
                                    MolAtom a1,
                                    MolAtom a2,
                                    int i1,
                                    int i2,
                                    DPoint3[] scrcoords) {
        MolAtom aa1 = bb.getAtom1();
        MolAtom aa2 = bb.getAtom2();
        // Two bonds that share an atom are never reported as crossing.
        if (a1 == aa1 || a1 == aa2
                || a2 == aa1 || a2 == aa2) {
            return null;
        }

        // line 2
        int ii1 = umol.indexOf(aa1);
        int ii2 = umol.indexOf(aa2);
        // An atom missing from umol makes indexOf return -1, and then no crossing is reported.
        if (i1 < 0 || i2 < 0 || ii1 < 0 || ii2 < 0) { // bonds have got hidden atoms
            return null;
        }

        DPoint3 p1;
        DPoint3 p2;
        DPoint3 q1;
        DPoint3 q2;

        // When screen coordinates are given, the atom indices pick each atom's point from the
        // array. Both callers shown pass null and use the atom locations instead.
        if (scrcoords != null) {
            p1 = scrcoords[i1];
            p2 = scrcoords[i2];
            q1 = scrcoords[ii1];
            q2 = scrcoords[ii2];
        } else {
            p1 = a1.getLocation();
            p2 = a2.getLocation();
            q1 = aa1.getLocation();
            q2 = aa2.getLocation();
        }

        // line 1: p1 -> p2
        // line 2: q1 -> q2

        if (q2.x - q1.x == 0) {
            DPoint3 t1 = p1;
            DPoint3 t2 = p2;
            p1 = q1;
            p2 = q2;
            q1 = t1;
            q2 = t2;
        }

        double f = (p1.y - q1.y) * (q2.x - q1.x) - (p1.x - q1.x) * (q2.y - q1.y);
        double g = (p2.x - p1.x) * (q2.y - q1.y) - (p2.y - p1.y) * (q2.x - q1.x);

        if (g != 0) {
            double t = f / g;
            double d = q2.x - q1.x;
            // Requiring t strictly between 0 and 1 keeps the point inside bond 1, excluding its
            // end points.
            if (t > 0 && t < 1 && d != 0) {
                // tt is the crossing's x offset from q1. After both signs are flipped when d < 0,
                // tt must lie strictly between 0 and d, which means inside bond 2 by x. Example:
                // p1 (0,0), p2 (2,2), q1 (0,2), q2 (2,0) give f = -4, g = -8, t = 0.5, d = 2 and
                // tt = 1, so the crossing is (1,1).
                double tt = p1.x - q1.x + t * (p2.x - p1.x);
                if (d < 0) {
                    tt = -tt;
                    d = -d;
                }
                if (tt > 0 && tt < d) {
                    // ok, lines are crossing
                    return new DPoint3(p1.x + t * (p2.x - p1.x),
                            p1.y + t * (p2.y - p1.y),
                            p1.z + t * (p2.z - p1.z));
                }
            }
        }
        return null;
    }
}
