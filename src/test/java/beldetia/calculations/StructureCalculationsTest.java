/*
 * Checks CIP stereo labels, implicit-to-explicit hydrogen conversion and back, and a 2D clean that
 * keeps chosen atoms where they are. Molecules are built from SMILES, and the stereo calculator
 * runs on them before the labels are read. The hydrogen test and the partial-clean test both run a
 * full 2D clean first, so the atoms have coordinates before the step under test.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

class StructureCalculationsTest {

    /**
     * Returns the chirality of one atom after the descriptors are calculated; with clean set, the
     * molecule gets 2D coordinates first, so the label must then come from wedges instead of
     * SMILES parities.
     */
    private static int chirality(String smiles, int atom, boolean clean) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        if (clean) {
            Cleaner.clean(m, 2);
        }
        CIPStereoCalculator.calculateCIPStereoDescriptors(m);
        return m.getChirality(atom);
    }

    /**
     * Returns the value of the first cis/trans descriptor found, or null when the molecule has
     * none.
     */
    private static Object cisTrans(String smiles) throws Exception {
        return CIPStereoCalculator.calculateCIPStereoDescriptors(MolImporter.importMol(smiles)).stream()
                .filter(d -> d.getType() == CIPStereoDescriptorIface.CIPType.CISTRANS)
                .map(CIPStereoDescriptorIface::getStereoValue).findFirst().orElse(null);
    }

    @Test
    void cipLabelsOfAlanineAndButene() throws Exception {
        // L-alanine is (S), D-alanine (R); the labels survive a 2D clean, which turns parities into wedges
        assertEquals(StereoConstants.CHIRALITY_S, chirality("N[C@@H](C)C(=O)O", 1, false));
        assertEquals(StereoConstants.CHIRALITY_R, chirality("N[C@H](C)C(=O)O", 1, false));
        assertEquals(StereoConstants.CHIRALITY_S, chirality("N[C@@H](C)C(=O)O", 1, true));
        // Without a stereo mark, the centre gets 0 and no R or S.
        assertEquals(0, chirality("NC(C)C(=O)O", 1, false));
        assertEquals(CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.E, cisTrans("C/C=C/C"));
        assertEquals(CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.Z, cisTrans("C/C=C\\C"));
        // A double bond without slashes gives no cis/trans descriptor at all, so the helper
        // returns null.
        assertEquals(null, cisTrans("CC=CC"));
    }

    @Test
    void hydrogenizeAndBackGivesTheSameMolecule() throws Exception {
        Molecule m = MolImporter.importMol("OC(=O)c1ccccc1[NH3+]");
        Cleaner.clean(m, 2);
        Hydrogenize.convertImplicitHToExplicit(m);
        // Ten heavy atoms, plus eight hydrogens: one on the acid oxygen, four on the ring carbons
        // and three on the nitrogen.
        assertEquals(10 + 8, m.getAtomCount());
        Hydrogenize.convertExplicitHToImplicit(m, null, 49151, true);
        // The export must match the input SMILES exactly, so the hydrogens must go back to
        // implicit, including the three on the charged nitrogen.
        assertEquals("OC(=O)c1ccccc1[NH3+]", MolExporter.exportToFormat(m, "smiles").trim());
    }

    @Test
    void partialCleanKeepsFixedAtoms() throws Exception {
        Molecule m = MolImporter.importMol("CCCCO");
        Cleaner.clean(m, 2);
        m.getAtom(0).setXYZ(10, 10, 0);
        // Atom 0 is listed as fixed, so the partial clean must leave the coordinates that were
        // just set by hand.
        Cleaner.partialClean(m, 2, new int[] {0}, null);
        assertEquals(10, m.getAtom(0).getX(), 1e-9);
        assertEquals(10, m.getAtom(0).getY(), 1e-9);
        // Bond 1 joins two carbons, so after the partial clean it must still be about 1.5 long.
        assertEquals(1.5, m.getBond(1).getLength(), 0.05);
    }
}
