/*
 * Writes SKC binary files byte by byte into memory and parses them with MolImporter in the "skc"
 * format. The tests check names, charges, superatom S-groups and their expansion, rectangles and
 * styled text boxes, isotopes, R-groups with R-logic, and reactions split by an arrow. Each test
 * appends records to the out stream through rec and the atom and bond helpers. read() then adds a
 * terminating zero byte and parses the first molecule. JUnit makes a new instance for each test by
 * default, so out starts empty every time. Record codes 0x13 and 0x14 bracket nested groups of
 * records in the tests.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SkcImportTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** A record: code, little-endian size (data + 2), data. */
    private void rec(int code, byte... data) {
        // A code of 0xFF or more is escaped as 0xFF followed by code minus 0xFF, so 300 is written
        // as 0xFF, 45; every code used in these tests is below 0xFF and takes one byte.
        if (code >= 0xFF) {
            out.write(0xFF);
        }
        out.write(code >= 0xFF ? code - 0xFF : code);
        // The size counts the data plus 2 and is written low byte first; write keeps only the low
        // 8 bits, so five data bytes give 7 then 0.
        out.write(data.length + 2);
        out.write((data.length + 2) >> 8);
        out.write(data, 0, data.length);
    }

    /**
     * Each int is cut to 16 bits and stored little-endian, so le(275, 0, 1) yields six bytes.
     */
    private static byte[] le(int... shorts) {
        ByteBuffer b = ByteBuffer.allocate(2 * shorts.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : shorts) {
            b.putShort((short) s);
        }
        return b.array();
    }

    /**
     * Record 23 carries the atomic number as one short, and record 22 carries x and y as two
     * little-endian floats.
     */
    private void atom(int atno, float x, float y) {
        rec(3, (byte) 33);
        rec(23, le(atno));
        rec(22, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(x).putFloat(y).array());
    }

    /**
     * Record 39 holds both atom indices as shorts, and record 40 holds the bond type as a single
     * byte.
     */
    private void bond(int a1, int a2, int type) {
        rec(3, (byte) 32);
        rec(39, le(a1, a2));
        rec(40, (byte) type);
    }

    private Molecule read() throws IOException {
        // read() appends the terminator to out, so it must be called only once per test.
        out.write(0);
        // Only the first molecule is read; try-with-resources closes the importer.
        try (MolImporter mi = new MolImporter(new ByteArrayInputStream(out.toByteArray()), "skc")) {
            return mi.read();
        }
    }

    @Test
    void readsMoleculeWithChargeAndSuperatom() throws IOException {
        rec(1, (byte) 1);
        rec(64, (byte) 4, (byte) 't', (byte) 'e', (byte) 's', (byte) 't');
        rec(3, (byte) 12);
        rec(0x13);
        atom(6, 0, 0);
        atom(7, 130, 0);
        rec(27, (byte) 17);
        // A superatom: its name follows in record 25, record 60 refers to its bond, and the nested
        // 0x13 block holds its expanded atoms.
        atom(272, -130, 0);              // superatom COOH, bonded by bond 4
        rec(25, (byte) 4, (byte) 'C', (byte) 'O', (byte) 'O', (byte) 'H');
        rec(60, (byte) 1, (byte) 4, (byte) 0);
        rec(0x13);
        atom(6, -130, 0);
        atom(8, -195, -112);
        atom(8, -195, 112);
        bond(0, 1, 2);
        bond(0, 2, 1);
        rec(3, (byte) 34);               // contracted superatom S-group, attachment atom 0 with order 1
        rec(54, (byte) 2);
        rec(61, (byte) 1);
        rec(164, (byte) 1, (byte) 0, (byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 'a', (byte) 1, (byte) 0);
        rec(0x14);
        bond(0, 1, 1);
        bond(0, 2, 1);
        rec(0x14);
        Molecule m = read();
        assertEquals("test", m.getName());
        assertEquals(1, m.getAtom(1).getCharge());
        assertEquals("COOH", m.getAtom(2).getSymbol());
        // Before expansion the contracted COOH counts as one atom; afterwards its three atoms
        // replace it, giving 2 + 3 = 5.
        assertEquals(3, m.getAtomCount());
        m.expandSgroups();
        assertEquals(5, m.getAtomCount());
        // The assertion walks two ligand steps from atom 0 and expects oxygen at the end.
        assertEquals(8, m.getAtom(0).getLigand(1).getLigand(1).getAtno()); // C-C(=O)O
    }

    @Test
    void readsDrawingWithShapeAndStyledText() throws IOException {
        rec(1, (byte) 1);
        atom(6, 0, 0);                   // a structure of loose atoms
        rec(3, (byte) 2);                // rectangle
        rec(13, le(0, 0, 260, 1298));
        rec(88, (byte) 255, (byte) 0, (byte) 0);
        rec(3, (byte) 9);                // text box "Hi": 35 byte style record (Arial, bold, 10 pt), text, style indices
        byte[] t = new byte[67];
        t[0] = 67;
        t[14] = 2;
        t[18] = 1;
        t[26] = 34;
        System.arraycopy("Arial".getBytes(), 0, t, 28, 5);
        t[60] = 1;
        t[61] = 100;
        t[63] = 'H';
        t[64] = 'i';
        rec(21, t);
        rec(13, le(0, 200, 260, 330));
        out.write(0);
        // nextDoc is used instead of read() to keep the graphics objects, so the terminator is
        // written by hand here.
        MDocument doc = new MolImporter(new ByteArrayInputStream(out.toByteArray()), "skc").nextDoc();
        assertEquals(1, doc.getPrimaryMolecule().getAtomCount());
        // The single loose atom becomes the primary molecule; the rectangle and the text box are
        // the two objects, in file order.
        assertEquals(2, doc.getAllObjects().size());
        MRectangle r = (MRectangle) doc.getAllObjects().get(0);
        assertEquals(Color.RED, r.getLineColor());
        // Worked example: the rectangle's far corner at 1298 units scales to 1298 / 129.8 × 1.54 =
        // 15.4, then is negated because y points upwards.
        assertEquals(-15.4, r.getPoint(2).getLocation().y, 1e-9); // y upwards, 129.8 units a bond of 1.54
        MTextBox box = (MTextBox) doc.getAllObjects().get(1);
        assertEquals("Hi", box.getText());
        assertEquals(MTextBox.ALIGN_CENTER, box.getHorizontalAlignment());
        assertTrue(box.getTextDocument().getSection(0).getAttributes().getFont().isBold());
    }

    @Test
    void readsAminoAcidSuperatomMissingFromDictionary() throws IOException {
        rec(1, (byte) 1);
        rec(3, (byte) 12);
        rec(0x13);
        atom(6, 0, 0);
        atom(272, -130, 0);              // amino acid superatom "Qqq", bonded by bond 2
        rec(25, (byte) 3, (byte) 'Q', (byte) 'q', (byte) 'q');
        rec(60, (byte) 1, (byte) 2, (byte) 0);
        rec(0x13);
        atom(6, -130, 0);
        atom(8, -195, -112);
        bond(0, 1, 1);
        rec(3, (byte) 34);
        rec(54, (byte) 2);
        rec(61, (byte) 1);
        rec(202, (byte) 2, (byte) 'A', (byte) 'A');
        rec(164, (byte) 1, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (byte) 'a', (byte) 1, (byte) 0);
        rec(0x14);
        bond(0, 1, 1);
        rec(0x14);
        Molecule m = read();
        // The name "Qqq" has no dictionary entry, yet it must survive as the atom symbol.
        assertEquals("Qqq", m.getAtom(1).getSymbol());
    }

    @Test
    void isotopeZeroMeansNoIsotope() throws IOException {
        rec(1, (byte) 1);
        atom(6, 0, 0);
        // Record 29 with value 0 after the first atom must leave its mass number at 0.
        rec(29, (byte) 0);
        atom(6, 130, 0);
        rec(29, (byte) 20);              // 19 + 1 above the rounded mass: 13C
        Molecule m = read();
        assertEquals(0, m.getAtom(0).getMassno());
        assertEquals(13, m.getAtom(1).getMassno());
    }

    @Test
    void refusesSuperatomWithoutAttachmentRecord() {
        rec(1, (byte) 1);
        rec(3, (byte) 12);
        rec(0x13);
        atom(272, 0, 0);
        rec(25, (byte) 1, (byte) 'X');
        rec(0x13);
        atom(6, 0, 0);
        rec(3, (byte) 34);
        rec(54, (byte) 2);
        rec(61, (byte) 1);
        rec(0x14);
        rec(0x14);
        assertThrows(MolFormatException.class, this::read);
    }

    @Test
    void readsMarkushStructureWithRLogic() throws IOException {
        rec(1, (byte) 1);
        rec(3, (byte) 12);
        rec(0x13);
        atom(6, 0, 0);
        atom(275, 130, 0);
        // Record 23 for the R atom carries two extra shorts besides the atomic number; here they
        // make it R1.
        rec(23, le(275, 0, 1));          // R1
        bond(0, 1, 1);
        rec(0x14);
        rec(3, (byte) 12);               // member of R1
        // Record 59 ties this fragment to R-group 1 as a member.
        rec(59, (byte) 1);
        rec(0x13);
        atom(8, 400, 0);
        rec(53, (byte) 1);               // attachment point 1
        rec(0x14);
        rec(3, (byte) 20);               // R1: range ">0", rest H, no if-then
        rec(50, (byte) 1, (byte) 1, (byte) 2, (byte) '>', (byte) '0', (byte) 1, (byte) 0);
        // The R-group records make read() return an RgMolecule rather than a plain Molecule.
        RgMolecule rg = (RgMolecule) read();
        assertEquals("R1", rg.getRoot().getAtom(1).getSymbol());
        assertEquals(8, rg.getRgroupMember(rg.findRgroupIndex(1), 0).getAtom(0).getAtno());
        assertEquals(1, rg.getMaxAttachmentPointOrder(rg.findRgroupIndex(1)));
        // The R-logic is stored as a molecule property keyed by "RLOGIC" and the group number.
        assertEquals("0 1 >0", rg.getProperty("RLOGIC 1"));
    }

    @Test
    void readsReactionBySidesOfArrow() throws IOException {
        rec(1, (byte) 1);
        rec(3, (byte) 12);
        rec(0x13);
        atom(6, 0, 0);
        atom(8, 130, 0);
        bond(0, 1, 2);
        rec(0x14);
        // The object of type 14 spans x 300 to 600; the fragment left of it (x 0 to 130) becomes
        // the reactant and the one right of it (x 800 to 930) the product.
        rec(3, (byte) 14);
        rec(13, le(300, 0, 600, 0));
        rec(3, (byte) 12);
        rec(0x13);
        atom(6, 800, 0);
        atom(8, 930, 0);
        bond(0, 1, 1);
        rec(0x14);
        RxnMolecule r = (RxnMolecule) read();
        assertEquals(1, r.getReactants().length);
        assertEquals(1, r.getProducts().length);
        // The double bond of the first fragment must stay with the reactant, and the single bond
        // with the product.
        assertEquals(2, r.getReactants()[0].getBond(0).getType());
        assertEquals(1, r.getProducts()[0].getBond(0).getType());
    }
}
