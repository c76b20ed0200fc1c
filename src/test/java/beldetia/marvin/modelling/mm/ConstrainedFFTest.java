/*
 * Checks that constrained optimisation moves only the atoms whose indices it is given, using
 * ethanol with its oxygen pulled 2.2 along x from its carbon. Each case records the x coordinates
 * of atoms that must stay put, optimises with only index 2 free, and compares within 1e-9. It then
 * checks that the C-O distance has relaxed to about 1.42. The MMFF case starts from the heavy
 * atoms only and asserts the count of three afterwards, so any hydrogens used during the
 * optimisation must not remain in the molecule.
 */
package beldetia.marvin.modelling.mm;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConstrainedFFTest {

    @Test
    void mmffMovesOnlyTheListedAtomsAndDropsTheAddedHydrogens() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("CCO", m);
        Cleaner.clean(m, 3, null);
        m.hydrogenize(false);
        MolAtom c = m.getAtom(1), o = m.getAtom(2);
        // Moves the oxygen to 2.2 along x from its carbon, a stretched start that only the free
        // atom can relax.
        o.setXYZ(c.getX() + 2.2, c.getY(), c.getZ());
        double x0 = m.getAtom(0).getX(), x1 = c.getX();

        ConstrainedFF.optimizeWithMMFF(m, new int[] {2});

        // Three atoms means the molecule comes back with exactly its heavy atoms, none added.
        assertEquals(3, m.getAtomCount());
        assertEquals(x0, m.getAtom(0).getX(), 1e-9);
        assertEquals(x1, c.getX(), 1e-9);
        double d = Math.sqrt(Math.pow(o.getX() - c.getX(), 2) + Math.pow(o.getY() - c.getY(), 2)
                + Math.pow(o.getZ() - c.getZ(), 2));
        assertEquals(1.42, d, 0.05);
    }

    @Test
    void dreidingMovesOnlyTheListedAtoms() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("CCO", m);
        m.hydrogenize(true);
        Cleaner.clean(m, 3, null);
        MolAtom c = m.getAtom(1), o = m.getAtom(2);
        o.setXYZ(c.getX() + 2.2, c.getY(), c.getZ());
        // Index 8 is the last of ethanol's nine atoms once hydrogens are explicit, so it is a
        // hydrogen that is not in the free list.
        double x0 = m.getAtom(0).getX(), x8 = m.getAtom(8).getX();

        // Only the oxygen, index 2, may move; the last argument is passed as true.
        ConstrainedFF.optimizeWithDreiding(m, new int[] {2}, true);

        assertEquals(x0, m.getAtom(0).getX(), 1e-9);
        assertEquals(x8, m.getAtom(8).getX(), 1e-9);
        assertEquals(1.42, m.getBond(1).getLength(), 0.03); // C_3 + O_3 bond radii - 0.01
    }
}
