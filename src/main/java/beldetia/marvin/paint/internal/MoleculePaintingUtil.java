package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Geometry of the bonds around an atom, for placing its label, and of the plus signs of a reaction.
 */
public final class MoleculePaintingUtil {

    private MoleculePaintingUtil() {
    }

    /**
     * Fills {@code w} with the horizontal balance of the atom's bonds, as seen through the view
     * transform: {@code w[0]} is -1 when all bonds go right (the label may grow to the right),
     * 1 when all go left, 0 when balanced or without bonds; {@code w[1]} the same upwards.
     *
     * @param label the label to place; an empty one gets no shift
     */
    public static void bondweights(MolAtom atom, double[] w, String label, CTransform3D viewTransform) {
        w[0] = 0;
        w[1] = 0;
        if (label == null || label.isEmpty()) {
            return;
        }
        DPoint3 p = atom.getLocation();
        viewTransform.transform(p);
        double left = 0;
        double right = 0;
        double up = 0;
        double down = 0;
        for (MolAtom l : atom.getLigands()) {
            DPoint3 q = l.getLocation();
            viewTransform.transform(q);
            double dx = q.x - p.x;
            double dy = q.y - p.y;
            double r = Math.hypot(dx, dy);
            if (r > 0) {
                if (dx > 0) { right += dx / r; } else { left -= dx / r; }
                if (dy > 0) { up += dy / r; } else { down -= dy / r; }
            }
        }
        double h = left + right;
        double v = up + down;
        w[0] = h > 0 ? (left - right) / h : 0;
        w[1] = v > 0 ? (down - up) / v : 0;
    }

    /**
     * The positions of the plus signs of a reaction: halfway between neighbouring reactants and
     * between neighbouring products, left to right.
     */
    public static List<DPoint3> calculateChargeSignPositions(RxnMolecule rxn) {
        List<DPoint3> positions = new ArrayList<>();
        for (Molecule[] side : new Molecule[][] {rxn.getReactants(), rxn.getProducts()}) {
            List<Rectangle2D> boxes = new ArrayList<>();
            for (Molecule m : side) {
                Rectangle2D b = null;
                for (MolAtom a : m.getAtomArray()) {
                    if (b == null) {
                        b = new Rectangle2D.Double(a.getX(), a.getY(), 0, 0);
                    } else {
                        b.add(a.getX(), a.getY());
                    }
                }
                if (b != null) {
                    boxes.add(b);
                }
            }
            boxes.sort(Comparator.comparingDouble(Rectangle2D::getCenterX));
            for (int i = 1; i < boxes.size(); i++) {
                Rectangle2D l = boxes.get(i - 1);
                Rectangle2D r = boxes.get(i);
                positions.add(new DPoint3((l.getMaxX() + r.getMinX()) / 2, (l.getCenterY() + r.getCenterY()) / 2, 0));
            }
        }
        return positions;
    }
}
