package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.formats.MolImporter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.SuperatomSgroup;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.util.HashMap;
import java.util.Map;

import javax.swing.text.BadLocationException;

/**
 * Writes the edited label to the atom: an element symbol changes the element, a known abbreviation (COOH, Me,
 * Ph, ...) puts a contracted group of that name in place of the atom, and with the tool bar's boxes the text
 * becomes the atom's alias or a pseudo atom.
 */
class LabelSaver {

    /** Abbreviations and their structure (SMILES, attached by the first atom). */
    private static final Map<String, String> GROUPS = new HashMap<>();

    static {
        // Name and SMILES pairs, read two at a time; the array must keep an even length, or the
        // loop reads past its end.
        String[] g = {"Me", "C", "Et", "CC", "Pr", "CCC", "iPr", "C(C)C", "tBu", "C(C)(C)C", "Ph", "c1ccccc1",
            "OH", "O", "OMe", "OC", "COOH", "C(=O)O", "CO2H", "C(=O)O", "CHO", "C=O", "Ac", "C(C)=O", "NH2", "N",
            "NO2", "[N+](=O)[O-]", "CN", "C#N", "CF3", "C(F)(F)F", "SO3H", "S(=O)(=O)O"};
        for (int i = 0; i < g.length; i += 2) {
            GROUPS.put(g[i], g[i + 1]);
        }
    }

    /** Applies the label; false (with the context's error message set) if the text means nothing. */
    boolean save(LabelEditorContext context) {
        MolAtom atom = context.getAtom();
        String text;
        try {
            // Trimmed, so a label of only spaces counts as empty.
            text = context.getDocument().getText(0, context.getDocument().getLength()).trim();
        } catch (BadLocationException e) {
            return false;
        }
        context.resetContextErrorMessage();
        Object align = context.getToolbar().getAtomLabelAlignment();
        // The alignment is stored before the empty check, so an emptied label still saves it; a
        // null alignment is stored as null.
        atom.putProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString(), align == null ? null : align.toString());
        if (text.isEmpty()) {
            return true;
        }
        // The pseudo box wins when both boxes are ticked.
        if (context.getToolbar().getPseudoCheckBox().isSelected()) {
            atom.setAtno(MolAtom.PSEUDO);
            atom.setAliasstr(text);
            return true;
        }
        if (context.getToolbar().getAliasCheckBox().isSelected()) {
            atom.setAliasstr(text);
            return true;
        }
        // A text that is both an element symbol and a group name, such as Ac, becomes the element
        // only if the atom already is that element; otherwise it becomes the group.
        if (!GROUPS.containsKey(text) || text.equals(PeriodicSystem.getSymbol(atom.getAtno()))) {
            try {
                atom.setAtno(PeriodicSystem.findAtomicNumber(text));
                // Choosing an element drops any alias the atom had.
                atom.setAliasstr(null);
                return true;
            } catch (IllegalArgumentException notAnElement) {
                // an abbreviation, or nothing
            }
        }
        String smiles = GROUPS.get(text);
        // A group can only be fused into a Molecule parent.
        if (smiles == null || !(atom.getParent() instanceof Molecule)) {
            context.setContextErrorMessage("Unknown label: " + text);
            return false;
        }
        try {
            replaceByGroup(atom, (Molecule) atom.getParent(), text, MolImporter.importMol(smiles, "smiles"));
        } catch (Exception e) {
            context.setContextErrorMessage("Cannot make group " + text + ": " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Puts the group's first atom where the atom was, moves every bond of the atom onto that first
     * atom, removes the atom and shows the group contracted under its name.
     */
    private static void replaceByGroup(MolAtom atom, Molecule mol, String name, Molecule g) {
        g.clean(2, null);
        MolAtom[] ga = g.getAtomArray();
        DPoint3 at = atom.getLocation();
        DPoint3 first = ga[0].getLocation();
        for (MolAtom a : ga) {
            // Shifts the group so its first atom lands on the atom, with z set to 0. Example:
            // first atom at (1, 2), atom at (5, 5): a group atom at (3, 1) moves to (7, 4).
            a.setLocation(new DPoint3(a.getX() - first.x + at.x, a.getY() - first.y + at.y, 0));
        }
        mol.fuse(g);
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        sg.setSubscript(name);
        // The atom array was taken before the fuse and still holds the same atom objects, now
        // inside mol.
        for (MolAtom a : ga) {
            sg.addAtom(a);
        }
        for (MolBond b : atom.getBondArray()) {
            MolAtom other = b.getOtherAtom(atom);
            mol.removeBond(b);
            mol.add(new MolBond(other, ga[0], b.getFlags()));
            // One attachment point is added per former bond, all on the first group atom.
            sg.addAttachmentPoint(ga[0], 0);
        }
        // The atom is removed only after its bonds have been rebuilt on the group.
        mol.removeAtom(atom);
        mol.addSgroup(sg);
        sg.contract(0);
    }
}
