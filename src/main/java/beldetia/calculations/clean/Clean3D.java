package beldetia.calculations.clean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.BondPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * 3D clean: gives a structure 3D coordinates, with its hydrogens as explicit atoms, and minimises its energy with
 * the MMFF94 force field. The start geometry comes from CDK's 3D model builder (templates for rings), or, where that
 * fails, from a layout along the bonds; stereo centres that the start geometry inverts are put back.
 */
public class Clean3D {

    static { // CDK's ring templates carry mass numbers it warns about on loading; keep them quiet
        // putIfAbsent keeps a logging level that is already set.
        System.getProperties().putIfAbsent("cdk.logging.level", "fatal");
    }

    /**
     * Cleans the structure in place.
     *
     * @param opts the option string (see {@link CleanArgs#getDefaultHelpMessage()}), may be null
     * @param canceller stops the minimisation when it says so, may be null
     * @return 0 on success, 1 if the force field has no parameters for the structure, 2 if the minimisation
     *         failed, 3 if it was cancelled
     */
    public int optimization3D(Molecule mol, String opts, SimpleCanceller canceller) {
        CleanSettings settings = new CleanSettings(opts);
        // A negative level leaves the shared static verbose level unchanged.
        if (settings.getVerboseLevel() >= 0) {
            CleanArgs.verboseLevel = settings.getVerboseLevel();
        }
        // An empty structure returns 0 before any hydrogens are added or the force field runs.
        if (mol.isEmpty()) {
            return 0;
        }
        // Parities are read before hydrogens and coordinates change. keepStereo compares atom i
        // against parity[i], so the new hydrogens must not shift the indices of the old atoms.
        int[] parity = new int[mol.getAtomCount()];
        for (int i = 0; i < parity.length; i++) {
            parity[i] = mol.getLocalParity(i);
        }
        // the cis/trans double bonds given, their reference ligands fixed before the hydrogens come
        List<MolBond> ez = new ArrayList<>();
        List<BondPropertyType.DoubleBondStereo> ezGiven = new ArrayList<>();
        for (MolBond b : mol.getBondArray()) {
            BondPropertyType.DoubleBondStereo s = mol.getEZStereo(b);
            if (s == BondPropertyType.DoubleBondStereo.CIS || s == BondPropertyType.DoubleBondStereo.TRANS) {
                // The current reference atoms are fixed, so E/Z is judged later against the same
                // ligands and not against the added hydrogens.
                b.setCTAtoms(b.getCTAtom1(), b.getCTAtom4());
                ez.add(b);
                ezGiven.add(s);
            }
        }
        Hydrogenize.addHAtoms(mol);
        // A structure that is already 3D keeps its coordinates, with no stereo check, and is only
        // minimised.
        if (mol.getDim() != 3) {
            startGeometry(mol);
            keepStereo(mol, parity);
            for (int i = 0; i < ez.size(); i++) {
                // A double bond whose start geometry gives the wrong E/Z has one end turned over.
                // turnOver leaves it unchanged when the bond is in a ring.
                if (mol.getEZStereo(ez.get(i)) != ezGiven.get(i)) {
                    turnOver(ez.get(i));
                }
            }
        }
        // MMFF94 types the Kekule structure; the aromatic bonds given are put back afterwards
        List<MolBond> aromatic = new ArrayList<>();
        for (MolBond b : mol.getBondArray()) {
            if (b.getType() == MolBond.AROM) {
                aromatic.add(b);
            }
        }
        // The same bond objects are set back to aromatic afterwards, so dearomatize must change
        // their types in place.
        mol.dearomatize();
        MMFF94 ff = new MMFF94();
        ff.setCanceller(canceller);
        boolean init = ff.init(mol);
        for (MolBond b : aromatic) {
            // The aromatic types are restored before the init check, so a return of 1 also leaves
            // them aromatic.
            b.setType(MolBond.AROM);
        }
        if (!init) {
            return 1;
        }
        try {
            boolean converged = ff.optimize();
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("MMFF94 minimisation " + (converged ? "converged" : "stopped") + ", energy "
                        + ff.getEnergy() + " kcal/mol");
            }
        } catch (Exception e) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("MMFF94 minimisation failed: " + e);
            }
            return 2;
        }
        // A cancelled run returns before getMoleculeWithLastUsedCoordinates is called.
        if (ff.isCancelled()) {
            return 3;
        }
        ff.getMoleculeWithLastUsedCoordinates();
        // A non-finite energy or coordinate counts as a failed minimisation.
        if (!Double.isFinite(ff.getEnergy())) {
            return 2;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // If any one coordinate is NaN or infinite, the sum is not finite either.
            if (!Double.isFinite(a.getX() + a.getY() + a.getZ())) {
                return 2;
            }
        }
        return 0;
    }

    private static void startGeometry(Molecule mol) {
        try {
            IAtomContainer ac = CdkConverter.toCdk(mol);
            // CDK's 3D builder needs bond orders, and toCdk leaves aromatic bonds unset.
            Kekulization.kekulize(ac);
            ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance()).generate3DCoordinates(ac, false);
            // Coordinates are copied back by index, since the atom order is the same on both
            // sides.
            for (int i = 0; i < mol.getAtomCount(); i++) {
                mol.getAtom(i).setXYZ(ac.getAtom(i).getPoint3d().x, ac.getAtom(i).getPoint3d().y,
                        ac.getAtom(i).getPoint3d().z);
            }
            for (int i = 0; i < mol.getAtomCount(); i++) { // a small molecule may get its atoms on one point
                for (int j = 0; j < i; j++) {
                    // Atoms closer than 0.5 count as coincident. The exception sends the structure
                    // to the bond layout.
                    if (mol.getAtom(i).getLocation().distance(mol.getAtom(j).getLocation()) < 0.5) {
                        throw new IllegalStateException("atoms " + j + " and " + i + " on one point");
                    }
                }
            }
        } catch (Exception e) { // no template or atom type for the structure, or more fragments
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("CDK 3D build failed (" + e + "), laying out along the bonds");
            }
            layout3D(mol);
        }
        // off a symmetric start (eclipsed bonds), where the minimisation would stay on the saddle point
        Random r = new Random(mol.getAtomCount());
        for (MolAtom a : mol.getAtomArray()) {
            a.setXYZ(a.getX() + 0.02 * r.nextGaussian(), a.getY() + 0.02 * r.nextGaussian(),
                    a.getZ() + 0.02 * r.nextGaussian());
        }
        mol.setDim(3);
    }

    /**
     * Puts back the stereo centres given before that the start geometry inverted: the whole structure is mirrored
     * if it inverted each of them, else two chain branches of each inverted centre change places.
     */
    private static void keepStereo(Molecule mol, int[] parity) {
        // Only atoms with a defined odd or even parity are counted.
        int right = 0, wrong = 0;
        for (int i = 0; i < parity.length; i++) {
            if (parity[i] == StereoConstants.PARITY_ODD || parity[i] == StereoConstants.PARITY_EVEN) {
                if (mol.getLocalParity(i) == parity[i]) {
                    right++;
                } else {
                    wrong++;
                }
            }
        }
        // When every centre is inverted, z is mirrored. Mirroring inverts every centre at once and
        // leaves cis/trans unchanged.
        if (wrong > 0 && right == 0) {
            for (MolAtom a : mol.getAtomArray()) {
                a.setZ(-a.getZ());
            }
            return;
        }
        // Otherwise each inverted centre is fixed on its own by swapping branches.
        for (int i = 0; i < parity.length && wrong > 0; i++) {
            if ((parity[i] == StereoConstants.PARITY_ODD || parity[i] == StereoConstants.PARITY_EVEN)
                    && mol.getLocalParity(i) != parity[i]) {
                swapBranches(mol, i);
            }
        }
    }

    /**
     * Turns the two smallest branches of the centre that are not in a ring into each other's places; a centre with
     * one such branch goes with it to the other side of the plane of its three ring ligands.
     */
    private static void swapBranches(Molecule mol, int c) {
        MolAtom centre = mol.getAtom(c);
        List<List<MolAtom>> branches = new ArrayList<>();
        for (int k = 0; k < centre.getBondCount(); k++) {
            // branch gives null for a ligand that leads back to the centre (a ring), so only
            // acyclic branches are collected.
            List<MolAtom> b = branch(centre, centre.getLigand(k));
            if (b != null) {
                branches.add(b);
            }
        }
        // After removeAll, the three remaining ligands are the ring ligands. Reflecting the branch
        // and the centre through their plane inverts the centre.
        if (branches.size() == 1 && centre.getBondCount() == 4) { // mirror it through the plane of the ring ligands
            List<MolAtom> ring = new ArrayList<>(List.of(centre.getLigands()));
            ring.removeAll(branches.get(0));
            double[] u = sub(ring.get(1), ring.get(0)), v = sub(ring.get(2), ring.get(0));
            double[] n = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
            double nn = n[0] * n[0] + n[1] * n[1] + n[2] * n[2];
            branches.get(0).add(centre);
            for (MolAtom a : branches.get(0)) {
                double[] p = sub(a, ring.get(0));
                // Reflection: p - 2(p·n)/|n|² n. For n = (0,0,2) and p = (0,0,1), f = 2·2/4 = 1
                // and p becomes (0,0,-1).
                double f = 2 * (p[0] * n[0] + p[1] * n[1] + p[2] * n[2]) / nn;
                a.setXYZ(a.getX() - f * n[0], a.getY() - f * n[1], a.getZ() - f * n[2]);
            }
        }
        if (branches.size() < 2) {
            return;
        }
        // The two smallest branches are swapped, so the fewest atoms move.
        branches.sort(Comparator.comparingInt(List::size));
        double[] u = sub(branches.get(0).get(0), centre), v = sub(branches.get(1).get(0), centre);
        double[] axis = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
        double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        // atan2(|u×v|, u·v) is the angle between the two bonds, in [0, π]. Turning one branch by
        // +angle about u×v and the other by -angle swaps their directions and inverts the centre.
        double angle = Math.atan2(len, u[0] * v[0] + u[1] * v[1] + u[2] * v[2]);
        for (int k = 0; k < 3; k++) {
            axis[k] /= len;
        }
        rotate(branches.get(0), centre, axis, angle);
        rotate(branches.get(1), centre, axis, -angle);
    }

    /** Turns one end of the double bond with its branch by 180 degrees about the bond (not for a ring bond). */
    private static void turnOver(MolBond b) {
        // This is the atom2 side, reached without atom1; it is null for a ring bond. Turning it
        // 180° about the bond swaps its substituents and flips cis/trans.
        List<MolAtom> side = branch(b.getAtom1(), b.getAtom2());
        if (side == null) {
            return;
        }
        double[] axis = sub(b.getAtom2(), b.getAtom1());
        double len = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        for (int k = 0; k < 3; k++) {
            axis[k] /= len;
        }
        // The axis runs through atom2, so atom2 itself stays in place.
        rotate(side, b.getAtom2(), axis, Math.PI);
    }

    /** The atoms reached from the ligand without the centre, the ligand first; null if the centre is reached. */
    private static List<MolAtom> branch(MolAtom centre, MolAtom ligand) {
        List<MolAtom> seen = new ArrayList<>(List.of(ligand));
        for (int i = 0; i < seen.size(); i++) {
            MolAtom a = seen.get(i);
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom b = a.getLigand(k);
                // The ligand's own bond back to the centre is not a ring closure.
                if (b == centre && a != ligand) {
                    return null;
                }
                if (b != centre && !seen.contains(b)) {
                    seen.add(b);
                }
            }
        }
        return seen;
    }

    private static double[] sub(MolAtom a, MolAtom b) {
        return new double[] {a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ()};
    }

    /** Rotates the atoms about the axis (a unit vector) through the centre (Rodrigues' formula). */
    private static void rotate(List<MolAtom> atoms, MolAtom centre, double[] n, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (MolAtom a : atoms) {
            double[] p = sub(a, centre);
            // Rodrigues: p cos + (n×p) sin + n(n·p)(1 - cos). This holds only for a unit axis n.
            double dot = (n[0] * p[0] + n[1] * p[1] + n[2] * p[2]) * (1 - cos);
            double[] x = {n[1] * p[2] - n[2] * p[1], n[2] * p[0] - n[0] * p[2], n[0] * p[1] - n[1] * p[0]};
            a.setXYZ(centre.getX() + p[0] * cos + x[0] * sin + n[0] * dot,
                    centre.getY() + p[1] * cos + x[1] * sin + n[1] * dot,
                    centre.getZ() + p[2] * cos + x[2] * sin + n[2] * dot);
        }
    }

    /**
     * Bond length used by the fallback layout.
     */
    private static final double BOND_3D = 1.4;

    /** Places the atoms of each fragment along its bonds, in directions spread over a sphere. */
    private static void layout3D(Molecule mol) {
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
                        // Sixteen directions on a spiral over the sphere, spaced by the golden
                        // angle (about 2.4 rad). dir = 0 gives z = 1 - 1/16 = 0.9375. dir carries
                        // over between atoms and fragments.
                        double z = 1 - 2 * (dir + 0.5) / 16, r = Math.sqrt(1 - z * z), phi = 2.39996 * dir;
                        dir = (dir + 1) % 16;
                        b.setXYZ(a.getX() + BOND_3D * r * Math.cos(phi), a.getY() + BOND_3D * r * Math.sin(phi),
                                a.getZ() + BOND_3D * z);
                        // If none of the 16 directions is more than 1.2 from every placed atom,
                        // the last direction tried is kept.
                        if (nearest(mol, done, b) > 1.2) {
                            break;
                        }
                    }
                    maxX = Math.max(maxX, b.getX());
                    done[j] = true;
                    queue.add(j);
                }
            }
            // The next fragment starts 5 beyond the largest x of this one.
            fragX = maxX + 5;
        }
    }

    private static double nearest(Molecule mol, boolean[] done, MolAtom b) {
        double d = Double.POSITIVE_INFINITY;
        for (int i = 0; i < done.length; i++) {
            if (done[i]) {
                // Only placed atoms count; b is not yet marked done, so its distance to itself is
                // never taken.
                d = Math.min(d, mol.getAtom(i).getLocation().distance(b.getLocation()));
            }
        }
        return d;
    }
}
