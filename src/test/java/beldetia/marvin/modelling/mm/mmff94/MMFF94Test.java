/*
 * Tests the MMFF94 force field in six ways. It compares the analytic gradient with finite
 * differences and energies at reference minima with values from a bundled SD file. It also checks
 * the optimisation of a stretched ethane, use as the default force field, atom typing, and that
 * bonded pairs have no nonbonded terms. Most molecules come from SMILES with explicit hydrogens
 * and cleaned 3D coordinates.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.mm.DefaultForceField;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class MMFF94Test {

    /** Molecule with explicit hydrogens and 3D start coordinates. */
    private static Molecule mol(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        m.hydrogenize(true);
        Cleaner.clean(m, 3, "[mmff94]");
        return m;
    }

    @Test
    void energyIsFiniteAndGradientMatchesFiniteDifference() throws Exception {
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(mol("CC(=O)NCCO")));
        // The coordinates are copied and then set back explicitly, so energy and gradient both
        // refer to x.
        double[] x = ff.getAllCoordinates().clone();
        ff.setCrd(x);
        assertTrue(Double.isFinite(ff.getEnergy()));
        // Copied as the reference gradient before the coordinates are moved.
        double[] g = ff.getForceFieldGradient().clone();
        double h = 1e-5;
        for (int i = 0; i < x.length; i++) {
            double[] p = x.clone(), q = x.clone();
            p[i] += h;
            q[i] -= h;
            ff.setCrd(p);
            double ep = ff.getEnergy();
            ff.setCrd(q);
            double num = (ep - ff.getEnergy()) / (2 * h);
            // The tolerance is 1e-3 absolute for slopes up to 1 and 1e-3 relative for larger
            // slopes.
            assertEquals(num, g[i], 1e-3 * Math.max(1, Math.abs(num)), "coordinate " + i);
        }
    }

    /** MMFF94 minima with their total energies from an independent implementation of the published MMFF94. */
    @Test
    void energiesAtReferenceMinimaAreThePublishedOnes() throws Exception {
        Path sdf = Path.of(MMFF94Test.class.getResource("mmff94-reference.sdf").toURI());
        int n = 0;
        try (MolImporter mi = new MolImporter(sdf.toString(), "sdf")) {
            // Reads until read() returns null and counts the molecules, so the final count check
            // notices a file that holds fewer records.
            for (Molecule m; (m = mi.read()) != null; n++) {
                MMFF94 ff = new MMFF94();
                assertTrue(ff.init(m));
                // Each record carries its reference energy in MMFF94_ENERGY, compared within 0.05,
                // and its SMILES, used as the failure message.
                assertEquals(Double.parseDouble(m.getProperty("MMFF94_ENERGY").trim()), ff.getEnergy(), 0.05,
                        m.getProperty("SMILES"));
            }
        }
        assertEquals(17, n);
    }

    @Test
    void optimizeRelaxesDistortedEthane() throws Exception {
        Molecule m = mol("CC");
        // Moves the second carbon to a fixed point away from its cleaned position, which stretches
        // the C–C bond.
        m.getAtom(1).setXYZ(2.2, 0.3, 0.1);
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(m));
        double e0 = ff.getEnergy();
        ff.optimize();
        Molecule out = ff.getMoleculeWithLastUsedCoordinates();
        assertTrue(ff.getEnergy() < e0);
        double d = Math.sqrt(Math.pow(out.getAtom(0).getX() - out.getAtom(1).getX(), 2)
                + Math.pow(out.getAtom(0).getY() - out.getAtom(1).getY(), 2)
                + Math.pow(out.getAtom(0).getZ() - out.getAtom(1).getZ(), 2));
        // The relaxed C–C distance must be 1.51 within 0.04.
        assertEquals(1.51, d, 0.04);
    }

    @Test
    void defaultMmff94OptimizesMoleculesGivenAsAnArray() throws Exception {
        // This changes a global default; the finally block sets it to the Dreiding constant even
        // when an assertion fails.
        DefaultForceField.setDefaultForceField(DefaultForceField.FORCEFIELD_MMFF94);
        try {
            MMFF94 ff = (MMFF94) DefaultForceField.getDefaultForceField();
            Molecule m = mol("CC");
            m.getAtom(1).setXYZ(2.2, 0.3, 0.1);
            // Here init is given a one-element array instead of a single molecule.
            assertTrue(ff.init(new Molecule[] {m}));
            double e0 = ff.getEnergy();
            ff.optimize();
            assertTrue(ff.getEnergy() < e0);
        } finally {
            DefaultForceField.setDefaultForceField(DefaultForceField.FORCEFIELD_CXN_DREIDING);
        }
    }

    @Test
    void atomTypesArePublishedMmffTypes() throws Exception {
        // heavy atoms in SMILES order, then the hydrogens added in that order
        assertTypes("CCO", 1, 1, 6, 5, 5, 5, 5, 5, 21);
        assertTypes("CC(C)=O", 1, 3, 1, 7, 5, 5, 5, 5, 5, 5);
        assertTypes("CN", 1, 8, 5, 5, 5, 23, 23);
        assertTypes("C1=CC=CC=C1", 37, 37, 37, 37, 37, 37, 5, 5, 5, 5, 5, 5);
        assertTypes("O", 70, 31, 31);
    }

    private static void assertTypes(String smiles, int... types) throws Exception {
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(mol(smiles)), smiles);
        // Types are compared position by position in the molecule's atom order.
        assertArrayEquals(types, ff.getMMFFMolecule().getAtomTypes(), smiles);
    }

    @Test
    void bondedPairHasNoCoulombOrVdwTermAfterAFarPair() throws Exception {
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(mol("OCCCCO")));
        MMFFMolecule m = ff.getMMFFMolecule();
        // Atoms 0 and 5 are the oxygens at the two chain ends; atom 1 is bonded to atom 0, so its
        // terms must be exactly zero.
        assertTrue(Math.abs(m.getElectr_E(0, 5)) > 0.01);
        assertEquals(0.0, m.getElectr_E(0, 1), 1e-12);
        assertTrue(Math.abs(m.getVDW_E(0, 5)) > 0.001);
        assertEquals(0.0, m.getVDW_E(0, 1), 1e-12);
    }
}
