package beldetia.calculations.hydrogenize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Turns implicit hydrogens into explicit hydrogen atoms, placed beside their atoms, and explicit hydrogens back
 * into implicit ones.
 */
public final class Hydrogenize {

    /** Length of an X-H bond in a drawing or model. */
    private static final double H_BOND_LENGTH = 1.09;

    private Hydrogenize() {
    }

    public static void addHAtoms(MoleculeGraph mol) {
        convertImplicitHToExplicit(mol);
    }

    public static void convertImplicitHToExplicit(MoleculeGraph mol) {
        convertImplicitHToExplicit(mol, null);
    }

    /**
     * Adds the implicit hydrogens of the given atoms (all atoms if null or empty) as explicit atoms.
     */
    public static void convertImplicitHToExplicit(MoleculeGraph mol, MolAtom[] atoms) {
        // Null or empty means all atoms; the targets are taken once, before hydrogens are added.
        MolAtom[] targets = atoms == null || atoms.length == 0 ? mol.getAtomArray() : atoms;
        for (MolAtom a : targets) {
            int h = a.getImplicitHcount();
            for (int k = 0; k < h; k++) {
                // The direction is recomputed for each hydrogen, so the hydrogens added before
                // count as ligands and the next one goes elsewhere.
                double[] d = freeDirection(a, mol.getDim() == 3);
                MolAtom hy = new MolAtom(1, a.getX() + H_BOND_LENGTH * d[0], a.getY() + H_BOND_LENGTH * d[1],
                        a.getZ() + H_BOND_LENGTH * d[2]);
                mol.add(hy);
                mol.add(new MolBond(a, hy));
            }
            if (a.getImplicitHcount() != 0) {
                // a fixed count, as read from a bracket atom: its hydrogens are explicit now
                a.setImplicitHcount(0);
            }
        }
    }

    /**
     * Removes the plain explicit hydrogens (no isotope, charge, stereo or second bond) of the given atoms (all
     * atoms if null or empty); their atoms keep them as implicit hydrogens.
     */
    public static void convertExplicitHToImplicit(MoleculeGraph mol, MolAtom[] atoms, int flags, boolean keepStereo) {
        List<MolAtom> targets = atoms == null || atoms.length == 0 ? Arrays.asList(mol.getAtomArray())
                : Arrays.asList(atoms);
        for (MolAtom h : mol.getAtomArray()) {
            // Only plain hydrogens qualify: atom number 1, no mass number, no charge, exactly one
            // bond.
            if (h.getAtno() != 1 || h.getMassno() != 0 || h.getCharge() != 0 || h.getBondCount() != 1) {
                continue;
            }
            MolBond b = h.getBond(0);
            MolAtom heavy = b.getOtherAtom(h);
            // H2, hydrogens of non-target atoms, non-single bonds and, with keepStereo, wedged
            // bonds from the heavy atom are kept.
            if (heavy.getAtno() == 1 || !targets.contains(heavy) || b.getType() != MolBond.SINGLE
                    || keepStereo && b.getStereo1(heavy) != 0) {
                continue;
            }
            int implicit = heavy.getImplicitHcount();
            mol.removeAtom(h);
            // removeAtom may already raise the count; it is set only if not, so each hydrogen is
            // counted once.
            if (heavy.getImplicitHcount() != implicit + 1) {
                heavy.setImplicitHcount(implicit + 1);
            }
        }
    }

    /** Unit vector pointing away from the atom's bonds, into the widest free angle of the plane (or space). */
    private static double[] freeDirection(MolAtom a, boolean space) {
        List<double[]> v = new ArrayList<>();
        for (MolAtom l : a.getLigands()) {
            double dx = l.getX() - a.getX(), dy = l.getY() - a.getY(), dz = space ? l.getZ() - a.getZ() : 0;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len > 0) {
                v.add(new double[] {dx / len, dy / len, dz / len});
            }
        }
        // An atom with no ligand at a distance gets its hydrogen along +x.
        if (v.isEmpty()) {
            return new double[] {1, 0, 0};
        }
        if (v.size() == 1) {
            // With one ligand, the hydrogen goes 120° from it, in the xy plane even in space.
            double ang = Math.atan2(v.get(0)[1], v.get(0)[0]) + 2 * Math.PI / 3;
            return new double[] {Math.cos(ang), Math.sin(ang), 0};
        }
        if (!space) {
            // In 2D the hydrogen bisects the widest gap between bonds, with the wrap-around gap
            // closed by 2π. Bonds at 0° and 90° give gaps of 90° and 270°, so the hydrogen goes at
            // 225°.
            double[] angles = v.stream().mapToDouble(d -> Math.atan2(d[1], d[0])).sorted().toArray();
            double best = 0, at = 0;
            for (int i = 0; i < angles.length; i++) {
                double next = i + 1 < angles.length ? angles[i + 1] : angles[0] + 2 * Math.PI;
                if (next - angles[i] > best) {
                    best = next - angles[i];
                    at = angles[i] + best / 2;
                }
            }
            return new double[] {Math.cos(at), Math.sin(at), 0};
        }
        // In space the hydrogen points opposite the sum of the unit bond vectors.
        double[] s = new double[3];
        for (double[] d : v) {
            for (int k = 0; k < 3; k++) {
                s[k] -= d[k];
            }
        }
        double len = Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
        if (len < 1e-3) {
            // planar neighbours: go out of their plane
            double[] n = {v.get(0)[1] * v.get(1)[2] - v.get(0)[2] * v.get(1)[1],
                    v.get(0)[2] * v.get(1)[0] - v.get(0)[0] * v.get(1)[2], v.get(0)[0] * v.get(1)[1] - v.get(0)[1] * v.get(1)[0]};
            double nl = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            // If the first two bonds are collinear the normal vanishes, and the hydrogen goes
            // along +z.
            return nl < 1e-6 ? new double[] {0, 0, 1} : new double[] {n[0] / nl, n[1] / nl, n[2] / nl};
        }
        return new double[] {s[0] / len, s[1] / len, s[2] / len};
    }
}
