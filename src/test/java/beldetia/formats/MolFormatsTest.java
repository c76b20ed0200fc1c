/*
 * Reads and writes molecules through the main file formats, checking what each one keeps: charges,
 * wedges, isotopes, aromatic rings, cis/trans marks, chiral flags, query atoms, labels and SD data
 * fields. Most tests export a molecule and read it back with format detection, then compare
 * counts, flags or the SMILES text. Other tests cover builder option strings, records read in
 * order from one stream, and input that must raise a format error.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.io.formats.fasta.FastaImporter;
import beldetia.naming.n2s.util.Formats;
import beldetia.marvin.io.formats.inchi.InchiExporter;
import beldetia.marvin.io.formats.inchi.InchiKeyExporter;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.io.formats.smiles.SmilesImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MolFormatsTest {

    /**
     * A CXSMILES prolinate with 2D coordinates for all eight atoms and one wedge-up mark; atom 0
     * carries the negative charge.
     */
    private static final String MOL = "[O-]C(=O)[C@@H]1CCCN1 |(0,0,;1,0,;1.5,0.87,;1.5,-0.87,;3,-0.87,;3.5,0.5,;2.5,1.5,;1.5,0.2,),wU:3.2|";

    /**
     * Counts bonds whose first stereo bits are exactly UP, so plain and wedge-down bonds add
     * nothing.
     */
    private static int stereoBonds(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getBondCount(); i++) {
            n += (m.getBond(i).getFlags() & MolBond.STEREO1_MASK) == MolBond.UP ? 1 : 0;
        }
        return n;
    }

    /**
     * Atom 0 is the carboxylate oxygen, so it must still have charge -1, and one wedge must
     * survive.
     */
    private static void assertSame(Molecule a, Molecule b, String fmt) {
        assertEquals(a.getAtomCount(), b.getAtomCount(), fmt);
        assertEquals(a.getBondCount(), b.getBondCount(), fmt);
        assertEquals(-1, b.getAtom(0).getCharge(), fmt);
        assertEquals(1, stereoBonds(b), fmt);
    }

    @Test
    void eachFormatReadsBackWhatItWrote() throws Exception {
        Molecule m = MolImporter.importMol(MOL, "cxsmiles");
        assertEquals(1, stereoBonds(m));
        for (String fmt : new String[] {"mrv", "mol", "sdf", "cxsmiles"}) {
            String s = MolExporter.exportToFormat(m, fmt);
            // No format is given here, so the importer has to recognise each exported text by
            // itself.
            assertSame(m, MolImporter.importMol(s), fmt);
        }
    }

    @Test
    void smilesKeepsAromaticRingsIsotopesAndStereoMarks() throws Exception {
        Molecule m = MolImporter.importMol("[13CH3]c1ccc(cc1)/C=C/[C@@H](N)C(=O)O");
        String s = MolExporter.exportToFormat(m, "smiles");
        Molecule r = MolImporter.importMol(s);
        // One round trip must give the same SMILES again, so the writer's output is stable.
        assertEquals(s, MolExporter.exportToFormat(r, "smiles"));
        assertTrue(s.contains("[13CH3]") && s.contains("c1ccc") && s.contains("@"), s);
        // /C=C/ and \C=C\ both mean trans, so either spelling passes.
        assertTrue(s.matches("(?s).*(/C=C/|\\\\C=C\\\\).*"), s);
        Molecule cis = MolImporter.importMol("F/C=C\\F");
        // Cis and trans difluoroethene must be written differently.
        assertNotEquals(MolExporter.exportToFormat(cis, "smiles"), MolExporter.exportToFormat(MolImporter.importMol("F/C=C/F"), "smiles"));
    }

    @Test
    void mrvKeepsTheCisTransOfA0DDoubleBond() throws Exception {
        // The SMILES gives no coordinates, so the double bond's cis/trans must survive the MRV
        // file without them.
        Molecule m = MolImporter.importMol("C[C@@H](Cl)/C=C/C");
        Molecule r = MolImporter.importMol(MolExporter.exportToFormat(m, "mrv"));
        assertEquals(MolExporter.exportToFormat(m, "smiles"), MolExporter.exportToFormat(r, "smiles"));
    }

    @Test
    void smilesStereoIsAbsoluteSoTheMolfileHasTheChiralFlag() throws Exception {
        String mol = MolExporter.exportToFormat(MolImporter.importMol("C[C@@H](C(=O)O)N"), "mol");
        // Characters 13 to 15 of the molfile's counts line are the chiral flag: 1 when the SMILES
        // has a stereo mark, 0 without one.
        assertEquals("  1", mol.split("\n")[3].substring(12, 15), mol);
        mol = MolExporter.exportToFormat(MolImporter.importMol("CC(C(=O)O)N"), "mol");
        assertEquals("  0", mol.split("\n")[3].substring(12, 15), mol);
    }

    @Test
    void atomTypePatternsGiveQueryAtoms() throws Exception {
        Molecule q = new Molecule();
        // Read as a query: an atom list with connectivity and ring primitives, a mapped oxygen
        // with one hydrogen, and an any-atom joined by an any-bond.
        new SmilesImport().readMol("[C,N;X3;R][#8;H1:1]~*", q);
        assertArrayEquals(new int[] {6, 7}, q.getAtom(0).getList());
        assertEquals(MolAtom.LIST, q.getAtom(0).getAtno());
        assertEquals(3, q.getAtom(0).getQPropAsInt("X"));
        // A bare R primitive is stored as 256, and the SMARTS export writes it back as R256.
        assertEquals(256, q.getAtom(0).getQPropAsInt("R"));
        assertEquals(1, q.getAtom(1).getQPropAsInt("H"));
        assertEquals(1, q.getAtom(1).getAtomMap());
        assertEquals(MolAtom.ANY, q.getAtom(2).getAtno());
        assertEquals(MolBond.ANY, q.getBond(1).getType());
        // The export puts R before X and writes #8 as O.
        assertEquals("[C,N;R256;X3][O;H1:1]~*", MolExporter.exportToFormat(q, "smarts").trim());
        assertEquals(5, new SmilesImporter().importFromString("CCCCC").getAtomCount());
    }

    @Test
    void namingFormatsReadCxsmilesLabelsAndExportThroughTheRegistry() throws Exception {
        // The $...$ part puts label X on atom 5, the carboxylate oxygen.
        Molecule m = Formats.importCxSmiles("C[C@H](O)C(=O)[O-] |$;;;;;X$|");
        assertEquals("X", m.getAtom(5).getAliasstr());
        // The label is not written into plain SMILES, so the output is the bare structure.
        assertEquals("C[C@H](O)C(=O)[O-]", Formats.export(m, "smiles"));
        m.getAtom(0).putProperty("p", "1");
        // An atom property shows up in the display string as atomProp with atom index, key and
        // value.
        assertTrue(Formats.display(m).contains(",atomProp:0.p.1|"), Formats.display(m));
    }

    @Test
    void typedOptionsRenderTheFormatString() {
        assertEquals("inchikey:SAbs,Woff", InchiKeyExporter.builder().forceAbsoluteStereo().hideWarnings().build().toString());
        assertEquals("inchi:Key,SAbs", InchiExporter.builder().exportInchiKey().forceAbsoluteStereo().build().toString());
        assertEquals("fasta:dna", FastaImporter.builder().sequenceType(FastaImporter.SequenceType.DNA).build().toString());
    }

    @Test
    void sdfHoldsSeveralRecordsWithDataFields() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter me = new MolExporter(out, "sdf");
        for (String smi : new String[] {"CCO", "c1ccccc1"}) {
            Molecule m = MolImporter.importMol(smi);
            m.setProperty("ID", "mol-" + smi);
            me.write(m);
        }
        me.close();
        // A null format makes the importer detect SDF from the bytes.
        MolImporter mi = new MolImporter(new ByteArrayInputStream(out.toByteArray()), null);
        Molecule first = mi.read();
        Molecule second = mi.read();
        // After the last record read returns null instead of throwing.
        assertNull(mi.read());
        // Ethanol has three heavy atoms, which shows that hydrogens are not added on the way.
        assertEquals(3, first.getAtomCount());
        assertEquals("mol-c1ccccc1", second.getProperty("ID"));
    }

    @Test
    void unrecognisableInputIsAFormatError() {
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("this is not a molecule"));
        // Ring bond 1 is opened but never closed.
        assertThrows(MolFormatException.class, () -> MolImporter.importMol("C1CC", "smiles"));
        // An unknown format name fails in the constructor, before anything is read.
        assertThrows(MolFormatException.class, () -> new MolImporter(
                new ByteArrayInputStream("C".getBytes(StandardCharsets.UTF_8)), "nosuchformat"));
    }
}
