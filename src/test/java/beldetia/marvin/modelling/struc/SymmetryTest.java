/*
 * Checks symmetry perception: graph-invariant classes and automorphism maps of benzene, no
 * symmetry for a chiral molecule, and conformer equivalence that ignores rotation and translation
 * but not scaling. It also checks that mass numbers are left at zero, that SelfMatch gives
 * distinct maps and follows a newly set molecule, and that the SpatialSymmetry program writes the
 * molecule in its principal axes. Molecules come from SMILES, with hydrogens and a 3D clean where
 * geometry matters.
 */
package beldetia.marvin.modelling.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SymmetryTest {

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        return m;
    }

    @Test
    void benzeneHasOneAtomClassAndTwelveAutomorphisms() throws Exception {
        Molecule h = mol("c1ccccc1");
        h.hydrogenize(true);
        int[] gi = new int[h.getAtomCount()];
        // With explicit hydrogens benzene must give exactly two invariant classes, carbons and
        // hydrogens.
        assertEquals(2, h.getGrinv(gi, 2));
        for (int i = 0; i < gi.length; i++) {
            // Atoms 0 to 5 are the ring carbons and 6 to 11 the added hydrogens, so each carbon
            // must share atom 0's class and each hydrogen atom 6's class.
            assertEquals(gi[h.getAtom(i).getAtno() == 6 ? 0 : 6], gi[i]);
        }

        Molecule m = mol("c1ccccc1");
        // The empty BitSet is passed as the second argument.
        RecursiveSymmetryPerception rsp = new RecursiveSymmetryPerception(m, new BitSet());
        int[][] singles = rsp.getSingles();
        Set<String> distinct = new HashSet<>();
        for (int[] s : singles) {
            distinct.add(Arrays.toString(s));
        }
        // The benzene ring graph has 12 automorphisms (six rotations and six reflections), so 12
        // distinct rows are expected.
        assertEquals(12, distinct.size());
        // Each map must send the two ends of every bond to two atoms that are also bonded.
        for (int[] map : rsp.getMaps()) {
            for (int b = 0; b < m.getBondCount(); b++) {
                MolBond bond = m.getBond(b);
                int i = map[m.indexOf(bond.getAtom1())], j = map[m.indexOf(bond.getAtom2())];
                assertTrue(m.getBondTable().getBondIndex(i, j) >= 0, Arrays.toString(map));
            }
        }
    }

    @Test
    void chiralMoleculeHasNoSymmetry() throws Exception {
        Molecule m = mol("C[C@H](F)Cl");
        RecursiveSymmetryPerception rsp = new RecursiveSymmetryPerception(m, new BitSet());
        assertEquals("C1", rsp.getPointGroupName());
        // Only the identity map is allowed, both from the perception and from SelfMatch.
        assertArrayEquals(new int[][] {{0, 1, 2, 3}}, rsp.getMaps());
        SelfMatch sm = new SelfMatch();
        sm.setMol(m);
        assertArrayEquals(new int[][] {{0, 1, 2, 3}}, sm.getResult());
    }

    @Test
    void conformerEquivalenceIgnoresRigidMotionOnly() throws Exception {
        Molecule m = mol("CCCC");
        m.hydrogenize(true);
        Cleaner.clean(m, 3, null);
        ConformerEquivalenceUtils ceu = new ConformerEquivalenceUtils(m);
        double[][] c = ConformerEquivalenceUtils.getMolCoordinates(m);
        double[][] turned = new double[c.length][], stretched = new double[c.length][];
        for (int i = 0; i < c.length; i++) {
            // (x, y, z) becomes (3 - y, x, z - 1): a 90 degree turn about z plus a shift, a rigid
            // motion.
            turned[i] = new double[] {3 - c[i][1], c[i][0], c[i][2] - 1};
            // Scaling by 1.3 changes every distance, so this is not a rigid motion of the
            // original.
            stretched[i] = new double[] {1.3 * c[i][0], 1.3 * c[i][1], 1.3 * c[i][2]};
        }
        // The turned copy must not be added, as it matches the conformer the utility was built
        // from.
        assertFalse(ceu.addConformer(m, turned, 0));
        // The stretched copy is added once; adding the same coordinates again must be refused.
        assertTrue(ceu.addConformer(m, stretched, 0));
        assertFalse(ceu.addConformer(m, stretched, 0));
    }

    @Test
    void symmetryPerceptionLeavesTheMassNumbersOfTheMoleculeAlone() throws Exception {
        for (String smiles : new String[] {"CC(C)(O)C(C)(C)O", "C1CCCCC1", "CC(C)(C)C"}) {
            Molecule m = mol(smiles);
            // Each molecule has atoms that are equivalent by symmetry; after perception every atom
            // must still have mass number 0.
            new SymmetryPerception(m).getSingles();
            for (MolAtom a : m.getAtomArray()) {
                assertEquals(0, a.getMassno(), smiles);
            }
        }
    }

    @Test
    void selfMatchGivesEachMapOnceAndFollowsANewMolecule() throws Exception {
        Molecule benzene = mol("c1ccccc1");
        Cleaner.clean(benzene, 3, null);
        SelfMatch sm = new SelfMatch();
        // Setting a second molecule must replace the first one's result, so the chiral molecule's
        // single map must not carry over to benzene.
        sm.setMol(mol("C[C@H](F)Cl"));
        assertEquals(1, sm.getResult().length);
        sm.setMol(benzene);
        int[][] maps = sm.getResult();
        Set<String> distinct = new HashSet<>();
        for (int[] map : maps) {
            assertEquals(benzene.getAtomCount(), map.length);
            distinct.add(Arrays.toString(map));
        }
        // Every benzene map has one entry per atom and appears only once.
        assertEquals(maps.length, distinct.size());
        assertTrue(maps.length > 1);
    }

    @Test
    void spatialSymmetryWritesTheMoleculeInItsPrincipalAxes() throws Exception {
        Molecule m = mol("Cl/C=C/Cl");
        m.hydrogenize(true);
        Cleaner.clean(m, 3, null);
        for (MolAtom a : m.getAtomArray()) {
            // Turns every atom by 0.7 radians about y and shifts it 1 along x, so the output must
            // really be reoriented.
            a.setXYZ(Math.cos(0.7) * a.getX() - Math.sin(0.7) * a.getZ() + 1, a.getY(),
                    Math.sin(0.7) * a.getX() + Math.cos(0.7) * a.getZ());
        }
        Path f = Files.createTempFile("spatial", ".sdf");
        Files.writeString(f, MolExporter.exportToFormat(m, "sdf"));
        // Standard output is captured because the program writes its SDF there; standard error is
        // discarded. Both are restored and the temp file deleted in finally, even when main
        // throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream sdf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sdf, true));
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            SpatialSymmetry.main(new String[] {f.toString()});
        } finally {
            System.setOut(out);
            System.setErr(err);
            Files.delete(f);
        }
        double[][] c = ConformerEquivalenceUtils.getMolCoordinates(MolImporter.importMol(sdf.toString(), "sdf"));
        // Computes the mean position and the sums of xy, yz and zx deviation products; k + 1 wraps
        // with % 3, so k = 2 pairs z with x.
        double[] centre = new double[3], products = new double[3];
        for (double[] p : c) {
            for (int k = 0; k < 3; k++) {
                centre[k] += p[k] / c.length;
            }
        }
        for (double[] p : c) {
            for (int k = 0; k < 3; k++) {
                products[k] += (p[k] - centre[k]) * (p[(k + 1) % 3] - centre[(k + 1) % 3]);
            }
        }
        // In principal axes the cross products vanish, so each sum must be within 0.05 of zero.
        assertArrayEquals(new double[3], products, 0.05);
    }
}
