package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-group query: a root structure and, for each R-group number, its member fragments. The root is this
 * molecule's own graph unless another structure (such as a reaction) is set as root.
 */
public class RgMolecule extends Molecule {
    /**
     * Null means the root is this molecule itself; setRoot never stores this.
     */
    private Molecule root;
    private final List<Integer> ids = new ArrayList<>();
    private final List<List<Molecule>> members = new ArrayList<>();

    public RgMolecule() { }

    @Override
    public void clonecopy(MoleculeGraph g) {
        super.clonecopy(g);
        if (!(g instanceof RgMolecule)) return;
        RgMolecule r = (RgMolecule) g;
        // A null root maps to the copy itself; otherwise the root is cloned.
        r.setRoot(root == null ? r : root.clone());
        // The target's R-groups are cleared first so copying into a used query does not add to the
        // old members.
        r.ids.clear();
        r.members.clear();
        for (int i = 0; i < ids.size(); i++)
            for (Molecule m : members.get(i)) r.addRgroup(ids.get(i), m.clone());
    }

    public Molecule getRoot() { return root == null ? this : root; }

    public MoleculeGraph getRootG() { return getRoot(); }

    public void setRoot(Molecule m) {
        // Storing this would make the query its own parent, so it becomes null.
        root = m == this ? null : m;
        if (root != null) m.parentGraph = this;
    }

    /** Adds a member to the R-group with the given number (created if new); returns the R-group's index. */
    public int addRgroup(int id, Molecule member) {
        // ids and members are parallel lists: index i in one matches index i in the other.
        int i = findRgroupIndex(id);
        if (i < 0) {
            ids.add(id);
            members.add(new ArrayList<>());
            i = ids.size() - 1;
        }
        members.get(i).add(member);
        // The member is re-parented to this query.
        member.parentGraph = this;
        return i;
    }

    public int findRgroupIndex(int id) { return ids.indexOf(id); }

    public int getRgroupCount() { return ids.size(); }

    public int getRgroupId(int i) { return ids.get(i); }

    public int getRgroupMemberCount(int i) { return members.get(i).size(); }

    public Molecule getRgroupMember(int i, int j) { return members.get(i).get(j); }

    public MoleculeGraph getRgroupMemberG(int i, int j) { return getRgroupMember(i, j); }

    /** Highest R-group attachment point order in the members of R-group i. */
    public int getMaxAttachmentPointOrder(int i) {
        // Gives 0 when no member has an attachment atom.
        int max = 0;
        for (Molecule m : members.get(i))
            for (MolAtom a : m.getAtomArray()) if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT) max = Math.max(max, a.getRgroupAttachmentPointOrder());
        return max;
    }

    public String getRgroupDisplayLabel(int i) { return "R" + ids.get(i); }

    /** Index of the R-group whose member holds the atom, or -1. */
    public int rgroupIndexOf(MolAtom a) {
        for (int i = 0; i < members.size(); i++) for (Molecule m : members.get(i)) if (m.contains(a)) return i;
        return -1;
    }

    /** The root and the members together. */
    @Override
    public MoleculeGraph getGraphUnion() {
        // A selection shares atoms without re-parenting them, so the members keep their owners.
        SelectionMolecule s = new SelectionMolecule();
        List<Molecule> all = new ArrayList<>();
        all.add(getRoot());
        for (List<Molecule> l : members) all.addAll(l);
        for (Molecule m : all) {
            for (MolAtom a : m.getAtomArray()) s.add(a);
            for (MolBond b : m.getBondArray()) s.add(b);
        }
        return s;
    }

    @Override
    public boolean isReaction() { return root != null && root.isReaction(); }

    @Override
    public Molecule getSimplifiedMolecule() { return getRoot(); }
}
