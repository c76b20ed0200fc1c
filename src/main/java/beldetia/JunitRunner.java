/*
 * Offers several static entry points that each import a molecule from args[0] and run it through
 * one library operation. These are aromatize and valence check, SMILES or CXSMARTS export with
 * re-import, summing implicit hydrogens, or cleaning. The SMILES round-trip methods turn the
 * molecule into text, parse it back and then calculate valences or count hydrogens on the
 * re-imported copy. Each method works only on its own molecules and shares no state with the
 * others.
 */
package beldetia;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.valencecheck.Valence;
import beldetia.core.calculations.valencecheck.ValenceCalculator;
import beldetia.core.calculations.valencecheck.ValenceException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

public class JunitRunner {
    public static void main(String[] args) throws IOException {
        Molecule m = MolImporter.importMol(args[0]);
        m.aromatize(1);

        m.valenceCheck();
    }

    public static void mainForSmilesNightlyTestRadical(String[] args) throws IOException {
        Molecule m = MolImporter.importMol(args[0]);
        ValenceCalculator vc = new ValenceCalculator();
        int i = 0;
        String origsmiles = MolExporter.exportToFormat(m, "smiles");
        // Re-importing the exported SMILES makes both aromatization branches below start from the
        // SMILES-parsed form rather than the file-imported one.
        m = MolImporter.importMol(origsmiles);
        getValences(vc, m);

        Molecule basic = m.cloneMolecule();
        basic.aromatize(1);
        // The round trip for this branch is skipped when any boron atom has a bond of type 4.
        if (!containsAromaticBoron(basic)) {
            String smilesout = MolExporter.exportToFormat(basic, "smiles");
            Molecule reimported = MolImporter.importMol(smilesout);
            getValences(vc, reimported);
        }

        Molecule general = m.cloneMolecule();
        general.aromatize(2);
        String smilesout = MolExporter.exportToFormat(general, "smiles");
        Molecule reimported = MolImporter.importMol(smilesout);
        getValences(vc, reimported);
        i++;

    }

    /**
     * Returns true at the first atom with atomic number 5 that has a bond of type 4, and false for
     * a molecule with no atoms.
     */
    private static boolean containsAromaticBoron(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            if (atom.getAtno() == 5) // B
                if (hasAromBond(atom))
                    return true;
        }
        return false;
    }

    private static boolean hasAromBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond = atom.getBond(i);
            if (bond.getType() == 4)
                return true;
        }
        return false;
    }

    /**
     * The result is indexed like the atoms; when an atom throws ValenceException, the trace is
     * printed and its slot stays null instead of the exception reaching the caller.
     */
    static Valence[] getValences(ValenceCalculator vc, Molecule m) {
        Valence[] valences = new Valence[m.getAtomCount()];
        for (int i = 0; i < valences.length; i++) {
            try {
                valences[i] = vc.calculateFreeValenceElectronCount(m, m.getAtom(i));
            } catch (ValenceException e) {
                e.printStackTrace();
            }
        }
        return valences;
    }

    public static void mainForSmilesNightlyTestImplH(String[] args) throws IOException {
        Molecule m = MolImporter.importMol(args[0]);
        int hCount = getImplicitHcount(m);
        String smiles = MolExporter.exportToFormat(m, "smiles");
        Molecule smilesMol = MolImporter.importMol(smiles);
        hCount = getImplicitHcount(smilesMol);
    }

    /**
     * For example, atoms with implicit counts 3, 2 and 3 give 8, and an empty molecule gives 0.
     */
    private static int getImplicitHcount(Molecule m) {
        int hCount = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom atom = m.getAtom(i);
            hCount += atom.getImplicitHcount();
        }
        return hCount;
    }

    /**
     * Passes when the CXSMARTS text parses back without an exception; the parsed molecule is
     * discarded.
     */
    public static void mainSmartsNigthlyTest(String[] args) throws IOException {
        Molecule molecule = MolImporter.importMol(args[0]);
        String smarts = MolExporter.exportToFormat(molecule, "cxsmarts");
        MolImporter.importMol(smarts);
    }

    public static void mainClean(String[] args) throws IOException {
        Molecule molecule = MolImporter.importMol(args[0]);
        Cleaner.clean(molecule, 2, null);
    }

}
