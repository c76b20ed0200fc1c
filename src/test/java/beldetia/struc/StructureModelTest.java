/*
 * Tests the core structure model in plain molecules: implicit hydrogen counts and valence errors,
 * ring perception, aromatization, fragments, superatom sgroups, reactions and documents, polyline
 * arcs, stereo and element data. Molecules are built by the `mol` helper, which places atoms
 * evenly on a unit circle and reads bonds as (atom, atom, type) triples. `types` and `h` turn the
 * model into strings and counts that the assertions compare. Each test builds its own molecules,
 * so no state is shared between tests.
 */
package beldetia.struc;

import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StructureModelTest {

    /** Atoms by atomic number; bonds as {atom1, atom2, type}. Atoms lie on a circle. */
    static Molecule mol(int[] atnos, int... bonds) {
        Molecule m = new Molecule();
        for (int i = 0; i < atnos.length; i++) {
            double a = 2 * Math.PI * i / atnos.length;
            m.add(new MolAtom(atnos[i], Math.cos(a), Math.sin(a)));
        }
        // The bonds array is read three values at a time; its length must be a multiple of three
        // or the last read goes out of range.
        for (int i = 0; i < bonds.length; i += 3) m.add(new MolBond(m.getAtom(bonds[i]), m.getAtom(bonds[i + 1]), bonds[i + 2]));
        m.setDim(2);
        return m;
    }

    /**
     * Bond types are written in bond index order, one digit per bond, so the benzene tests read
     * aromatic bonds as "4".
     */
    static String types(Molecule m) {
        StringBuilder sb = new StringBuilder();
        for (MolBond b : m.bonds()) sb.append(b.getType());
        return sb.toString();
    }

    static int h(Molecule m, int i) { return m.getAtom(i).getImplicitHcount(); }

    static MolAtom ion(int atno, int charge) {
        MolAtom a = new MolAtom(atno);
        a.setCharge(charge);
        return a;
    }

    @Test
    void implicitHydrogensFollowValenceChargeAndRadicals() {
        // Bonds are C-N single and N=O double, with S and Na unbonded; the expected hydrogens are
        // 3 on C, 0 on N and O, 2 on S and 0 on Na.
        Molecule m = mol(new int[] {6, 7, 8, 16, 11}, 0, 1, 1, 1, 2, 2);   // C-N=O, S, Na
        assertArrayEquals(new int[] {3, 0, 0, 2, 0}, new int[] {h(m, 0), h(m, 1), h(m, 2), h(m, 3), h(m, 4)});
        // Charge changes the count: N+ takes 4, O- takes 1, C+ takes 3 and B- takes 4, and a
        // carbon radical takes 3.
        assertEquals(4, ion(7, 1).getImplicitHcount());
        assertEquals(1, ion(8, -1).getImplicitHcount());
        assertEquals(3, ion(6, 1).getImplicitHcount());
        assertEquals(4, ion(5, -1).getImplicitHcount());
        MolAtom rad = new MolAtom(6);
        rad.setRadical(MolAtom.RAD1);
        assertEquals(3, rad.getImplicitHcount());
        // pentavalent carbon: no hydrogen and a valence error; hypervalent sulfur is fine
        Molecule bad = mol(new int[] {6, 9, 9, 9, 9, 9, 16, 8, 8}, 0, 1, 1, 0, 2, 1, 0, 3, 1, 0, 4, 1, 0, 5, 1, 6, 7, 2, 6, 8, 2);
        bad.valenceCheck();
        assertTrue(bad.getAtom(0).hasValenceError());
        assertEquals(0, h(bad, 0));
        assertFalse(bad.getAtom(6).hasValenceError());
        assertEquals(0, h(bad, 6));
    }

    @Test
    void ringPerception() {
        // cubane: 8 atoms, 12 bonds, SSSR of 5 four-membered rings
        int[] c = new int[8];
        java.util.Arrays.fill(c, 6);
        // Two squares, 0-3 and 4-7, are joined by four rungs. The expected ring count is bonds -
        // atoms + 1 = 12 - 8 + 1 = 5, all four-membered.
        Molecule cubane = mol(c, 0, 1, 1, 1, 2, 1, 2, 3, 1, 3, 0, 1, 4, 5, 1, 5, 6, 1, 6, 7, 1, 7, 4, 1, 0, 4, 1, 1, 5, 1, 2, 6, 1, 3, 7, 1);
        int[][] sssr = cubane.getSSSR();
        assertEquals(5, sssr.length);
        for (int[] r : sssr) assertEquals(4, r.length);
        // spiro-linked 3- and 5-ring with a side chain
        Molecule spiro = mol(new int[] {6, 6, 6, 6, 6, 6, 6, 6}, 0, 1, 1, 1, 2, 1, 2, 0, 1, 0, 3, 1, 3, 4, 1, 4, 5, 1, 5, 6, 1, 6, 0, 1, 6, 7, 1);
        assertArrayEquals(new int[] {3, 3, 3, 5, 5, 5, 5, 0}, spiro.getSmallestRingSizeForIdx());
        assertFalse(spiro.isRingBond(spiro.getBondCount() - 1));
    }

    @Test
    void aromatizeAndDearomatizeKeepHydrogens() {
        Molecule benzene = mol(new int[] {6, 6, 6, 6, 6, 6}, 0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 2, 5, 0, 1);
        benzene.aromatize();
        assertEquals("444444", types(benzene));
        assertEquals(1, h(benzene, 0));
        // After dearomatizing, the six bond types summing to 9 means three single and three double
        // bonds.
        assertTrue(benzene.dearomatize());
        assertEquals(9, types(benzene).chars().map(ch -> ch - '0').sum());
        Molecule pyridine = mol(new int[] {7, 6, 6, 6, 6, 6}, 0, 1, 1, 1, 2, 2, 2, 3, 1, 3, 4, 2, 4, 5, 1, 5, 0, 2);
        pyridine.aromatize();
        assertEquals("444444", types(pyridine));
        // The pyridine nitrogen has no hydrogen, and after dearomatizing its two ring bonds sum to
        // 3, one single and one double.
        assertEquals(0, h(pyridine, 0));
        pyridine.dearomatize();
        assertEquals(3, pyridine.getAtom(0).getBond(0).getType() + pyridine.getAtom(0).getBond(1).getType());
        Molecule pyrrole = mol(new int[] {7, 6, 6, 6, 6}, 0, 1, 1, 1, 2, 2, 2, 3, 1, 3, 4, 2, 4, 0, 1);
        pyrrole.aromatize();
        assertEquals("44444", types(pyrrole));
        // The pyrrole nitrogen keeps its hydrogen, and dearomatizing restores the single, double,
        // single, double, single pattern in bond order.
        assertEquals(1, h(pyrrole, 0));
        pyrrole.dearomatize();
        assertEquals("12121", types(pyrrole));
        Molecule cyclohexadiene = mol(new int[] {6, 6, 6, 6, 6, 6}, 0, 1, 2, 1, 2, 1, 2, 3, 2, 3, 4, 1, 4, 5, 1, 5, 0, 1);
        cyclohexadiene.aromatize();
        // Cyclohexadiene has only two double bonds, so aromatize is expected to leave its bonds
        // unchanged.
        assertEquals("212111", types(cyclohexadiene));
    }

    @Test
    void fragmentsSplitAndFuse() {
        // Bonds C-O and N-Cl give two fragments.
        Molecule m = mol(new int[] {6, 8, 7, 17}, 0, 1, 1, 2, 3, 1);
        assertEquals(2, m.getFragCount());
        assertEquals(2, m.findFrags().length);
        assertEquals(4, m.getAtomCount());
        Molecule[] frags = m.convertToFrags();
        // convertToFrags is expected to empty the source; fusing the pieces back restores the atom
        // and bond counts and makes the molecule the parent of the atoms.
        assertEquals(0, m.getAtomCount());
        m.fuse(frags[1]);
        m.fuse(frags[0]);
        assertEquals(4, m.getAtomCount());
        assertEquals(2, m.getBondCount());
        assertSame(m, m.getAtom(0).getParent());
    }

    @Test
    void superatomContractsAndExpands() {
        // The chain is C-C(=O)-O-C; the superatom takes O 3 and C 4, with attachment point 1 on
        // the oxygen.
        Molecule m = mol(new int[] {6, 6, 8, 8, 6}, 0, 1, 1, 1, 2, 2, 1, 3, 1, 3, 4, 1);
        MolAtom o = m.getAtom(3);
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("OMe");
        sg.addAtom(o);
        sg.addAtom(m.getAtom(4));
        sg.addAttachmentPoint(o, 1);
        assertTrue(sg.contract(0));
        // Contracting turns two atoms into one superatom at index 3, bonded to atom 1.
        assertEquals(4, m.getAtomCount());
        assertEquals("OMe", m.getAtom(3).getSymbol());
        assertSame(m.getAtom(1), sg.getAttachmentPoint(1).getBond().getOtherAtom(sg.getSuperAtom()));
        sg.getBrackets().add(new MBracket(new MPoint(0, 0, 0), new MPoint(1, 1, 0), java.awt.Color.BLACK));
        Molecule copy = m.cloneMolecule();
        // Moving a bracket point in the clone leaves the original at x 0, so the clone does not
        // share that point.
        copy.getSgroup(0).getBrackets().get(0).getPoint(0).setLocation(new DPoint3(5, 5, 0));
        assertEquals(0, sg.getBrackets().get(0).getPoint(0).getLocation().x);
        // Expanding restores 5 atoms and 4 bonds, rebonds the oxygen to atom 1 and moves the
        // attachment point back onto it.
        assertTrue(sg.expand(0));
        assertEquals(5, m.getAtomCount());
        assertEquals(4, m.getBondCount());
        assertSame(m.getAtom(1), o.getBondTo(m.getAtom(1)).getOtherAtom(o));
        assertSame(o, sg.getAttachmentPoint(1).getAtom());
        assertFalse(sg.getAttachmentPoint(1).isEmpty());
        // The clone is still contracted; ungrouping is expected to give the full five atoms in one
        // fragment with no sgroups.
        copy.ungroupSgroups();
        assertEquals(5, copy.getAtomCount());
        assertEquals(1, copy.getFragCount());
        assertEquals(0, copy.getSgroupCount());
    }

    @Test
    void reactionAndDocumentKeepTheirParts() {
        Molecule left = mol(new int[] {6, 8}, 0, 1, 1), right = mol(new int[] {6, 8}, 0, 1, 2);
        // The right copy is shifted 10 in x, so the arrow from 3 to 6 separates it from the left
        // one; its double bond marks it as the product.
        for (MolAtom a : right.getAtomArray()) a.setX(a.getX() + 10);
        Molecule all = left.cloneMolecule();
        all.fuse(right.cloneMolecule());
        RxnMolecule rxn = RxnMolecule.createReaction(all, new MRArrow(new DPoint3(3, 0, 0), new DPoint3(6, 0, 0)), MRArrow.EQUILIBRIUM);
        assertEquals(1, rxn.getReactants().length);
        assertEquals(1, rxn.getProducts().length);
        assertEquals(2, rxn.getProducts()[0].getBond(0).getType());
        assertEquals(MRArrow.EQUILIBRIUM, rxn.getReactionArrowType());
        assertSame(rxn, RxnMolecule.getReaction(rxn));
        assertNull(RxnMolecule.getReaction(left));
        MDocument doc = new MDocument(rxn);
        MTextBox box = new MTextBox();
        doc.addObject(box);
        assertSame(doc, rxn.getDocument());
        // After the box is added, the document is expected to list two objects, and the reaction
        // arrow must be one of them.
        assertEquals(2, doc.getAllObjects().size());
        assertTrue(doc.getAllObjects().contains(rxn.getReactionArrow()));
        doc.removeObject(box);
        assertEquals(1, doc.getAllObjects().size());
    }

    @Test
    void polylineSemicircleMidPointAndClonedArrows() {
        MPolyline l = new MPolyline(new DPoint3(-1, 0, 0), new DPoint3(1, 0, 0));
        // The arc through (0, -1) joins the two ends, giving a 180 degree semicircle whose
        // midpoint is at y -1.
        l.transformArc(new DPoint3(-1, 0, 0), new DPoint3(1, 0, 0), new DPoint3(0, -1, 0), 1);
        assertEquals(180, l.getArcAngle(), 1e-9);
        assertEquals(-1, l.getMidPointLocation(0, null).y, 1e-9); // on the arc through (0, -1)
        MPolyline c = l.clone();
        // The clone's arrow flags and length are changed while the original keeps no arrow and
        // length 1, so they do not share arrow settings.
        c.setArrowFlags(1, MPolyline.ARROW_HEAD);
        c.setArrowLength(1, 2);
        assertEquals(MPolyline.ARROW_NONE, l.getArrowFlags(1));
        assertEquals(1, l.getArrowLength(1));
    }

    @Test
    void stereoFromWedgesAndCoordinates() {
        // The wedge on the C-F bond gives even parity; replacing Br with Cl leaves two equal Cl
        // substituents, and parity is expected to be 0.
        Molecule m = mol(new int[] {6, 9, 17, 35}, 0, 1, MolBond.SINGLE | MolBond.UP, 0, 2, 1, 0, 3, 1);
        m.getAtom(0).setXYZ(0, 0, 0);
        assertEquals(StereoConstants.PARITY_EVEN, m.getParity(0));
        m.getAtom(3).setAtno(17);
        assertEquals(0, m.getParity(0));
        // trans-2-butene drawn as a zigzag
        Molecule b = mol(new int[] {6, 6, 6, 6}, 0, 1, 2, 1, 2, 1, 3, 0, 1);
        // Atom 2 lies above the double bond and atom 3 below it, so the bond is trans; moving atom
        // 3 to y 0.87 puts both on the same side and gives cis.
        double[][] xy = {{0, 0}, {1, 0}, {1.5, 0.87}, {-0.5, -0.87}};
        for (int i = 0; i < 4; i++) b.getAtom(i).setXYZ(xy[i][0], xy[i][1], 0);
        assertEquals(BondPropertyType.DoubleBondStereo.TRANS, b.getEZStereo(b.getBond(0)));
        b.getAtom(3).setXYZ(-0.5, 0.87, 0);
        assertEquals(StereoConstants.CIS, b.getEZStereo(b.getBond(0)).getIntValue());
    }

    @Test
    void elementData() {
        // Chlorine's two isotope abundances are expected to add up to 100 percent; an unknown
        // symbol throws rather than returning a number.
        assertEquals(12.0107, PeriodicSystem.getMass(6), 1e-3);
        assertEquals(2, PeriodicSystem.getIsotopeCount(17));
        assertEquals(100, PeriodicSystem.getAbundance(17, 35) + PeriodicSystem.getAbundance(17, 37), 0.01);
        assertEquals(34.96885, PeriodicSystem.getMass(17, 35), 1e-4);
        assertTrue(PeriodicSystem.isMetal(26));
        assertFalse(PeriodicSystem.isMetal(14));
        assertThrows(IllegalArgumentException.class, () -> PeriodicSystem.findAtomicNumber("Xx"));
    }
}
