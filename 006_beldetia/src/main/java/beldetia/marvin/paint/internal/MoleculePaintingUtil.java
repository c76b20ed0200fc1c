package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

/**
 * Geometry of the bonds around an atom, for placing its label.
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

    /** Where plus signs go: halfway between neighbouring reactants and between neighbouring products (by x). */
    public static java.util.List<DPoint3> calculateChargeSignPositions(beldetia.struc.RxnMolecule rxn) {
        java.util.List<DPoint3> r = new java.util.ArrayList<>();
        if (rxn == null) {
            return r;
        }
        for (beldetia.struc.Molecule[] side : new beldetia.struc.Molecule[][] {rxn.getReactants(), rxn.getProducts()}) {
            java.util.List<java.awt.geom.Rectangle2D> boxes = new java.util.ArrayList<>();
            for (beldetia.struc.Molecule m : side) {
                java.awt.geom.Rectangle2D b = null;
                for (MolAtom a : m.getAtomArray()) {
                    if (b == null) {
                        b = new java.awt.geom.Rectangle2D.Double(a.getX(), a.getY(), 0, 0);
                    } else {
                        b.add(a.getX(), a.getY());
                    }
                }
                if (b != null) {
                    boxes.add(b);
                }
            }
            boxes.sort(java.util.Comparator.comparingDouble(java.awt.geom.Rectangle2D::getCenterX));
            for (int i = 1; i < boxes.size(); i++) {
                java.awt.geom.Rectangle2D a = boxes.get(i - 1), b = boxes.get(i);
                r.add(new DPoint3((a.getMaxX() + b.getMinX()) / 2, (a.getCenterY() + b.getCenterY()) / 2, 0));
            }
        }
        return r;
    }
}
