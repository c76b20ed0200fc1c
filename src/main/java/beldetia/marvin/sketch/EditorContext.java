package beldetia.marvin.sketch;

import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.List;

/**
 * What a command or tool works on: the editor's document and molecule, its selection (the atoms flagged selected)
 * and the object under the mouse.
 */
public class EditorContext {

    private final MolEditor editor;
    private Object dataSgroupObject;

    public EditorContext(MolEditor editor) {
        this.editor = editor;
    }

    /** Records the document as a step of the editor's history. */
    public void historize() {
        // Always passes true, so every call pushes an undo step and clears redo.
        editor.historize(true);
    }

    public void undo() {
        editor.undo();
    }

    public void redo() {
        editor.redo();
    }

    public MDocument getDocument() {
        return editor.getDocument();
    }

    /** The molecule of the document. */
    public Molecule getContainedMolecule() {
        return editor.getMol();
    }

    /** The molecule the current tool places, or an empty one. */
    public Molecule getPiece() {
        // Never null: without a tool or a piece this returns a new empty molecule, and changes to
        // it are not kept.
        Molecule p = editor.getTool() == null ? null : editor.getTool().getPiece();
        return p != null ? p : new Molecule();
    }

    public PointedObject getPointedObject() {
        return editor.getPointedObject();
    }

    /** The selected atoms and the bonds between them, as a document over a selection graph. */
    public MDocument getSelection() {
        SelectionMolecule sel = new SelectionMolecule();
        // The graph union, so atoms of every graph of the molecule are checked.
        MoleculeGraph g = getContainedMolecule().getGraphUnion();
        for (MolAtom a : g.getAtomArray()) {
            if (a.isSelected()) {
                sel.add(a);
            }
        }
        for (MolBond b : g.getBondArray()) {
            // A bond belongs to the selection only if both of its atoms are selected.
            if (b.getAtom1().isSelected() && b.getAtom2().isSelected()) {
                sel.add(b);
            }
        }
        // Each call builds a new document by walking all atoms and bonds.
        return new MDocument(sel);
    }

    public boolean hasSelection() {
        // Builds the whole selection just to test whether it is empty.
        return !getSelection().isEmpty();
    }

    /** The molecule that holds the selection. */
    public Molecule getMolSelection() {
        return getContainedMolecule();
    }

    public void unselect() {
        // Clears only the atom flags, since the selection is derived from atoms.
        for (MolAtom a : getContainedMolecule().getGraphUnion().getAtomArray()) {
            a.setSelected(false);
        }
    }

    /** The S-group under the mouse, or null. */
    public SgroupPO getSgroupPO() {
        PointedObject po = getPointedObject();
        return po instanceof SgroupPO ? (SgroupPO) po : null;
    }

    /** The smallest S-group that holds both atoms of the bond, or null. */
    public SgroupPO getSgroupPOfor(BondPO bpo) {
        MolBond b = bpo.getBond();
        Sgroup best = null;
        for (Sgroup s : getContainedMolecule().getSgroupArray()) {
            // Only a strictly smaller S-group replaces the best, so among S-groups of equal size
            // the first in array order wins.
            if (s.hasAtom(b.getAtom1()) && s.hasAtom(b.getAtom2()) && (best == null || s.getAtomCount() < best.getAtomCount())) {
                best = s;
            }
        }
        return best == null ? null : new SgroupPO(best);
    }

    public void setPointedSgroups(List<Sgroup> sgroups) {
        // Without a tool, the list is dropped.
        if (editor.getTool() != null) {
            editor.getTool().setPointedSgroups(sgroups);
        }
    }

    /** The data S-group whose field is being edited (null: none). */
    public void setDataSgroupObject(Object o) {
        dataSgroupObject = o;
    }
}
