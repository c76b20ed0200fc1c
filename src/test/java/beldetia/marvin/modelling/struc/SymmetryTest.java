package beldetia.marvin.modelling.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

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
        assertEquals(2, h.getGrinv(gi, 2));
        for (int i = 0; i < gi.length; i++) {
            assertEquals(gi[h.getAtom(i).getAtno() == 6 ? 0 : 6], gi[i]);
        }

        Molecule m = mol("c1ccccc1");
        RecursiveSymmetryPerception rsp = new RecursiveSymmetryPerception(m, new BitSet());
        int[][] singles = rsp.getSingles();
        Set<String> distinct = new HashSet<>();
        for (int[] s : singles) {
            distinct.add(Arrays.toString(s));
        }
        assertEquals(12, distinct.size());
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
            turned[i] = new double[] {3 - c[i][1], c[i][0], c[i][2] - 1};
            stretched[i] = new double[] {1.3 * c[i][0], 1.3 * c[i][1], 1.3 * c[i][2]};
        }
        assertFalse(ceu.addConformer(m, turned, 0));
        assertTrue(ceu.addConformer(m, stretched, 0));
        assertFalse(ceu.addConformer(m, stretched, 0));
    }
}
