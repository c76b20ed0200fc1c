package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

/**
 * In amino acid (sequence) mode, takes over the plain bonds between superatoms and draws them
 * as one backbone line, optionally highlighted.
 */
public class SgroupBondHelper {

    private final MolPainterCommon common;
    private final ColorCollection colors;
    private final List<MolBond> bonds = new ArrayList<>();

    public SgroupBondHelper(Molecule molecule, MolPainterCommon common, CTransform3D transform, ColorCollection colors) {
        this.common = common;
        this.colors = colors;
    }

    /** Takes the bond between two superatoms in amino acid mode; returns whether it was taken. */
    public boolean registerSgroupBond(SgroupAtom a1, SgroupAtom a2, MolBond bond) {
        // Returning false leaves the bond with the caller.
        if (!common.isAminoAcidModeOn()) {
            return false;
        }
        // Nothing checks for duplicates, so a bond registered twice is drawn twice.
        bonds.add(bond);
        return true;
    }

    /** Draws the registered bonds, under a wide highlight when a colour is given. */
    public void paint(Graphics2D g, CTransform3D transform, Color highlightColor) {
        // The scale is negative for a mirrored transform, so only its magnitude sizes the strokes.
        double scale = Math.abs(transform.getScale());
        // Colour and stroke are set on a copy, so the caller's context keeps its own. The copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        for (MolBond b : bonds) {
            DPoint3 p = b.getAtom1().getLocation();
            DPoint3 q = b.getAtom2().getLocation();
            transform.transform(p);
            transform.transform(q);
            Line2D line = new Line2D.Double(p.x, p.y, q.x, q.y);
            // The wide round highlight (0.3 × scale) is drawn first, so the foreground line stays
            // on top of it.
            if (highlightColor != null) {
                g2.setColor(highlightColor);
                g2.setStroke(new BasicStroke((float) (0.3 * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.draw(line);
            }
            g2.setColor(colors.getForeground());
            g2.setStroke(new BasicStroke((float) common.getLineThicknessForScale(scale)));
            g2.draw(line);
        }
        g2.dispose();
    }
}
