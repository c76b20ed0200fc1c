/*
 * Checks the Dreiding force field in several ways. It optimises stretched ethane and water towards
 * known bond lengths and angles, and it compares the analytic gradient with numeric derivatives.
 * It fits a mapped copy to a reference geometry and rejects a mapping that breaks a bond. It also
 * keeps the water angle with the cosine angle form and excludes van der Waals pairs within one
 * angle. Molecules come from SMILES, get explicit hydrogens and are then cleaned in 3D before the
 * force field is initialised.
 */
package beldetia.marvin.modelling.mm;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DreidingTest {

    /** Molecule with explicit hydrogens and 3D start coordinates. */
    private static Molecule mol(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        m.hydrogenize(true);
        Cleaner.clean(m, 3, null);
        return m;
    }

    /**
     * Fails unless init succeeds, the gradient run succeeds and the energy ends strictly lower
     * than at the start. It returns the molecule carrying the coordinates the force field used
     * last.
     */
    private static Molecule optimized(Molecule m) throws Exception {
        Dreiding ff = new Dreiding();
        assertTrue(ff.init(m));
        double e0 = ff.getEnergy();
        GradientOptimization g = new GradientOptimization(ff);
        assertTrue(g.run());
        assertTrue(ff.getEnergy() < e0, ff.getEnergy() + " < " + e0);
        return ff.getMoleculeWithLastUsedCoordinates();
    }

    @Test
    void optimizesEthaneAndWaterToDreidingGeometry() throws Exception {
        Molecule ethane = mol("CC");
        // Puts the second carbon at (2.2, 0.3, 0.1), well off a normal C-C distance, so the
        // optimisation has work to do.
        ethane.getAtom(1).setXYZ(2.2, 0.3, 0.1);
        double[][] c = MolGeom.getCoordniates(optimized(ethane));
        // Expects a relaxed C-C length of 1.53, within 0.02.
        assertEquals(1.53, Math.sqrt(Math.pow(c[0][0] - c[1][0], 2) + Math.pow(c[0][1] - c[1][1], 2)
                + Math.pow(c[0][2] - c[1][2], 2)), 0.02);

        Molecule water = mol("O");
        // Stretches the first O-H bond to 1.2 along x from the oxygen.
        water.getAtom(1).setXYZ(water.getAtom(0).getX() + 1.2, water.getAtom(0).getY(), water.getAtom(0).getZ());
        c = MolGeom.getCoordniates(optimized(water));
        // The angle is taken at the oxygen, atom 0, between hydrogens 1 and 2, and is converted to
        // degrees.
        assertEquals(104.51, Math.toDegrees(MolGeom.getAngle(1, 0, 2, c)), 0.5);
    }

    @Test
    void gradientMatchesNumericDerivates() throws Exception {
        // planar and tetrahedral centres, amide and ester dihedrals, inversions, van der Waals pairs
        Molecule m = mol("CC(=O)NCC(=O)OC");
        double[][] c = MolGeom.getCoordniates(m);
        // Shifts each atom by a few hundredths so no coordinate sits exactly on the cleaned
        // geometry. The z term parses as (0.03 * i) % 0.07, so for i = 3 it adds 0.09 % 0.07 =
        // 0.02.
        for (int i = 0; i < c.length; i++) {
            m.getAtom(i).setXYZ(c[i][0] + 0.05 * Math.sin(i), c[i][1] + 0.05 * Math.cos(3 * i), c[i][2] + 0.03 * i % 0.07);
        }
        Dreiding ff = new Dreiding();
        ff.init(m);
        double[] g = ff.getForceFieldGradient();
        double[] num = ff.getNumericDerivates();
        for (int i = 0; i < g.length; i++) {
            // The tolerance is absolute at 1e-4 while the numeric derivative's magnitude is at
            // most 1, and relative, 1e-4 of that magnitude, above 1.
            assertEquals(num[i], g[i], 1e-4 * Math.max(1, Math.abs(num[i])), "coordinate " + i);
        }
    }

    @Test
    void mappedOptimizationTakesTheReferenceGeometry() throws Exception {
        Molecule ref = mol("CCO");
        // Built the same way as the reference and then scattered by up to 0.2 in x and y, so only
        // the optimisation can bring it back.
        Molecule opt = mol("CCO");
        double[][] c = MolGeom.getCoordniates(opt);
        for (int i = 0; i < c.length; i++) {
            c[i][0] += 0.2 * Math.sin(i);
            c[i][1] += 0.2 * Math.cos(i);
        }
        MolGeom.putCoordinates(opt, c);
        // Identity mapping: each atom of the copy corresponds to the same index in the reference.
        int[] map = new int[opt.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = i;
        }
        // Afterwards every bond must lie within 0.005 of the reference length and the C-C-O angle
        // within 0.01 radians.
        MappedFF.optimize(ref, opt, map, false, 1e-4);
        for (int b = 0; b < opt.getBondCount(); b++) {
            assertEquals(ref.getBond(b).getLength(), opt.getBond(b).getLength(), 0.005, "bond " + b);
        }
        double[][] r = MolGeom.getCoordniates(ref);
        c = MolGeom.getCoordniates(opt);
        assertEquals(MolGeom.getAngle(0, 1, 2, r), MolGeom.getAngle(0, 1, 2, c), 0.01);

        map[2] = 3; // O taken for an H of the methyl: no C-O bond in the reference
        map[3] = 2;
        // Uses a fresh molecule so the already optimised copy is not involved in the failing call.
        assertThrows(InconsistentMCSException.class, () -> MappedFF.optimize(ref, mol("CCO"), map, false, 1e-4));
    }

    @Test
    void cosineAngleFormKeepsTheEquilibriumAngle() throws Exception {
        Molecule water = mol("O");
        water.getAtom(1).setXYZ(water.getAtom(0).getX() + 1.2, water.getAtom(0).getY(), water.getAtom(0).getZ());
        Dreiding ff = new Dreiding();
        // Selects the cosine angle form before init, so the same water start is optimised with
        // that term.
        ff.setAngleTreatment(Dreiding.ANGLECOS);
        assertTrue(ff.init(water));
        assertTrue(new GradientOptimization(ff).run());
        double[][] c = MolGeom.getCoordniates(ff.getMoleculeWithLastUsedCoordinates());
        assertEquals(104.51, Math.toDegrees(MolGeom.getAngle(1, 0, 2, c)), 0.5);
    }

    @Test
    void noVanDerWaalsAcrossAnAngleAtAtom58() throws Exception {
        Molecule m = mol("CCCCCCCCCCCCCCCCCCCC"); // 62 atoms
        Dreiding ff = new Dreiding();
        assertTrue(ff.init(m));
        // The inner lookup gives the first neighbour of hydrogen 58, its carbon; the outer one
        // lists every atom bonded to that carbon. Every other atom in that list is one angle away
        // from 58, so each pair must be refused as a van der Waals pair.
        int[] c = m.getCtab()[m.getCtab()[58][0]]; // atom 58 and the other atoms on its carbon
        for (int a : c) {
            if (a != 58) {
                assertFalse(ff.isAcceptableVdw(58, a), "58-" + a);
            }
        }
    }
}
