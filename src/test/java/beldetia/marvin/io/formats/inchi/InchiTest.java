/*
 * Checks InChI and InChIKey export and import against exact identifier strings. Each exported
 * string ends in a newline. The checks go through the MolImporter and MolExporter format names and
 * through the InchiExporter and InchiKeyExporter builders. NATIVE is computed once, when the class
 * loads, by asking JniInchiWrapper for the key of methane. Tests that need the native library are
 * skipped through assumeTrue when that probe fails, and missingNativeLibraryIsAnIOException runs
 * only in that case. The invalid-input test runs either way and sets the useInchiImportService
 * property only for its in-process step.
 */
package beldetia.marvin.io.formats.inchi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.formats.inchi.importservices.NewProcessInchiImport;
import beldetia.struc.Molecule;

import java.io.IOException;

import net.sf.jniinchi.JniInchiWrapper;

import org.junit.jupiter.api.Test;

class InchiTest {

    private static final String ETHANOL = "InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3";
    private static final String R_ALANINE = "InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m1/s1";
    /**
     * Its connection layer names atoms 4 and 5, but the C2H6O formula has only three heavy atoms,
     * so the library rejects it.
     */
    private static final String BAD = "InChI=1S/C2H6O/c1-2-3-4-5";
    private static final String NO_NATIVE = "jni-inchi 0.8 ships its native InChI library for x86 and x86-64 only, it does"
            + " not load on " + System.getProperty("os.name") + " " + System.getProperty("os.arch");
    /**
     * Declared after NO_NATIVE and evaluated when the class initialises, so every test sees the
     * same single probe result.
     */
    private static final boolean NATIVE = nativeLoads();

    private static boolean nativeLoads() {
        try {
            return JniInchiWrapper.getInchiKey("InChI=1S/CH4/h1H4").getKey() != null;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    @Test
    void exportsThePublishedInchiAndKey() throws IOException {
        assumeTrue(NATIVE, NO_NATIVE);
        Molecule ethanol = MolImporter.importMol("CCO", "smiles");
        Molecule alanine = MolImporter.importMol("N[C@H](C)C(=O)O", "smiles");
        // AuxNone drops the AuxInfo part, so only the identifier line is left to compare.
        assertEquals(ETHANOL + "\n", MolExporter.exportToFormat(ethanol, "inchi:AuxNone"));
        assertEquals("InChIKey=LFQSCWFLJHTTHZ-UHFFFAOYSA-N\n", MolExporter.exportToFormat(ethanol, "inchikey"));
        // With forceAbsoluteStereo the R-alanine SMILES gives the /m1/s1 layers; compare the /m0
        // result for the opposite centre in smilesStereoIsExportedAsAbsolute.
        assertEquals(R_ALANINE + "\n",
                InchiExporter.builder().omitAuxInformation().forceAbsoluteStereo().build().exportToString(alanine));
        assertEquals("InChIKey=QNAYBMKLOCPYGJ-UWTATZPHSA-N\n",
                InchiKeyExporter.builder().forceAbsoluteStereo().build().exportToString(alanine));
    }

    @Test
    void smilesStereoIsExportedAsAbsolute() throws IOException {
        assumeTrue(NATIVE, NO_NATIVE);
        // Unlike the other imports here, no format name is passed; the stereo still comes out
        // absolute (/s1) without any builder option.
        Molecule alanine = MolImporter.importMol("C[C@@H](C(=O)O)N");
        assertEquals("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1\n",
                MolExporter.exportToFormat(alanine, "inchi:AuxNone"));
        assertEquals("InChIKey=QNAYBMKLOCPYGJ-REOHCLBHSA-N\n", MolExporter.exportToFormat(alanine, "inchikey"));
    }

    @Test
    void importGivesBackTheMolecule() throws IOException {
        assumeTrue(NATIVE, NO_NATIVE);
        for (String inchi : new String[] {ETHANOL, R_ALANINE}) {
            // Round trip: each identifier is imported and exported again with AuxNone, and must
            // come back unchanged.
            assertEquals(inchi + "\n", MolExporter.exportToFormat(MolImporter.importMol(inchi, "inchi"), "inchi:AuxNone"));
        }
        // with AuxInfo the original structure comes back, in its atom order
        String withAux = MolExporter.exportToFormat(MolImporter.importMol("N[C@H](C)C(=O)O", "smiles"), "inchi:SAbs");
        // "inchi:SAbs" leaves the AuxInfo in the string, and the importer uses it to restore atom
        // order, so atom 0 is again the nitrogen (atomic number 7) from the SMILES.
        Molecule back = MolImporter.importMol(withAux, "inchi");
        assertEquals(7, back.getAtom(0).getAtno());
        assertEquals(R_ALANINE + "\n", MolExporter.exportToFormat(back, "inchi:AuxNone"));
    }

    @Test
    void invalidInchiIsMolFormatException() {
        // The prefix is misspelled, so the string is not an InChI at all and fails before any
        // library call.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("InChl=1S/CH4/h1H4", "inchi"));
        // rejected by the library (or it does not load): reported by the child process, not as a service failure
        assertThrows(IOException.class, () -> NewProcessInchiImport.getInstance().readMol(new InchiImportData(BAD, null, "")));
        // With the service switched off, the rejection comes from the in-process importer as a
        // MolFormatException; the finally block clears the property so later tests get the default
        // path.
        System.setProperty("useInchiImportService", "false"); // in-process
        try {
            assertThrows(MolFormatException.class, () -> MolImporter.importMol(BAD, "inchi"));
        } finally {
            System.clearProperty("useInchiImportService");
        }
    }

    @Test
    void missingNativeLibraryIsAnIOException() throws IOException {
        // Runs only where the probe failed, which is the mirror image of the other tests'
        // assumeTrue.
        assumeFalse(NATIVE, "the native InChI library loads here");
        MolFormatException e = assertThrows(MolFormatException.class, () -> MolImporter.importMol(ETHANOL, "inchi"));
        // The message itself must name the native library, so the user can tell a load failure
        // from bad input.
        assertTrue(e.getMessage().contains("native library"), e.getMessage());
        Molecule ethanol = MolImporter.importMol("CCO", "smiles");
        // Export reports the same load failure as a MolExportException.
        assertThrows(MolExportException.class, () -> MolExporter.exportToFormat(ethanol, "inchikey"));
    }
}
