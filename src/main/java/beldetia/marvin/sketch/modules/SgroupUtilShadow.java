package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The S-group operations of the editor: expand, contract, ungroup and remove, for one group or all of them, and
 * the ungrouping of a group whose inside the user edits.
 */
public final class SgroupUtilShadow {

    private SgroupUtilShadow() {
    }

    public static void expandSgroup(Sgroup s, Molecule mol) {
        // Only superatom groups expand; any other kind of group is left as it is.
        if (s instanceof SuperatomSgroup) {
            ((SuperatomSgroup) s).expand(0);
        }
    }

    public static void contractSgroup(Sgroup s, Molecule mol) {
        // Only superatom groups contract; any other kind of group is left as it is.
        if (s instanceof SuperatomSgroup) {
            ((SuperatomSgroup) s).contract(0);
        }
    }

    /** Removes the group and keeps its atoms. */
    public static void ungroupSgroup(Sgroup s, Molecule mol) {
        mol.ungroupSgroup(s);
    }

    /** Removes the group with its atoms; they leave the selection too. */
    public static void removeSgroup(Sgroup s, Molecule mol, MoleculeGraph selection) {
        // Atoms are deselected and dropped from the selection before the group goes, so the
        // selection keeps no atom of the removed group.
        for (MolAtom a : s.getAtomArray()) {
            a.setSelected(false);
            // The indexOf check skips atoms that are not in the selection.
            if (selection.indexOf(a) >= 0) {
                selection.removeAtom(a);
            }
        }
        mol.removeSgroup(s);
    }

    public static void expandAll(EditorContext context) {
        context.getContainedMolecule().expandSgroups();
    }

    public static void contractAll(EditorContext context) {
        context.getContainedMolecule().contractSgroups();
    }

    /** Ungroups the groups that hold a selected atom, or all groups if nothing is selected. */
    public static void ungroupAll(EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        boolean sel = context.hasSelection();
        for (Sgroup s : mol.getSgroupArray()) {
            if (!sel || hasSelectedAtom(s)) {
                mol.ungroupSgroup(s);
            }
        }
    }

    /**
     * A group with no atoms counts as having none selected.
     */
    private static boolean hasSelectedAtom(Sgroup s) {
        for (MolAtom a : s.getAtomArray()) {
            if (a.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /** The groups that hold both atoms of an edited bond stop being groups. */
    public static void ungroupSgroupOf(MolBond b, EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        for (Sgroup s : mol.getSgroupArray()) {
            // Only groups holding both ends are ungrouped. A bond from a group atom to an outside
            // atom leaves its group as it is.
            if (s.hasAtom(b.getAtom1()) && s.hasAtom(b.getAtom2())) {
                mol.ungroupSgroup(s);
            }
        }
    }

    /** The smallest group holding an edited atom stops being a group; with all, every group holding it. */
    public static void ungroupSgroupOf(MolAtom a, boolean all, EditorContext context) {
        Molecule mol = context.getContainedMolecule();
        if (!all) {
            Sgroup s = mol.findSmallestSgroupContaining(a);
            // When no group is found, the molecule is unchanged.
            if (s != null) {
                mol.ungroupSgroup(s);
            }
            return;
        }
        for (Sgroup s : mol.getSgroupArray()) {
            if (s.hasAtom(a)) {
                mol.ungroupSgroup(s);
            }
        }
    }

    /** The orders of the superatom's attachment points that have no bond. */
    public static List<Integer> getFreeAttachmentPoints(MolAtom atom) {
        List<Integer> r = new ArrayList<>();
        // An ordinary atom yields an empty list. The list is new on every call.
        if (atom instanceof SgroupAtom) {
            for (AttachmentPoint ap : ((SgroupAtom) atom).getSgroup().getAttachmentPoints()) {
                if (ap.isEmpty()) {
                    // Orders are listed in the sequence getAttachmentPoints gives them.
                    r.add(ap.getOrder());
                }
            }
        }
        return r;
    }
}
