/*
 * Paints a document with Java2D. Either fitToRectangle or the transformations set the scale and
 * shift. paint then builds a fresh context, labeller and calculations from the shared common
 * settings and paints layers in a fixed order on a copy of the graphics. The molecule layers are
 * bonds and aromatic rings, atoms, bond labels, shadows, S-group brackets and attachment points,
 * then R-group labels and brackets. Graphics objects come last, on top. getBounds supplies the
 * molecule-space extent used for fitting.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.bond.BondLabelPainter;
import beldetia.marvin.paint.internal.bond.BondPainter;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MReactionSign;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Paints a document: its molecule (bonds, atoms with their labels, charges, stereo and map
 * labels, S-group and R-group brackets and labels) and its graphics objects (arrows, text
 * boxes, brackets, lines, electrons, and the plus signs between a reaction's reactants and
 * between its products when the document holds none) through the painters of this package.
 */
public class MolPainter {

    /** Margin around a fitted drawing, in molecule length units. */
    private static final double FIT_MARGIN = 1.0;

    private final MolPainterCommon common = new MolPainterCommon();
    private final MolPainterTransformations transformations = new MolPainterTransformations();
    private final PaintSettings paintSettings = new PaintSettings();
    private final MObjectPainter mObjectPainter = new MObjectPainter();
    /**
     * Decides the light or dark colour set and the fog colour; it stays white until setBackground
     * is called.
     */
    private Color background = Color.white;

    public MolPainterCommon getCommon() {
        return common;
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    /** Pixels per molecule length unit. */
    public double getScale() {
        return paintSettings.getScale();
    }

    public FontSettings getFontSettings(java.awt.Graphics2D g) {
        return common.getFontSettingsFor(getScale(), g);
    }

    public GraphicalPointCalculator getGraphicalPointCalculator() {
        // A new calculator on each call, sharing this painter's transformations, so it follows
        // later view changes.
        return new GraphicalPointCalculator(common, transformations);
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    /**
     * Sets the scale and the shift so that the document fills the rectangle (at most at the
     * default scale) and stands in its centre.
     */
    public void fitToRectangle(MDocument doc, Rectangle2D r) {
        Rectangle2D b = getBounds(doc);
        double scale = MolPainterCommon.DEFAULT_PAINT_SCALE;
        if (b != null) {
            double w = b.getWidth() + 2 * FIT_MARGIN;
            double h = b.getHeight() + 2 * FIT_MARGIN;
            // Example: bounds 4 by 2 give w = 6 and h = 4. A 300 by 200 rectangle allows 50, which
            // is capped to 28. A 120 by 100 rectangle allows min(20, 25) = 20.
            scale = Math.min(scale, Math.min(r.getWidth() / w, r.getHeight() / h));
        } else {
            // With no atoms and no object points the default scale is kept and the origin is
            // centred.
            b = new Rectangle2D.Double();
        }
        paintSettings.setScale(scale);
        // The scale is read back so that the shift uses the value PaintSettings actually holds.
        scale = paintSettings.getScale();
        // The shift puts the centre of the bounds at the centre of the rectangle.
        transformations.setTransform(scale, r.getCenterX() - scale * b.getCenterX(),
                r.getCenterY() + scale * b.getCenterY());
    }

    /** Paints the document with the current transformation. */
    public void paint(Graphics2D graphics, MDocument doc) {
        // Works on a copy with antialiasing on and disposes it at the end, so the caller's
        // graphics keeps its hints and colour.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The colour set is reused while the background stays the same, the scale follows the
        // current transform, and cleared font settings are rebuilt for this graphics.
        ColorCollection colors = common.reuseColorCollection(background);
        paintSettings.setColors(colors);
        paintSettings.setScale(transformations.getTransformScale());
        paintSettings.setFontSettings(null);
        GlobalPainterContext context = GlobalPainterContext.builder().setCommon(common)
                .setTransformations(transformations).setPaintSettings(paintSettings).createGlobalPainterContext();
        context.setFogCalculator(new FogCalculator(background, common.getFogFactor(), 0, 0));
        context.getFontSettings(g);
        AtomLabeller labeller = new AtomLabeller(common);
        DefaultMoleculeStates states = new DefaultMoleculeStates(context, labeller);
        Calculations calculations = new Calculations(common, transformations, labeller, colors);

        MoleculeGraph main = doc.getMainMoleculeGraph();
        // Reaction and R-group components are flattened into one union graph, so all their bonds
        // and atoms are painted together; the main graph is still passed where its structure is
        // needed.
        MoleculeGraph union = main == null ? null : states.getUnionMolecule(main);
        if (union != null && !union.isEmpty()) {
            List<Object> objects = states.getPaintableObjects(doc, union, Collections.emptyList());
            g.setColor(colors.getForeground());
            // The amino acid and aromatic ring painters are prepared before paintBonds and
            // paintAromaticRings use them.
            BondPainter bondPainter = new BondPainter(context.getBondPainterContext());
            bondPainter.prepareAminoAcidBondPainter(doc, main);
            bondPainter.prepareAromaticRingPainter(union);
            bondPainter.paintBonds(g, objects, union);
            bondPainter.paintAromaticRings(g);
            // Painted after bonds and rings, so whatever the atoms draw lands on top of them.
            new AtomPainter(context, states, calculations, doc, new CoveringLabelHandler()).paintAtoms(g, objects, union, main);
            new BondLabelPainter(context.getBondPainterContext()).paintBondLabels(g, main);
            MoleculeShadowPainter shadowPainter = new MoleculeShadowPainter(context, states, calculations);
            shadowPainter.paintAttachmentShadow(g, union, doc);
            // Shadows cover the root and every R-group member molecule, not just the main graph.
            for (Molecule m : getMolecules(main)) {
                shadowPainter.paintSgroupShadow(g, m);
            }
            g.setColor(colors.getForeground());
            SgroupPainter sgroupPainter = new SgroupPainter(context, states, calculations);
            for (Molecule m : getMolecules(main)) {
                for (int i = 0; i < m.getSgroupCount(); i++) {
                    Sgroup sg = m.getSgroup(i);
                    // Brackets stored on each visible S-group are painted as ordinary graphics
                    // objects.
                    if (sg.isBracketVisible()) {
                        for (Object bracket : sg.getBrackets()) {
                            mObjectPainter.paint(g, doc, paintSettings, transformations, (MObject) bracket, false);
                        }
                    }
                }
            }
            if (main instanceof Molecule) {
                // paintBrackets gets only the main Molecule, whereas the stored brackets above
                // also came from R-group members.
                sgroupPainter.paintBrackets(g, (Molecule) main);
            }
            sgroupPainter.paintSGroupAttachmentPoints(g, union);
            if (main instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) main;
                // The R-group labels are shown once, then one bracket is painted for each R-group
                // around its member molecules.
                RgroupPainter.showRgroupLabels(g, context, rg);
                for (int i = 0; i < rg.getRgroupCount(); i++) {
                    new RgroupPainter(RgroupPainter.getRgroupMoleculeList(rg, i), g, transformations, common).paintBracket(doc);
                }
            }
        }
        // Graphics objects are painted even when the molecule is missing or empty, and after it so
        // they lie on top.
        List<MObject> objects = doc.getAllObjects();
        // Plus signs are added only for a reaction whose document holds no reaction sign of its
        // own.
        if (main instanceof RxnMolecule && objects.stream().noneMatch(o -> o instanceof MReactionSign)) {
            objects.addAll(createPlusSigns((RxnMolecule) main));
        }
        for (MObject o : objects) {
            if (mObjectPainter.accept(o)) {
                // Each object starts from the foreground colour, whatever the previous one left
                // set.
                g.setColor(colors.getForeground());
                mObjectPainter.paint(g, doc, paintSettings, transformations, o, false);
            }
        }
        g.dispose();
    }

    /** Plus signs halfway between neighbouring reactants and between neighbouring products. */
    private static List<MObject> createPlusSigns(RxnMolecule rxn) {
        List<MObject> signs = new ArrayList<>();
        for (DPoint3 p : MoleculePaintingUtil.calculateChargeSignPositions(rxn)) {
            signs.add(new MReactionSign(p));
        }
        return signs;
    }

    /** The bounds of the document's atoms and graphics objects in molecule coordinates, or null. */
    public Rectangle2D getBounds(MDocument doc) {
        Rectangle2D b = null;
        MoleculeGraph main = doc.getMainMoleculeGraph();
        if (main != null) {
            // The union graph makes every reaction or R-group component count, and every point of
            // every graphics object is added too.
            MoleculeGraph union = main instanceof Molecule ? ((Molecule) main).getGraphUnion() : main;
            for (MolAtom a : union.getAtomArray()) {
                b = add(b, a.getLocation());
            }
        }
        for (MObject o : doc.getAllObjects()) {
            for (int i = 0; i < o.getPointCount(); i++) {
                b = add(b, o.getPoint(i).getLocation());
            }
        }
        return b;
    }

    private static Rectangle2D add(Rectangle2D b, DPoint3 p) {
        // The first point starts a zero-size rectangle and later points grow it, so a document
        // with no atoms and no object points gives null.
        if (b == null) {
            return new Rectangle2D.Double(p.x, p.y, 0, 0);
        }
        b.add(p.x, p.y);
        return b;
    }

    /** The molecules that hold S-groups: the molecule, or an R-group molecule's root and members. */
    private static List<Molecule> getMolecules(MoleculeGraph main) {
        List<Molecule> list = new ArrayList<>();
        // An R-group molecule gives its root, then the members of each R-group in order; a plain
        // Molecule gives only itself, and any other graph gives nothing.
        if (main instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) main;
            list.add(rg.getRoot());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                list.addAll(RgroupPainter.getRgroupMoleculeList(rg, i));
            }
        } else if (main instanceof Molecule) {
            list.add((Molecule) main);
        }
        return list;
    }
}
