/*
 * Grows one rectangle, starting from nothing, through the drawing's parts in a fixed order: atom
 * bounds, the bonds of the measured atoms, document points, the optional 3D, stereo label and
 * R-group extras, and last the margin. The settings are read on every call, the label calculator
 * is reset at its start, and the border-atom cache is refilled each call from the atoms it
 * measured.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Measures the screen bounds of a molecule's drawing: its atoms with their labels, its bonds and,
 * as the settings ask, the document's graphics, the absolute stereo label, the R-group logic and
 * room to turn a 3D molecule; grown by the margin. With cached atoms, later calls measure only
 * the atoms found at the four borders the first time.
 */
class BoundCalculator {
    private final MolPainterCommon common;
    private final BoundCalculationSettings settings;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelCalculator;
    private final BorderAtomCache borderAtoms = new BorderAtomCache();

    BoundCalculator(MolPainterCommon common, BoundCalculationSettings settings, AtomLabeller atomLabeller,
            ExtraLabelCalculator extraLabelCalculator) {
        this.common = common;
        this.settings = settings;
        this.atomLabeller = atomLabeller;
        this.extraLabelCalculator = extraLabelCalculator;
    }

    Rectangle2D calcBounds(MoleculeGraph mol, MolPainterTransformations t, FontSettings fontSettings) {
        // Stays null until some part has bounds; add treats null as nothing measured yet.
        Rectangle2D r = null;
        if (mol == null) {
            return new Rectangle2D.Double();
        }
        extraLabelCalculator.reset();
        boolean cached = settings.isCacheAtoms() && borderAtoms.isValid();
        List<MolAtom> atoms = cached ? borderAtoms.getAtoms() : Arrays.asList(mol.getAtomArray());
        // The atom list is chosen before the cache is reset, and every atom measured below is
        // registered again, so the cache is refilled from this call's atoms.
        borderAtoms.reset();
        // A bond reaches this set through both of its atoms; the set measures it once and keeps
        // the order it was met in.
        Set<MolBond> bonds = new LinkedHashSet<>();
        for (MolAtom a : atoms) {
            // The last argument asks for selection marks except in a tool bar drawing.
            Rectangle2D b = new AtomBoundCalculator(a, mol, t, fontSettings, common, atomLabeller,
                    extraLabelCalculator, !settings.isInToolbar()).getBounds();
            borderAtoms.registerAtom(new AtomToBoundPair(a, b));
            r = add(r, b);
            for (int i = 0; i < a.getBondCount(); i++) {
                bonds.add(a.getBond(i));
            }
        }
        if (!bonds.isEmpty()) {
            BondBoundCalculator bondBounds = new BondBoundCalculator(t, common);
            for (MolBond b : bonds) {
                r = add(r, bondBounds.getBounds(b));
            }
        }
        MDocument doc = mol.getDocument();
        if (settings.isCalcDoc() && doc != null) {
            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                for (int j = 0; j < o.getPointCount(); j++) {
                    DPoint3 p = o.getPoint(j).getLocation(t.getTransformMatrix());
                    // Each graphics point joins as a zero-size rectangle, so only its position
                    // counts.
                    r = add(r, new Rectangle2D.Double(p.x, p.y, 0, 0));
                }
            }
        }
        // Nothing measured, such as a molecule with no atoms and no document points: an empty
        // rectangle comes back, without the margin.
        if (r == null) {
            return new Rectangle2D.Double();
        }
        if (settings.isEnlargeFor3dRot() && mol.getDim() == 3) {
            r = add(r, rotationBounds(mol, t));
        }
        if (settings.isCalcAbs()) {
            Rectangle2D abs = fontSettings.getBounds("Abs", FontType.Normal);
            // The Abs label sits just right of the top right corner and above the top edge: for
            // bounds (10, 20, 100, 50) and a label 30 by 12, it adds (110, 8, 30, 12).
            r = add(r, new Rectangle2D.Double(r.getMaxX(), r.getMinY() - abs.getHeight(), abs.getWidth(), abs.getHeight()));
        }
        if (settings.isCalcRlogic() && mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            // The start is read once, so each R-group line goes one line height below the previous
            // one, under the bounds measured before the logic.
            double y = r.getMaxY();
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                Rectangle2D line = fontSettings.getBounds("R" + rg.getRgroupId(i) + " > 0", FontType.Normal);
                r = add(r, new Rectangle2D.Double(r.getMinX(), y, line.getWidth(), line.getHeight()));
                y += line.getHeight();
            }
        }
        double m = common.getMarginSize();
        // The margin grows every side: bounds (10, 20, 100, 50) with margin 5 become (5, 15, 110,
        // 60).
        return new Rectangle2D.Double(r.getX() - m, r.getY() - m, r.getWidth() + 2 * m, r.getHeight() + 2 * m);
    }

    /** The square on the screen that holds the molecule however it turns around its centre. */
    private static Rectangle2D rotationBounds(MoleculeGraph mol, MolPainterTransformations t) {
        MolAtom[] atoms = mol.getAtomArray();
        DPoint3 c = new DPoint3(0, 0, 0);
        for (MolAtom a : atoms) {
            c.x += a.getX() / atoms.length;
            c.y += a.getY() / atoms.length;
            c.z += a.getZ() / atoms.length;
        }
        double radius = 0;
        for (MolAtom a : atoms) {
            radius = Math.max(radius, a.getLocation().distance(c));
        }
        // The radius is measured in molecule units around the atoms' centroid and turned into
        // screen units by the transform scale.
        radius *= t.getTransformScale();
        Point2D s = t.transform(c);
        return new Rectangle2D.Double(s.getX() - radius, s.getY() - radius, 2 * radius, 2 * radius);
    }

    private static Rectangle2D add(Rectangle2D r, Rectangle2D b) {
        if (b == null) {
            return r;
        }
        if (r == null) {
            // The first rectangle is copied, so growing r later never changes a rectangle the
            // caller still holds, such as the atom bounds kept in the border cache.
            return new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
        }
        r.add(b);
        return r;
    }
}
