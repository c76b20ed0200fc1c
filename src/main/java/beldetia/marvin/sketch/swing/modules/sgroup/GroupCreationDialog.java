package beldetia.marvin.sketch.swing.modules.sgroup;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Asks for the name of a group and makes the selected atoms a superatom S-group of that name.
 */
public class GroupCreationDialog {

    private final Component parent;

    public GroupCreationDialog(Component parent) {
        this.parent = parent;
    }

    /** Asks for the group's name; creates the group unless the user cancels. */
    public void showFor(EditorContext context) {
        String name = JOptionPane.showInputDialog(parent, "Group name:", "Create Group", JOptionPane.PLAIN_MESSAGE);
        // null means the user cancelled; a blank name also creates nothing.
        if (name != null && !name.trim().isEmpty()) {
            createGroup(context, name.trim());
        }
    }

    /**
     * Makes the selected atoms a superatom S-group: the atoms of bonds that leave the selection get attachment
     * points. Returns the group, or null if nothing is selected.
     */
    public static SuperatomSgroup createGroup(EditorContext context, String name) {
        // The main molecule graph of the selection must be a SelectionMolecule, or the cast throws
        // ClassCastException.
        SelectionMolecule sel = (SelectionMolecule) context.getSelection().getMainMoleculeGraph();
        if (sel.isEmpty()) {
            return null;
        }
        Molecule mol = context.getContainedMolecule();
        SuperatomSgroup sg = new SuperatomSgroup(mol);
        sg.setSubscript(name);
        for (MolAtom a : sel.getAtomArray()) {
            sg.addAtom(a);
        }
        // Runs once per bond to an unselected atom, so an atom with two such bonds is passed
        // twice.
        for (MolAtom a : sel.getAtomArray()) {
            for (MolBond b : a.getBondArray()) {
                if (!b.getOtherAtom(a).isSelected()) {
                    sg.addAttachmentPoint(a, 0);
                }
            }
        }
        // The group is added, the selection cleared and the state historized only after the group
        // is complete.
        mol.addSgroup(sg);
        context.unselect();
        context.historize();
        return sg;
    }
}
