/*
 * Imports peptides, DNA, RNA and FASTA files as molecules made of residue groups. Tests check the
 * number of residues, header properties and formulas. Before a formula is calculated the residue
 * groups are expanded, so the count covers the full atoms; a separate test checks the formula,
 * mass and atom count of the molecule while its residues are still contracted. Residue codes that
 * the dictionary for the chosen sequence type lacks must raise a format error.
 */
package beldetia.marvin.io.formats;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import com.beldetia.calculations.elemanal.LegacyElementalAnalysisWrapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SequenceImportTest {

    /**
     * The residue groups are expanded first, so the formula counts every atom they contain.
     */
    private static String formula(Molecule m) {
        m.expandSgroups();
        ElementalAnalysisCalc c = new ElementalAnalysisCalc();
        c.setMolecule(m);
        return c.formula();
    }

    @Test
    void peptideInOneAndThreeLetterCodesGivesTheTripeptide() throws Exception {
        Molecule m = MolImporter.importMol("AGY", "peptide");
        // One residue group per letter; the input format records the one-letter variant as
        // peptide:1.
        assertEquals(3, m.getSgroupCount());
        assertEquals("peptide:1", m.getInputFormat());
        // Ala C3H7NO2 plus Gly C2H5NO2 plus Tyr C9H11NO3 give C14H23N3O7; the two peptide bonds
        // each remove H2O, giving C14H19N3O5.
        assertEquals("C14H19N3O5", formula(m));
        assertEquals("C14H19N3O5", formula(MolImporter.importMol("H-Ala-Gly-Tyr-OH", "peptide")));
        // Written from the C end with peptide:3, the same tripeptide comes out.
        assertEquals("C14H19N3O5", formula(MolImporter.importMol("OH-TyrGlyAla-H", "peptide:3")));
    }

    @Test
    void fastaFileGivesOneMoleculePerRecordWithHeaderProperties(@TempDir Path dir) throws Exception {
        File f = dir.resolve("two.fasta").toFile();
        // Record one has the header sp|P01|INS_A chain A and sequence lines GIVE and Q, which join
        // to five residues; the line starting with ; is skipped.
        Files.writeString(f.toPath(), ">sp|P01|INS_A chain A\nGIVE\nQ\n;comment\n>second\nACGT\n");
        try (MolImporter mi = new MolImporter(f.getPath(), "fasta:peptide")) {
            Molecule a = mi.read(), b = mi.read();
            assertNull(mi.read());
            assertEquals("P01", a.getProperty("accession"));
            // The sp prefix in the header gives the database name SWISS-PROT.
            assertEquals("SWISS-PROT", a.getProperty("Database name"));
            assertEquals(5, a.getSgroupCount());
            assertEquals("second", b.getProperty("FASTA header"));
            assertEquals("fasta:peptide", b.getInputFormat());
        }
    }

    @Test
    void dnaAndRnaGiveOneResiduePerBase() throws Exception {
        assertEquals(4, MolImporter.importMol("ACGT", "dna").getSgroupCount());
        assertEquals(4, MolImporter.importMol("dA-dC-dG-dT", "dna").getSgroupCount());
        assertEquals(3, MolImporter.importMol("ACU", "rna").getSgroupCount());
        // U is not a DNA base, so the whole import fails.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("ACGU", "dna"));
    }

    @Test
    void nucleotidesBondThroughThePhosphorusInPlaceOfItsHydrogen() throws Exception {
        // dAMP, dCMP, dGMP and dTMP sum to C39H57N15O28P4; the three links each remove H2O, giving
        // H51 and O25.
        assertEquals("C39H51N15O25P4", formula(MolImporter.importMol("ACGT", "dna")));
        // AMP, CMP, GMP and UMP sum to C38H55N15O32P4, and the three links bring it down to H49
        // and O29.
        assertEquals("C38H49N15O29P4", formula(MolImporter.importMol("ACGU", "rna")));
    }

    @Test
    void contractedResiduesCountAsTheirAtoms() throws Exception {
        Molecule m = MolImporter.importMol("AGY", "peptide");
        assertEquals("C14H19N3O5", m.getFormula());
        assertEquals(309.32, m.getMass(), 0.01);
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        w.setMolecule(m, false);
        assertEquals("C14H19N3O5", w.formula());
        // 14 + 19 + 3 + 5 = 41, so the count includes the hydrogens.
        assertEquals(41, w.atomCount());
    }

    @Test
    void residueMissingFromTheDictionaryIsAnError() {
        // E is not a DNA residue code, and the message names the code and the sequence type.
        MolFormatException e = assertThrows(MolFormatException.class, () -> MolImporter.importMol(">x\nACGE\n", "fasta:dna"));
        assertTrue(e.getMessage().contains("E is not a valid residue code for DNA"), e.getMessage());
        // J is not in the peptide dictionary.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("AJG", "peptide"));
    }
}
