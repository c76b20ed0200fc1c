package beldetia.calculations.clean;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Coordinate cleaning. Only the 3D start geometry that a force field refines is made here: 2D coordinates
 * are lifted out of the plane, and a molecule without them (dimension 0) is laid out bond by bond.
 */
public class Cleaner {

    private static final double BOND = 1.4;

    /**
     * Gives mol coordinates of the given dimension.
     *
     * @param opts options, e.g. "[mmff94]"; not used by this version
     * @throws UnsupportedOperationException for a dimension other than 3
     */
    public static void clean(Molecule mol, int dim, String opts) {
        if (dim != 3) {
            throw new UnsupportedOperationException("Only 3D cleaning is available");
        }
        if (mol.getDim() == 3) {
            return;
        }
        if (mol.getDim() == 2) {
            for (int i = 0; i < mol.getAtomCount(); i++) { // small out-of-plane offsets break the planarity
                mol.getAtom(i).setZ(0.2 * Math.sin(1.7 * i));
            }
        } else {
            layout(mol);
        }
        mol.setDim(3);
    }

    /** Places the atoms of each fragment along its bonds, in directions spread over a sphere. */
    private static void layout(Molecule mol) {
        int n = mol.getAtomCount();
        boolean[] done = new boolean[n];
        int dir = 0;
        double fragX = 0;
        for (int s = 0; s < n; s++) {
            if (done[s]) {
                continue;
            }
            mol.getAtom(s).setXYZ(fragX, 0, 0);
            done[s] = true;
            double maxX = fragX;
            Deque<Integer> queue = new ArrayDeque<>();
            queue.add(s);
            while (!queue.isEmpty()) {
                MolAtom a = mol.getAtom(queue.poll());
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolAtom b = a.getLigand(k);
                    int j = mol.indexOf(b);
                    if (done[j]) {
                        continue;
                    }
                    for (int t = 0; t < 16; t++) { // the first direction not crowding an atom already placed
                        double z = 1 - 2 * (dir + 0.5) / 16, r = Math.sqrt(1 - z * z), phi = 2.39996 * dir;
                        dir = (dir + 1) % 16;
                        b.setXYZ(a.getX() + BOND * r * Math.cos(phi), a.getY() + BOND * r * Math.sin(phi), a.getZ() + BOND * z);
                        if (nearest(mol, done, b) > 1.2) {
                            break;
                        }
                    }
                    maxX = Math.max(maxX, b.getX());
                    done[j] = true;
                    queue.add(j);
                }
            }
            fragX = maxX + 5;
        }
    }

    private static double nearest(Molecule mol, boolean[] done, MolAtom b) {
        double d = Double.POSITIVE_INFINITY;
        for (int i = 0; i < done.length; i++) {
            MolAtom c = mol.getAtom(i);
            if (done[i]) {
                d = Math.min(d, Math.sqrt(Math.pow(c.getX() - b.getX(), 2) + Math.pow(c.getY() - b.getY(), 2) + Math.pow(c.getZ() - b.getZ(), 2)));
            }
        }
        return d;
    }
}
