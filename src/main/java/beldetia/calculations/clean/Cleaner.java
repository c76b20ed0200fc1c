package beldetia.calculations.clean;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

/**
 * Cleans the coordinates of a structure. In 2D the structure is laid out in the plane (by CDK's structure diagram
 * generator), keeping its stereo with wedges; fixed atoms keep their places. In 3D the structure is built and
 * minimised by {@link Clean3D}.
 */
public final class Cleaner {

    private Cleaner() {
    }

    public static void clean(MoleculeGraph mol, int dim) {
        clean(mol, dim, null);
    }

    public static void clean(MoleculeGraph mol, int dim, String opts) {
        partialClean(mol, dim, null, opts);
    }

    /**
     * Cleans the structure, keeping the given atoms (indices) in place: the new drawing is turned and moved onto
     * them.
     */
    public static void partialClean(MoleculeGraph mol, int dim, int[] fixed, String opts) {
        if (dim == 3) {
            // The cast needs a Molecule. A non-zero result becomes an exception carrying its code.
            int ret = new Clean3D().optimization3D((Molecule) mol, opts, null);
            if (ret != 0) {
                throw new IllegalStateException("3D cleaning failed (" + ret + ")");
            }
            return;
        }
        if (dim != 2) {
            throw new IllegalArgumentException("Cleaning in " + dim + "D is not supported");
        }
        double[][] keep = null;
        // Old places are kept only if the structure had coordinates (dim not 0).
        if (fixed != null && fixed.length > 0 && mol.getDim() != 0) {
            keep = new double[fixed.length][];
            for (int k = 0; k < fixed.length; k++) {
                keep[k] = new double[] {mol.getAtom(fixed[k]).getX(), mol.getAtom(fixed[k]).getY()};
            }
        }
        IAtomContainer ac = CdkConverter.toCdk(mol);
        try {
            new StructureDiagramGenerator().generateCoordinates(ac);
        } catch (CDKException e) {
            throw new IllegalStateException("2D cleaning failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Coordinates are copied back by index and z is set to 0.
            mol.getAtom(i).setXYZ(ac.getAtom(i).getPoint2d().x, ac.getAtom(i).getPoint2d().y, 0);
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            IBond c = ac.getBond(i);
            IBond.Stereo s = c.getStereo();
            boolean inverted = s == IBond.Stereo.UP_INVERTED || s == IBond.Stereo.DOWN_INVERTED;
            // the narrow end of a wedge is the first atom of our bond
            if (s != null && s != IBond.Stereo.NONE
                    && mol.indexOf(b.getAtom1()) != ac.indexOf(inverted ? c.getEnd() : c.getBegin())) {
                b.swap();
            }
            // Null and unmapped CDK stereo values give 0, clearing a wedge set before.
            b.setStereo1(s == IBond.Stereo.UP || s == IBond.Stereo.UP_INVERTED ? StereoConstants.UP
                    : s == IBond.Stereo.DOWN || s == IBond.Stereo.DOWN_INVERTED ? StereoConstants.DOWN
                    : s == IBond.Stereo.UP_OR_DOWN ? StereoConstants.WAVY : 0);
        }
        if (keep != null) {
            fitOnto(mol, fixed, keep);
        }
        mol.setDim(2);
    }

    /** Turns and moves the drawing so that the fixed atoms lie best on their old places, then puts them there. */
    private static void fitOnto(MoleculeGraph mol, int[] fixed, double[][] keep) {
        // Centroids of the new and the old places of the fixed atoms.
        double cx = 0, cy = 0, kx = 0, ky = 0;
        for (int k = 0; k < fixed.length; k++) {
            cx += mol.getAtom(fixed[k]).getX() / fixed.length;
            cy += mol.getAtom(fixed[k]).getY() / fixed.length;
            kx += keep[k][0] / fixed.length;
            ky += keep[k][1] / fixed.length;
        }
        double sxx = 0, sxy = 0;
        for (int k = 0; k < fixed.length; k++) {
            double ax = mol.getAtom(fixed[k]).getX() - cx, ay = mol.getAtom(fixed[k]).getY() - cy;
            double bx = keep[k][0] - kx, by = keep[k][1] - ky;
            sxx += ax * bx + ay * by;
            sxy += ax * by - ay * bx;
        }
        // Best rotation in the least-squares sense. New (1,0),(-1,0) onto old (0,1),(0,-1) gives
        // sxx = 0 and sxy = 2, so the angle is 90°. A single fixed atom is only moved, not turned.
        double angle = fixed.length > 1 ? Math.atan2(sxy, sxx) : 0;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (MolAtom a : mol.getAtomArray()) {
            double x = a.getX() - cx, y = a.getY() - cy;
            a.setXYZ(kx + cos * x - sin * y, ky + sin * x + cos * y, 0);
        }
        for (int k = 0; k < fixed.length; k++) {
            // The fit is only a best match, so the fixed atoms are then placed exactly.
            mol.getAtom(fixed[k]).setXYZ(keep[k][0], keep[k][1], 0);
        }
    }
}
