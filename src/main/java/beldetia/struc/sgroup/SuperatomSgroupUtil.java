/*
 * Static helpers over a superatom S-group: they copy its atoms and bonds into a selection, test
 * whether an attachment order is taken, and set or clear leaving groups through the group's own
 * setLeavingGroup.
 */
package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

/** Helpers for superatom S-groups. */
public final class SuperatomSgroupUtil {
    private SuperatomSgroupUtil() { }

    /** The group's atoms and the bonds between them, as a selection. */
    public static SelectionMolecule getExactSgroupGraph(SuperatomSgroup g) {
        SelectionMolecule s = new SelectionMolecule();
        for (MolAtom a : g.getAtomArray()) s.add(a);
        for (MolBond b : g.getBondArray()) s.add(b);
        // Without a parent molecule, the selection's dimension is not set.
        if (g.getParentMolecule() != null) s.setDim(g.getParentMolecule().getDim());
        return s;
    }

    /**
     * An order counts as used when the group has an attachment point with that order.
     */
    public static boolean isUsedOrder(SuperatomSgroup g, int order) { return g.getAttachmentPoint(order) != null; }

    public static void removeLeavingGroups(SuperatomSgroup g) {
        // Each attachment point gets atomic number 0 and no name, and keeps a bond type made from
        // its crossing bond type.
        for (AttachmentPoint ap : g.getAttachmentPoints())
            g.setLeavingGroup(ap.getOrder(), 0, null, BondType.createBondType(ap.getCrossingBondType()));
    }

    public static void setLeavingGroup(SuperatomSgroup g, int order, int atno, String alternativeName, BondType type) {
        g.setLeavingGroup(order, atno, alternativeName, type);
    }
}
