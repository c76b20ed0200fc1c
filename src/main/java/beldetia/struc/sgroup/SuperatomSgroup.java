package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abbreviated group (superatom). Contracted, its atoms leave the molecule and one {@link SgroupAtom} takes
 * their place, holding the crossing bonds; expanded, the atoms and bonds come back with the crossing bonds on
 * their attachment atoms.
 */
public class SuperatomSgroup extends Sgroup {
    /**
     * Orders are unique within the group; addAttachmentPoint picks another order when one is
     * taken.
     */
    private final List<AttachmentPoint> aps = new ArrayList<>();
    private SgroupAtom superAtom;
    /** While contracted: the group's own bonds, and the inner atom of each crossing bond of the superatom. */
    private MolBond[] innerBonds;
    /**
     * Inner atom and replaced original bond, keyed by each crossing bond of the superatom; both
     * maps are filled by contract and cleared by expand.
     */
    private final Map<MolBond, MolAtom> innerAtomOf = new HashMap<>();
    private final Map<MolBond, MolBond> originalOf = new HashMap<>();
    /**
     * While true, removeAtom is ignored, so the group keeps its atoms as they leave and re-enter
     * the molecule.
     */
    private boolean moving;

    public SuperatomSgroup(Molecule parent) { this(parent, ST_SUPERATOM); }

    protected SuperatomSgroup(Molecule parent, int type) {
        super(parent, type);
        // A new group starts expanded.
        setXState(XSTATE_X);
    }

    @Override
    protected Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> map) {
        SuperatomSgroup s = newEmpty();
        copyTo(s, m, map);
        return s;
    }

    /**
     * Subclasses override this so that clones keep their class.
     */
    protected SuperatomSgroup newEmpty() { return new SuperatomSgroup(null); }

    @Override
    protected void copyTo(Sgroup target, Molecule m, Map<MolAtom, MolAtom> map) {
        SuperatomSgroup s = (SuperatomSgroup) target;
        // Works on a copy so the caller's map is left unchanged.
        Map<MolAtom, MolAtom> amap = new HashMap<>(map);
        // The copy stays contracted only if the superatom itself was copied into the target.
        boolean contracted = isContracted() && map.containsKey(superAtom);
        // atoms of a contracted group are not in the molecule: they get their own copies
        if (isContracted()) for (MolAtom a : atoms) amap.putIfAbsent(a, a.cloneAtom());
        super.copyTo(s, m, amap);
        // Inner bonds are rebuilt between the copied atoms, and each crossing bond is matched
        // through its copied outside neighbour.
        if (contracted) {
            s.superAtom = (SgroupAtom) map.get(superAtom);
            s.superAtom.sgroup = s;
            s.innerBonds = new MolBond[innerBonds.length];
            for (int i = 0; i < innerBonds.length; i++)
                s.innerBonds[i] = innerBonds[i].cloneBond(amap.get(innerBonds[i].getAtom1()), amap.get(innerBonds[i].getAtom2()));
            for (MolBond b : superAtom.getBondArray()) {
                MolBond cb = s.superAtom.getBondTo(map.get(b.getOtherAtom(superAtom)));
                if (cb != null && innerAtomOf.containsKey(b)) s.innerAtomOf.put(cb, amap.get(innerAtomOf.get(b)));
            }
        } else {
            // The target has no superatom, so the copy starts expanded.
            s.setXState(XSTATE_X);
        }
        for (AttachmentPoint ap : aps) {
            // An attachment atom with no copy in the map keeps pointing at the original atom.
            AttachmentPoint c = new AttachmentPoint(s, amap.getOrDefault(ap.getAtom(), ap.getAtom()), ap.getOrder());
            if (ap.hasLeavingGroup())
                c.setLeavingGroup(ap.getLeavingGroupAtom().getAtno(), ap.getLeavingGroupAlternativeName(), BondType.createBondType(ap.getCrossingBondType()));
            s.aps.add(c);
        }
    }

    @Override
    public void removeAtom(MolAtom a) { if (!moving) super.removeAtom(a); }

    /** The atom standing for the group when it is contracted. */
    public SgroupAtom getSuperAtom() {
        // Created on first use and reused by every later contract.
        if (superAtom == null) superAtom = new SgroupAtom(this);
        return superAtom;
    }

    /**
     * The XC state also counts as contracted.
     */
    public boolean isContracted() { return getXState() == XSTATE_C || getXState() == XSTATE_XC; }

    @Override
    public MolBond[] getBondArray() { return isContracted() ? innerBonds.clone() : super.getBondArray(); }

    // ---- attachment points

    /** Adds an attachment point on atom a with the given order (0: the next free order); returns its order. */
    public int addAttachmentPoint(MolAtom a, int order) {
        // A zero or taken order gets the lowest free one: with orders 1, 2 and 4 taken, a request
        // for 2 gets 3.
        if (order <= 0 || getAttachmentPoint(order) != null) {
            order = 1;
            while (getAttachmentPoint(order) != null) order++;
        }
        aps.add(new AttachmentPoint(this, a, order));
        return order;
    }

    public int getAttachmentPointCount() { return aps.size(); }

    public int getFreeAttachmentPointCount() {
        // Counts points that no crossing bond uses.
        int n = 0;
        for (AttachmentPoint ap : aps) if (ap.isEmpty()) n++;
        return n;
    }

    /** The group's atoms and their bonds as a selection. */
    public beldetia.struc.SelectionMolecule getSgroupGraph() { return SuperatomSgroupUtil.getExactSgroupGraph(this); }

    public AttachmentPoint getAttachmentPoint(int order) {
        for (AttachmentPoint ap : aps) if (ap.getOrder() == order) return ap;
        return null;
    }

    /**
     * A null order throws NullPointerException.
     */
    public AttachmentPoint getAttachmentPoint(Integer order) { return getAttachmentPoint(order.intValue()); }

    /**
     * Returns a copy, so callers may change the group while iterating.
     */
    public Iterable<AttachmentPoint> getAttachmentPoints() { return new ArrayList<>(aps); }

    public List<Integer> getAttachmentPointOrders() {
        List<Integer> r = new ArrayList<>();
        for (AttachmentPoint ap : aps) r.add(ap.getOrder());
        // Sorted ascending; getCrossingBond relies on this order.
        r.sort(null);
        return r;
    }

    public List<Integer> getAttachmentPointOrders(MolAtom a) {
        List<Integer> r = new ArrayList<>();
        for (AttachmentPoint ap : aps) if (ap.getAtom() == a) r.add(ap.getOrder());
        r.sort(null);
        return r;
    }

    /** Sets (atno > 0) or removes (atno 0) the leaving group of an attachment point. */
    public void setLeavingGroup(int order, int atno, String alternativeName, BondType crossingBondType) {
        AttachmentPoint ap = getAttachmentPoint(order);
        // Throws IllegalArgumentException for an unknown order.
        if (ap == null) throw new IllegalArgumentException("No attachment point " + order);
        ap.setLeavingGroup(atno, alternativeName, crossingBondType);
    }

    /** Crossing bonds of an atom of the group (on the superatom when contracted), in the order they were made. */
    private List<MolBond> crossingBondsOf(MolAtom a) {
        List<MolBond> r = new ArrayList<>();
        if (isContracted()) {
            for (int i = 0; i < superAtom.getBondCount(); i++)
                if (innerAtomOf.getOrDefault(superAtom.getBond(i), firstAttachAtom()) == a) r.add(superAtom.getBond(i));
        } else {
            // When expanded, a crossing bond is any bond of a to an atom outside the group, in a's
            // bond order.
            for (int i = 0; i < a.getBondCount(); i++) if (!atoms.contains(a.getLigand(i))) r.add(a.getBond(i));
        }
        return r;
    }

    /** The k-th crossing bond of an attachment atom belongs to its k-th attachment point (by order). */
    MolBond getCrossingBond(AttachmentPoint ap) {
        List<MolBond> bs = crossingBondsOf(ap.getAtom());
        // Example: an atom with orders 2 and 5 and one crossing bond gives that bond to order 2,
        // and order 5 is empty.
        int k = getAttachmentPointOrders(ap.getAtom()).indexOf(ap.getOrder());
        return k < bs.size() ? bs.get(k) : null;
    }

    private MolAtom firstAttachAtom() {
        List<Integer> o = getAttachmentPointOrders();
        // Uses the atom of the lowest order, or the first atom if there are no points; returns
        // null for an empty group.
        return o.isEmpty() ? (atoms.isEmpty() ? null : atoms.get(0)) : getAttachmentPoint(o.get(0)).getAtom();
    }

    // ---- expand and contract

    /** Replaces the group's atoms in the molecule by the superatom. The options are accepted and not used. */
    public boolean contract(int options) {
        Molecule m = getParentMolecule();
        // Already contracted, unattached or empty groups are left unchanged and return false.
        if (isContracted() || m == null || atoms.isEmpty()) return false;
        SgroupAtom sa = getSuperAtom();
        // Taken before the atoms are removed from the molecule, because removing them drops these
        // bonds.
        innerBonds = super.getBondArray();
        MolAtom anchor = firstAttachAtom();
        // The superatom sits on the lowest-order attachment atom; with no points it sits at the
        // centre, e.g. atoms at x 0 and 2 give x 1.
        DPoint3 p = anchor.getLocation();
        if (aps.isEmpty()) {
            p = new DPoint3();
            for (MolAtom a : atoms) { p.x += a.getX() / atoms.size(); p.y += a.getY() / atoms.size(); p.z += a.getZ() / atoms.size(); }
        }
        sa.setLocation(p);
        // Collected in full before any bond is rewired, since rewiring changes the lists being
        // read.
        List<MolBond[]> crossing = new ArrayList<>();
        for (MolAtom a : atoms)
            for (MolBond b : crossingBondsOf(a)) crossing.add(new MolBond[] {b});
        // Added before the new bonds, which refer to it.
        m.add(sa);
        innerAtomOf.clear();
        originalOf.clear();
        moving = true;
        try {
            for (MolBond[] cb : crossing) {
                MolBond b = cb[0];
                MolAtom in = atoms.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
                MolAtom out = b.getOtherAtom(in);
                // Keeps the bond's direction, with the superatom in place of the inner atom.
                MolBond nb = b.getAtom1() == in ? b.cloneBond(sa, out) : b.cloneBond(out, sa);
                m.removeBond(b);
                m.add(nb);
                innerAtomOf.put(nb, in);
                originalOf.put(nb, b);
                // A contracted neighbour group records its crossing bonds too, so it must learn
                // the new bond.
                if (out instanceof SgroupAtom) ((SgroupAtom) out).getSgroup().rebond(b, nb);
            }
            // Atoms go last, after their crossing bonds have moved to the superatom.
            for (MolAtom a : atoms) m.removeAtom(a);
        } finally {
            // Reset even if the molecule throws, or removeAtom would stay disabled.
            moving = false;
        }
        setXState(XSTATE_C);
        return true;
    }

    /** A neighbouring group replaced a crossing bond of this contracted group while contracting or expanding. */
    private void rebond(MolBond old, MolBond nb) {
        MolAtom in = innerAtomOf.remove(old);
        // Only bonds this group recorded are moved to the new key.
        if (in != null) {
            innerAtomOf.put(nb, in);
            originalOf.put(nb, originalOf.remove(old));
        }
    }

    /** Puts the group's atoms back in place of the superatom. The options are accepted and not used. */
    public boolean expand(int options) {
        Molecule m = getParentMolecule();
        if (!isContracted() || m == null) return false;
        moving = true;
        try {
            // Atoms are added before the inner bonds that join them.
            for (MolAtom a : atoms) m.add(a);
            for (MolBond b : innerBonds) m.add(b);
            MolAtom def = firstAttachAtom();
            for (MolBond sb : superAtom.getBondArray()) {
                MolAtom out = sb.getOtherAtom(superAtom);
                // Bonds with no recorded inner atom go to the first attachment atom.
                MolAtom in = innerAtomOf.getOrDefault(sb, def);
                MolBond orig = originalOf.get(sb);
                // The original bond is reused only if it still joins the same two atoms; otherwise
                // a new bond keeps the superatom bond's direction.
                MolBond nb = orig != null && orig.getOtherAtom(in) == out ? orig : sb.getAtom1() == superAtom ? sb.cloneBond(in, out) : sb.cloneBond(out, in);
                // Flags changed on the superatom bond while contracted carry over.
                nb.setFlags(sb.getFlags());
                m.removeBond(sb);
                m.add(nb);
                if (out instanceof SgroupAtom) ((SgroupAtom) out).getSgroup().rebond(sb, nb);
            }
            // Removed only after all its bonds have been moved.
            m.removeAtom(superAtom);
        } finally {
            moving = false;
        }
        innerAtomOf.clear();
        originalOf.clear();
        innerBonds = null;
        setXState(XSTATE_X);
        return true;
    }

    /** A new molecule holding a copy of the group's atoms and bonds, and a copy of this S-group. */
    public Molecule createMolecule() {
        Molecule r = new Molecule();
        Map<MolAtom, MolAtom> map = new HashMap<>();
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            map.put(a, c);
            r.add(c);
        }
        for (MolBond b : getBondArray()) r.add(b.cloneBond(map.get(b.getAtom1()), map.get(b.getAtom2())));
        // Without a parent molecule the result is 2D.
        r.setDim(getParentMolecule() == null ? 2 : getParentMolecule().getDim());
        SuperatomSgroup s = newEmpty();
        // The map has no superatom, so the copy in r is always expanded.
        copyTo(s, r, map);
        r.addSgroup(s);
        return r;
    }

    @Override
    public String toString() { return "SuperatomSgroup " + getSubscript() + " " + Arrays.toString(getAtomArray()); }
}
