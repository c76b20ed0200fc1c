/*
 * Holds a typed group of a molecule's atoms together with its bracket, expansion and display
 * attributes. The type code is fixed at construction, and a constructor given a molecule registers
 * the group with it. Bond lists are derived on demand from the members' bonds: a bond is inner or
 * crossing depending on whether its ligand is a member. Child groups are found by scanning the
 * parent molecule for groups that name this one as their parent. cloneSgroup and copyTo carry a
 * group over to a cloned molecule through an old-to-new atom map.
 */
package beldetia.struc;

import beldetia.struc.graphics.MBracket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A group of atoms of a molecule with a type (superatom, multiple group, repeating unit, data, ...). */
public class Sgroup implements java.io.Serializable {
    /**
     * Type codes kept in type; getSgroupType maps them to SgroupType.
     */
    public static final int ST_SUPERATOM = 0, ST_MULTIPLE = 1, ST_SRU = 2, ST_DATA = 10, ST_MULTICENTER = 14;
    /** Expansion states: none, expanded, contracted, contracted by the user. */
    public static final int XSTATE_NONE = 0, XSTATE_X = 1, XSTATE_C = 2, XSTATE_XC = 3;
    /** Connectivity of a polymer unit: either/unknown, head-to-head, head-to-tail. */
    public static final int SCN_EU = 0, SCN_HH = 1, SCN_HT = 2;

    protected Molecule parentMol;
    private final int type;
    protected final List<MolAtom> atoms = new ArrayList<>();
    private Sgroup parentSgroup;
    private int xstate = XSTATE_NONE, connectivity, subType;
    private String subscript;
    private final ArrayList<MBracket> brackets = new ArrayList<>();
    private boolean visible = true;

    /** A new S-group of the given type code in a molecule (null: none yet); it is added to the molecule. */
    public Sgroup(Molecule parent, int type) {
        this.type = type;
        // With a null parent the group is registered nowhere; cloneSgroup relies on this and sets
        // parentMol itself in copyTo.
        if (parent != null) parent.addSgroup(this);
    }

    /** Copy for a cloned molecule: atoms mapped through map. */
    protected Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> map) {
        Sgroup s = new Sgroup(null, type);
        copyTo(s, m, map);
        return s;
    }

    protected void copyTo(Sgroup s, Molecule m, Map<MolAtom, MolAtom> map) {
        s.parentMol = m;
        // Atoms missing from the map are kept as the original objects.
        for (MolAtom a : atoms) s.atoms.add(map.getOrDefault(a, a));
        s.xstate = xstate;
        s.connectivity = connectivity;
        s.subType = subType;
        s.subscript = subscript;
        for (MBracket b : brackets) s.brackets.add((MBracket) b.clone());
        s.visible = visible;
    }

    public Molecule getParentMolecule() { return parentMol; }

    void setParentMolecule(Molecule m) { parentMol = m; }

    public int getType() { return type; }

    public SgroupType getSgroupType() { return SgroupType.forCode(type); }

    // ---- atoms

    public void addAtom(MolAtom a) { if (!atoms.contains(a)) atoms.add(a); }

    /**
     * Removes only the first occurrence, which is the only one, because addAtom skips duplicates.
     */
    public void removeAtom(MolAtom a) { atoms.remove(a); }

    public boolean hasAtom(MolAtom a) { return atoms.contains(a); }

    public int indexOf(MolAtom a) { return atoms.indexOf(a); }

    public int getAtomCount() { return atoms.size(); }

    public MolAtom getAtom(int i) { return atoms.get(i); }

    public MolAtom[] getAtomArray() { return atoms.toArray(new MolAtom[0]); }

    /** Bonds between the group's atoms. */
    public MolBond[] getBondArray() {
        // A set is used because a bond between two members is met once from each end and must be
        // listed once; LinkedHashSet keeps first-seen order.
        java.util.Set<MolBond> r = new java.util.LinkedHashSet<>();
        for (MolAtom a : atoms)
            for (int i = 0; i < a.getBondCount(); i++) if (atoms.contains(a.getLigand(i))) r.add(a.getBond(i));
        return r.toArray(new MolBond[0]);
    }

    /** Bonds leaving the group. */
    public MolBond[] findCrossingBonds() {
        // A list is enough here: a crossing bond has only one member end, so it is met only once.
        List<MolBond> r = new ArrayList<>();
        for (MolAtom a : atoms)
            for (int i = 0; i < a.getBondCount(); i++)
                if (!atoms.contains(a.getLigand(i))) r.add(a.getBond(i));
        return r.toArray(new MolBond[0]);
    }

    // ---- hierarchy

    public Sgroup getParentSgroup() { return parentSgroup; }

    public void setParentSgroup(Sgroup p) { parentSgroup = p; }

    private List<Sgroup> children() {
        List<Sgroup> r = new ArrayList<>();
        // Recomputed on each call by scanning the molecule's S-groups in array order; with no
        // parent molecule there are no children.
        if (parentMol != null) for (Sgroup s : parentMol.getSgroupArray()) if (s.parentSgroup == this) r.add(s);
        return r;
    }

    public int getChildSgroupCount() { return children().size(); }

    /**
     * Each call rebuilds the child list, so index i follows the molecule's current S-group order.
     */
    public Sgroup getChildSgroup(int i) { return children().get(i); }

    // ---- attributes

    public int getXState() { return xstate; }

    public void setXState(int x) { xstate = x; }

    public String getSubscript() { return subscript; }

    public void setSubscript(String s) { subscript = s; }

    public int getConnectivity() { return connectivity; }

    public int getSubType() { return subType; }

    public void setSubType(int t) { subType = t; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean v) { visible = v; }

    /**
     * Returns the live list, so changes made through it change this group.
     */
    public ArrayList<MBracket> getBrackets() { return brackets; }

    public int getBracketCount() { return brackets.size(); }

    public boolean hasBrackets() { return !brackets.isEmpty(); }

    /**
     * Brackets count as visible only when the group is visible and has at least one bracket.
     */
    public boolean isBracketVisible() { return visible && hasBrackets(); }

}
