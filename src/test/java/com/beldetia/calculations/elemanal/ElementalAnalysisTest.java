/*
 * Tests elemental analysis of formula strings and molecules. One group of tests covers formula
 * text parsed into an analysis of canonical formula, atom counts, average and exact mass, and
 * isotope peaks. Another covers the legacy calculator and its wrapper applied to molecules, with
 * implicit hydrogens, disconnected fragments, imported sequences, pseudo-atom aliases and R-group
 * queries. Invalid formula text is expected to throw InvalidFormulaException.
 */
package com.beldetia.calculations.elemanal;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.formats.MolImporter;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import com.beldetia.calculations.elemanal.formula.tree.InvalidFormulaException;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ElementalAnalysisTest {

    /** Atoms by atomic number; single bonds as atom index pairs. */
    static Molecule mol(int[] atnos, int... bonds) {
        Molecule m = new Molecule();
        for (int z : atnos) m.add(new MolAtom(z));
        for (int i = 0; i < bonds.length; i += 2) m.add(new MolBond(m.getAtom(bonds[i]), m.getAtom(bonds[i + 1])));
        return m;
    }

    @Test
    void glucoseFormulaMassCompositionAndIsotopePeaks() {
        ElementalAnalysis a = MolecularFormulas.createAnalysis("C6H12O6");
        assertEquals("C6H12O6", a.formula());
        assertEquals(24, a.atomCount().intValue());
        // BigDecimal.equals also compares scale, so the mass must come back with exactly four
        // decimals.
        assertEquals(new BigDecimal("180.1561"), a.mass());
        assertEquals(180.06339, a.exactMass().doubleValue(), 1e-5);
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        w.setMolecule("C6H12O6");
        assertEquals("C (40.00%), H (6.71%), O (53.29%)", w.composition(2));
        // The first entry is expected to be the monoisotopic peak at 180.0634 with 92.26 percent,
        // and all entries together add up to 100.
        Map.Entry<BigDecimal, BigDecimal> first = a.isotopeDistribution().entrySet().iterator().next();
        assertEquals(180.0634, first.getKey().doubleValue(), 1e-4);
        assertEquals(92.26, first.getValue().doubleValue(), 0.01);
        assertEquals(100, a.isotopeDistribution().values().stream().mapToDouble(BigDecimal::doubleValue).sum(), 1e-3);
    }

    @Test
    void nominalIsotopePeaksOfALongAlkaneAreItsMassNumbers() {
        ElementalAnalysisCalc legacy = new ElementalAnalysisCalc();
        // The nominal mass is 40 * 12 + 82 * 1 = 562. The flag picks exact-mass peaks (562.64...)
        // or integer mass numbers, with the next peak at 563.
        legacy.setMolecule("C40H82");
        assertTrue(legacy.calcIsotopeDistribution(true).get(0).toString().startsWith("(562.64"));
        assertTrue(legacy.calcIsotopeDistribution(false).get(0).toString().startsWith("(562, "));
        assertTrue(legacy.calcIsotopeDistribution(false).get(1).toString().startsWith("(563, "));
    }

    @Test
    void deuteriumIsAnIsotopeOfHydrogen() {
        ElementalAnalysis a = MolecularFormulas.createAnalysis("CD3OD");
        // The new analysis keeps deuterium as [2H], with four atoms of mass number 2, while the
        // legacy calculator writes plain CH4O unless the isotope formula is asked for.
        assertEquals("C[2H]4O", a.formula());
        assertEquals(4, a.atomCount(1, 2).intValue());
        assertEquals(0, a.atomCount(1, 0).intValue());
        assertEquals(new BigDecimal("36.05132173"), a.exactMass());
        ElementalAnalysisCalc legacy = new ElementalAnalysisCalc();
        legacy.setMolecule("CD3OD");
        assertEquals("CH4O", legacy.formula());
        assertEquals("CD4O", legacy.isotopeFormula(true));
        assertEquals(36.0665, legacy.mass(), 1e-9);
    }

    @Test
    void parenthesesChargesAndHydrates() {
        ElementalAnalysis a = MolecularFormulas.createAnalysis("(CH3)4[N+]");
        // The parentheses expand to 4 C and 12 H, plus 1 N, for 17 atoms. The hydrate dot merges
        // terms (O 4 + 5 = 9, H 10), and the group multiplier gives O12 S3.
        assertEquals("C4H12[N+]", a.formula());
        assertEquals(17, a.atomCount().intValue());
        assertEquals(1, a.atomCount(7).intValue());
        assertEquals("CuH10O9S", MolecularFormulas.createAnalysis("CuSO4.5H2O").formula());
        assertEquals("[Fe+3]2O12S3", MolecularFormulas.createAnalysis("[Fe+3]2(SO4)3").formula());
    }

    @Test
    void invalidFormulas() {
        for (String f : new String[] {"C6H12O6)", "(CH3", "c6", "[13Xx]", "", "C2H5-"}) {
            // The formula is passed as the failure message, so a failing case names itself.
            assertThrows(InvalidFormulaException.class, () -> MolecularFormulas.createAnalysis(f), f);
        }
    }

    @Test
    void wrapperCountsImplicitHydrogensAndFragments() {
        // Bonds C-C and C-O make ethanol; the two lone oxygens become waters once implicit
        // hydrogens are added, giving H 6 + 2 + 2 = 10.
        Molecule m = mol(new int[] {6, 6, 8, 8, 8}, 0, 1, 1, 2);   // ethanol and two waters
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        w.setMolecule(m, true);
        assertEquals("C2H10O3", w.formula());
        assertEquals("C2H6O.H2O.H2O", w.dotDisconnectedFormula());
        assertEquals("(C2H6O)1.(H2O)2", w.dotDisconnectedFormulaWithGrouping());
        w.setMolecule(m, false);
        assertEquals("C2H6O.H2O.H2O", w.dotDisconnectedFormula());
        // The expected atom count, 15, is 9 for C2H6O plus 3 for each water.
        assertEquals(15, w.atomCount());
    }

    @Test
    void wrapperGivesTheFragmentFormulasOfContractedSequences() throws Exception {
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        // Imported sequences are expected to give one formula each, with no dot-separated parts.
        w.setMolecule(MolImporter.importMol("AGY", "peptide"), true);
        assertEquals("C14H19N3O5", w.dotDisconnectedFormula());
        assertEquals("(C14H19N3O5)1", w.dotDisconnectedFormulaWithGrouping());
        w.setMolecule(MolImporter.importMol("ACGT", "dna"), true);
        assertEquals("C39H51N15O25P4", w.dotDisconnectedFormula());
    }

    @Test
    void wrapperReadsPseudoAtomAliasesAsFormulas() {
        Molecule m = mol(new int[] {6, MolAtom.PSEUDO}, 0, 1);
        // CH3 plus the alias COOH gives C2H4O2.
        m.getAtom(1).setAliasstr("COOH");
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        w.setMolecule(m, true);
        assertEquals("C2H4O2", w.formula());
        m.getAtom(1).setAliasstr("C(");              // not a formula: the legacy engine skips the pseudo atom
        w.setMolecule(m, true);
        // With the alias skipped, only the methyl carbon and its three hydrogens remain.
        assertEquals("CH3", w.formula());
    }

    @Test
    void rgroupQueryEnumeratesMembers() {
        RgMolecule rg = new RgMolecule();
        Molecule root = mol(new int[] {6, MolAtom.RGROUP}, 0, 1);
        // The root is C bonded to R1, whose members are a lone O and a lone N, each attached at
        // point 1.
        root.getAtom(1).setRgroup(1);
        rg.setRoot(root);
        for (int z : new int[] {8, 7}) {
            Molecule member = mol(new int[] {z});
            member.getAtom(0).setAttach(1);
            rg.addRgroup(1, member);
        }
        LegacyElementalAnalysisWrapper w = new LegacyElementalAnalysisWrapper();
        w.setMolecule(rg, true);
        // The wrapper's formula CH4O matches the oxygen member, methanol.
        assertEquals("CH4O", w.formula());
        MolEnumerator e = new MarkushEnumeratorFactory(0).createEnumerator(rg);
        e.nextElement();
        // The enumerator gives two molecules; the second is the nitrogen member, where C takes 3
        // hydrogens and N takes 2, for 5.
        Molecule second = e.nextElement();
        assertFalse(e.hasMoreElements());
        assertEquals(5, second.getAtom(1).getImplicitHcount() + second.getAtom(0).getImplicitHcount());
    }
}
