/*
 * Draws small numbered circles on bonds that touch an atom with atomic number 134, showing the
 * bond's position in that atom's bond list. decorateBond checks the configurer's visibility flags
 * and whether each end's R-group is found in the main molecule. For each qualifying end it calls
 * paintOrder on a copy of the graphics context, which it disposes afterwards. paintOrder computes
 * the number, places a filled and outlined circle near that atom's end of the bond, and colors it
 * using the R-group's highest attachment point order.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible to decorate bonds with bond orders.
 * <p>
 * Note: Only bonds with at least one {@link MolAtom} of atomic number 134
 * are decorated.
 *
 */
public class BondOrderDecorator extends AbstractBondDecorator {

    /**
     * Either end with atomic number 134 makes the bond eligible; decorateBond then applies its own
     * checks to each end.
     */
    @Override
    public boolean isApplicableTo(MolBond bond) {
        return bond.getAtom1().getAtno() == 134 || bond.getAtom2().getAtno() == 134;
    }

    @Override
    public void decorateBond(MolBond bond, BondConfigurer config,
            Graphics2D graphics) {
        if (!config.isLigandOrderVisible()) {
            return;
        }
        // Work on a copy so the color and font changes below do not leak into the caller's
        // context.
        Graphics2D newGraphics = ((Graphics2D)graphics.create());
        MoleculeGraph mol = bond.getParent().getDocument().getMainMoleculeGraph();

        // Nothing is painted unless the main graphic is an RgMolecule. Each end is painted if its
        // R-group is found (index 0 or above) or if undefined ligands are configured to show an
        // order.
        if (mol instanceof RgMolecule) {
            if (bond.getAtom1().getAtno() == 134 && (((RgMolecule)mol).
                    findRgroupIndex(bond.getAtom1().getRgroup()) >= 0
                    || config.isLigandOrderVisibleForUndefined())) {
                paintOrder(bond, config, newGraphics, bond.getAtom1());
            }
            if (bond.getAtom2().getAtno() == 134 && (((RgMolecule)mol).
                    findRgroupIndex(bond.getAtom2().getRgroup()) >= 0
                    || config.isLigandOrderVisibleForUndefined())) {
                paintOrder(bond, config, newGraphics, bond.getAtom2());
            }
        }
        newGraphics.dispose();

    }

    private void paintOrder(MolBond bond, BondConfigurer config,
            Graphics2D newGraphics, final MolAtom atom) {
        List<MolBond> atomBonds = Arrays.asList(atom.getBondArray());
        // An atom with a single bond gets no number, since there is nothing to order.
        if (atomBonds.size() > 1) {
            // For an atom whose bond array is [b0, b1, b2], painting b1 gives order 2.
            int order = atomBonds.indexOf(bond) + 1; //indices start from 0
            // This cast holds because decorateBond only calls this method when the main graphic is
            // an RgMolecule.
            RgMolecule rgMolecule = (RgMolecule)bond.getParent().getDocument().getMainMoleculeGraph();
            int rgOrder = rgMolecule.getMaxAttachmentPointOrder(atom.getRgroup());
            Rectangle2D orderBounds = config.getFontSettings().getBounds(String.valueOf(order), FontType.Small);
            double ascent = config.getFontSettings().getAscent(String.valueOf(order), FontType.Small);
            double descent = config.getFontSettings().getDescent(String.valueOf(order), FontType.Small);
            // The radius is half the digit ascent; the circle is centered on the origin before
            // being moved onto the bond.
            double r = ascent/2;
            Shape circle = new Ellipse2D.Double(-r, -r, 2*r, 2*r);
            Point2D points[] = config.getEndingPoints(bond);
            // The painted atom's ending point is passed first so the circle is placed relative to
            // that atom's end.
            if (((MolAtom)bond.getAtom1()).equals(atom)) {
                circle = getTransformedShapeToThirdWayOnLine(circle, points[0], points[1]);
            } else {
                circle = getTransformedShapeToThirdWayOnLine(circle, points[1], points[0]);
            }
            newGraphics.setColor(Color.WHITE);
            newGraphics.fill(circle);
            // Orders beyond the highest attachment point order are flagged: with rgOrder 2 and
            // three bonds, order 3 gets a pink outline and red text, while orders 1 and 2 get gray
            // and black.
            if (rgOrder < atom.getBondCount() && order > rgOrder) {
                newGraphics.setColor(Color.PINK);
            } else {
                newGraphics.setColor(Color.GRAY);
            }
            newGraphics.draw(circle);
            if (rgOrder < atom.getBondCount() && order > rgOrder) {
                newGraphics.setColor(Color.RED);
            } else {
                newGraphics.setColor(Color.BLACK);
            }
            newGraphics.setFont(config.getFontSettings().getSmallFont());
            double orderX = circle.getBounds2D().getCenterX();
            double orderY = circle.getBounds2D().getCenterY();
            // Shifting left by half the text width and putting the baseline at center plus (ascent
            // - descent)/2 centers the digit in the circle.
            orderX -= orderBounds.getWidth()/2.0;
            orderY += (ascent - descent)/2.0;
            newGraphics.drawString(String.valueOf(order), (float)orderX,
                    (float)orderY);
        }
    }

}
