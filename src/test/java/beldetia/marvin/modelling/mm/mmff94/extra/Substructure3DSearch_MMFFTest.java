/*
 * Checks that a query atom excluded before the search gets no target atom in the hit, while the
 * remaining query atoms are still mapped.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class Substructure3DSearch_MMFFTest {

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        return m;
    }

    @Test
    void excludedQueryAtomsAreLeftOutOfTheHit() throws Exception {
        Substructure3DSearch_MMFF ss = new Substructure3DSearch_MMFF();
        ss.setQuery(mol("ClCCO"));
        ss.setTarget(mol("CCCO"));
        ss.excludeQueryAtom(0); // before any search, atom 0 being the start atom
        // The query is Cl0 C1 C2 O3 and the target C0 C1 C2 O3, so without the chlorine the query
        // matches the target's last three atoms.
        assertTrue(ss.findFirst());
        int[] map = ss.getResult();
        // An excluded query atom is mapped to -1, and the query oxygen at 3 is mapped to the
        // target oxygen at 3.
        assertEquals(-1, map[0]);
        assertEquals(3, map[3]);
    }
}
