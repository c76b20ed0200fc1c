/*
 * Checks that the valence calculator gives each atom of a three-fragment molecule its count of
 * free valence electrons, and gives no entry for an atom whose valence is wrong.
 */
package beldetia;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.formats.MolImporter;
import org.junit.jupiter.api.Test;

class JunitRunnerTest {

    @Test
    void freeValenceElectronsOfEachAtomAndNoneWhereTheValenceIsWrong() throws Exception {
        // Atom 0 is the CH2 radical, atom 3 the carboxylate oxygen and atom 7 the pyridine
        // nitrogen; atom 10 is the first atom of the last fragment, which is bonded to five
        // carbons.
        Valence[] v = JunitRunner.getValences(new ValenceCalculator(), MolImporter.importMol("[CH2]C(=O)[O-].c1ccncc1.C(C)(C)(C)(C)C"));
        // Only the first ten entries are mapped, because entry 10 is null and would fail in the
        // stream.
        assertArrayEquals(new int[] {1, 0, 4, 6, 0, 0, 0, 2, 0, 0}, java.util.Arrays.stream(v).limit(10).mapToInt(x -> x.freeElectrons).toArray());
        assertNull(v[10]);
    }
}
