/*
 * Builds an RgMolecule query whose root is CC* with its third atom turned into R-group 1. It adds
 * the members O and N, each attached through its only atom. It then checks that SmartsEnumeration
 * yields one molecule per member, in the order added, which exported as SMILES read CCO and CCN.
 */
package beldetia.marvin.io.formats.smiles;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.RgMolecule;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SmartsEnumerationTest {

    @Test
    void enumeratesEachRgroupMemberOfAQuery() throws Exception {
        RgMolecule query = new RgMolecule();
        query.setRoot(MolImporter.importMol("CC*"));
        query.getRoot().getAtom(2).setAtno(MolAtom.RGROUP);
        query.getRoot().getAtom(2).setRgroup(1);
        for (String member : new String[] {"O", "N"}) {
            query.addRgroup(1, MolImporter.importMol(member));
            // The first R-group added gets group index 0, and the newest member sits at count
            // minus 1.
            query.getRgroupMember(0, query.getRgroupMemberCount(0) - 1).getAtom(0).setAttach(1);
        }
        SmartsEnumeration e = new SmartsEnumeration();
        e.setMolecule(query);
        List<String> smarts = new ArrayList<>();
        e.forEachRemaining(m -> smarts.add(toSmarts(m)));
        assertEquals(List.of("CCO", "CCN"), smarts);
    }

    /**
     * The wrapper exists because forEachRemaining takes a lambda, which cannot throw the checked
     * IOException.
     */
    private static String toSmarts(beldetia.struc.Molecule m) {
        try {
            return MolExporter.exportToFormat(m, "smiles").trim();
        } catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
    }
}
