/*
 * Tests internal coordinates in several ways: a linear bend's value and B-matrix line against
 * central differences, the atom bookkeeping of added B-matrix lines, and key lookup in an
 * InternalCoordinateSystem. It also checks the coordinates that NICS and
 * NaturalInternalCoordinateSystem generate for rings, methyl groups and small cyclic molecules.
 * Molecules come from SMILES, with explicit hydrogens and 3D coordinates from Cleaner.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.linalg.internals.Internals.GeneralCombinedInternal;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondLength;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalLinearBendI;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalOutOfPlaneAngle;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class InternalCoordinatesTest {

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        // Explicit hydrogens are added before cleaning so that they also get 3D positions; heavy
        // atoms keep the first indices.
        m.hydrogenize(true);
        Cleaner.clean(m, 3, "[mmff94]");
        return m;
    }

    @Test
    void linearBendIIsSumOfItsAnglesWithMatchingBMatrix() {
        // Four atoms with three coordinates each; atom 1 at the origin is the shared centre of
        // both angles.
        double[] x = {1.2, 0.3, 0.1,  0, 0, 0,  -1.1, 0.4, -0.2,  0.1, -1.3, 0.2};
        int[] ind = {0, 1, 2, 3};
        InternalLinearBendI q = new InternalLinearBendI(x, ind);
        double expected = new InternalBondAngle(x, new int[]{0, 1, 3}).getValue()
                + new InternalBondAngle(x, new int[]{2, 1, 3}).getValue();
        assertEquals(expected, q.getValue(), 1e-12);
        double[] b = q.getBMatrixLine().getLineArray().clone();
        // Central differences with h = 1e-6 have an error of order h², far below the 1e-5
        // tolerance.
        double h = 1e-6;
        for (int k = 0; k < x.length; k++) {
            double[] xp = x.clone(), xm = x.clone();
            xp[k] += h;
            xm[k] -= h;
            double d = (new InternalLinearBendI(xp, ind).getValue() - new InternalLinearBendI(xm, ind).getValue()) / (2 * h);
            assertEquals(d, b[k], 1e-5, "component " + k);
        }
    }

    @Test
    void bMatrixLinesOfDifferentAtomsAddWithTheirOwnAtoms() {
        double[] x = {0, 0, 0,  1, 0, 0,  2, 0, 0,  3, 0, 0};
        InternalCoordinate.BMatrixLine b01 = new InternalBondLength(x, new int[]{0, 1}).getBMatrixLine();
        InternalCoordinate.BMatrixLine b23 = new InternalBondLength(x, new int[]{2, 3}).getBMatrixLine();
        // Lines over the disjoint pairs (0,1) and (2,3) must together keep all four atoms; sorting
        // removes any dependence on the order that add returns them in.
        int[] sum = b01.add(b23).getAtomIndeces().clone();
        Arrays.sort(sum);
        assertArrayEquals(new int[]{0, 1, 2, 3}, sum);
        // scaleAndAdd with atoms that are already present must neither add nor lose any atom.
        int[] scaled = b01.add(b23).scaleAndAdd(2.0, b01).getAtomIndeces().clone();
        Arrays.sort(scaled);
        assertArrayEquals(new int[]{0, 1, 2, 3}, scaled);
    }

    @Test
    void generatedInternalsCanBeLookedUpByKey() throws Exception {
        Molecule m = mol("CCO");
        InternalCoordinateSystem ics = new InternalCoordinateSystem(m);
        // The second round, run after setM with the same molecule, checks that lookup still works
        // on what setM leaves.
        for (int round = 0; round < 2; round++) {
            InternalCoordinate[] qs = ics.getInternalCoordinates();
            assertTrue(qs.length > 0);
            for (InternalCoordinate q : qs) {
                // assertSame: the key must lead back to the very same object, not to an equal one.
                assertSame(q, ics.getInternalCoordinate(InternalCoordinateSystem.getKeyForInternalCoordinate(q)));
            }
            ics.setM(m);
        }
    }

    @Test
    void nicsCoversEveryRingSystemAndAllMethylAngles() throws Exception {
        // two ring systems joined by a chain: both rings get ring coordinates
        Set<String> rings = new HashSet<>();
        // The ring atoms are 0–5 and 8–13, and atoms 6 and 7 form the chain, so only these two
        // six-atom sets may appear.
        for (InternalCoordinate q : NICS.generate(mol("C1CCCCC1CCC1CCCCC1")).getInternalCoordinates()) {
            if (q instanceof GeneralCombinedInternal && q.getAtomIndeces().length == 6) {
                int[] a = q.getAtomIndeces().clone();
                Arrays.sort(a);
                rings.add(Arrays.toString(a));
            }
        }
        assertEquals(Set.of("[0, 1, 2, 3, 4, 5]", "[8, 9, 10, 11, 12, 13]"), rings);

        // directly linked rings: both link atoms get their out-of-plane bending
        Set<Integer> oopCenters = new HashSet<>();
        for (InternalCoordinate q : NICS.generate(mol("C1CCCCC1C1CCCCC1")).getInternalCoordinates()) {
            if (q instanceof InternalOutOfPlaneAngle) {
                // Index 1 of an out-of-plane angle is its centre; in this SMILES the link atoms
                // are 5 and 6.
                oopCenters.add(q.getAtomIndeces()[1]);
            }
        }
        assertEquals(Set.of(5, 6), oopCenters);

        // methyl modes of ethane combine all six angles around each carbon
        Set<String> angles = new HashSet<>();
        for (InternalCoordinate q : NICS.generate(mol("CC")).getInternalCoordinates()) {
            if (q instanceof GeneralCombinedInternal) {
                for (InternalCoordinate c : ((GeneralCombinedInternal) q).getComponentInternals()) {
                    int[] a = c.getAtomIndeces();
                    // Keys of the form centre:min-max ignore the order of the outer atoms; each
                    // carbon has three H-C-H and three H-C-C angles, so there are 2 × 6 = 12.
                    angles.add(a[1] + ":" + Math.min(a[0], a[2]) + "-" + Math.max(a[0], a[2]));
                }
            }
        }
        assertEquals(12, angles.size(), angles.toString());
    }

    @Test
    void naturalInternalsOfCyclohexaneAreGenerated() throws Exception {
        Molecule m = mol("C1CCCCC1");
        // Generation must finish within 30 seconds; the preemptive timeout aborts it otherwise.
        InternalCoordinate[] qs = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> NaturalInternalCoordinateSystem.generate(m).getInternalCoordinates());
        Set<String> bonds = new HashSet<>();
        for (InternalCoordinate q : qs) {
            if (q instanceof InternalBondLength) {
                bonds.add(InternalCoordinateSystem.getKeyForInternalCoordinate(q));
            }
        }
        // Each bond must have exactly one bond-length coordinate, counted by distinct keys.
        assertEquals(m.getBondCount(), bonds.size());
        // The total must equal the number of coordinates that getCoolInternals returns with a 150°
        // limit.
        assertEquals(InternalCoordinateSystem.getCoolInternals(m, Math.toRadians(150)).length, qs.length);
    }

    @Test
    void naturalInternalsOfNorbornaneKeepItsBondsAndPurgingLeavesThreeNMinusSix() throws Exception {
        Molecule m = mol("C1CC2CCC1C2");
        assertTrue(NaturalInternalCoordinateSystem.generate(m).getInternalCoordinates().length > m.getBondCount());
        InternalCoordinate[] all = new InternalCoordinateSystem(m).getInternalCoordinates();
        // Norbornane with hydrogens, C7H12, has 19 atoms, so purging must leave 3 × 19 − 6 = 51
        // coordinates.
        assertEquals(3 * m.getAtomCount() - 6, NaturalInternalCoordinateSystem.purgeRedundants(all).length);
    }
}
