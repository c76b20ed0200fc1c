package beldetia.struc;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A bond between two atoms. The flags hold the bond type (bits 0-3), the wedge seen from the first atom
 * (16 up, 32 down, 48 wavy), the double bond stereo (64 trans, 128 cis, 192 either, relative to
 * {@link #getCTAtom1()} and {@link #getCTAtom4()}) and the drawing flags.
 */
public class MolBond implements Cloneable, StereoConstants, java.io.Serializable {
    /**
     * Types must fit in TYPE_MASK (bits 0-3), because getType masks off all higher bits.
     */
    public static final int SINGLE = 1, DOUBLE = 2, TRIPLE = 3, AROM = 4, SINGLE_OR_DOUBLE = 5, SINGLE_OR_AROMATIC = 6,
            DOUBLE_OR_AROMATIC = 7, ANY = 8, COORDINATE = 9, TYPE_MASK = 15;
    /** Drawing flags. */
    public static final int BOLD = 1 << 10, HASHED = 1 << 31;
    /** Topology query flags. */
    public static final int TOPOLOGY_RING = 1 << 12, TOPOLOGY_CHAIN = 1 << 13;

    private MolAtom atom1, atom2;
    private int flags;
    private String querystr;
    private MolAtom ctAtom1, ctAtom4;
    private final Map<String, Object> properties = new HashMap<>();
    MoleculeGraph parent;

    public MolBond(MolAtom a1, MolAtom a2) { this(a1, a2, SINGLE); }

    /** A bond with the given flags (a plain bond type such as {@link #DOUBLE} is a valid flags value). */
    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        // The flags are stored as given; the bond is not added to either atom's bond list.
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    /** Copy of b between the same atoms; not added to any graph. */
    public MolBond(MolBond b) {
        // The copy shares both end atoms, the cis/trans reference atoms and the property values;
        // its parent stays null.
        this(b.atom1, b.atom2, b.flags);
        querystr = b.querystr;
        ctAtom1 = b.ctAtom1;
        ctAtom4 = b.ctAtom4;
        properties.putAll(b.properties);
    }

    /** Copy of this bond between two other atoms. */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(this);
        b.atom1 = a1;
        b.atom2 = a2;
        // The explicit reference atoms belong to the old ends, so they are dropped and derived
        // again from the new ends.
        b.ctAtom1 = b.ctAtom4 = null;
        return b;
    }

    @Override
    public MolBond clone() { return new MolBond(this); }

    public MolAtom getAtom1() { return atom1; }

    public MolAtom getAtom2() { return atom2; }

    /** The atom at the other end, or null if a is not an end of this bond. */
    public MolAtom getOtherAtom(MolAtom a) { return a == atom1 ? atom2 : a == atom2 ? atom1 : null; }

    public boolean contains(MolAtom a) { return a == atom1 || a == atom2; }

    /** Swaps the two ends. */
    public void swap() {
        // The flags are not changed, so a wedge then starts at the other atom.
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public int getFlags() { return flags; }

    public void setFlags(int f) { flags = f; }

    /** Sets the bits of mask to the value f. */
    public void setFlags(int f, int mask) { flags = (flags & ~mask) | (f & mask); }

    public int getType() { return flags & TYPE_MASK; }

    /**
     * Example: flags 65 (single, trans) with setType(2) become 66; the stereo bits stay.
     */
    public void setType(int t) { setFlags(t, TYPE_MASK); }

    public BondType getBondType() { return BondType.createBondType(getType()); }

    /** Wedge (16 up, 32 down, 48 either) seen from atom a; the wedge starts at the first atom, so 0 from the second. */
    public int getStereo1(MolAtom a) { return a == atom1 ? flags & STEREO1_MASK : 0; }

    public void setStereo1(int s) { setFlags(s, STEREO1_MASK); }

    /** Double bond stereo flags (64 trans, 128 cis, 192 either). */
    public int getStereo2Flags() { return flags & CTUMASK; }

    public boolean isBold() { return (flags & BOLD) != 0; }

    /**
     * HASHED is the sign bit, so flags is negative for every hashed bond.
     */
    public boolean isHashed() { return (flags & HASHED) != 0; }

    public String getQuerystr() { return querystr; }

    /** Reference neighbour of the first atom for the cis/trans flag: set explicitly or the first other neighbour. */
    public MolAtom getCTAtom1() { return ctAtom1 != null ? ctAtom1 : firstLigand(atom1, atom2); }

    /** Reference neighbour of the second atom for the cis/trans flag. */
    public MolAtom getCTAtom4() { return ctAtom4 != null ? ctAtom4 : firstLigand(atom2, atom1); }

    /** Sets the reference ligands the cis/trans flag refers to. */
    public void setCTAtoms(MolAtom a1, MolAtom a4) {
        ctAtom1 = a1;
        ctAtom4 = a4;
    }

    private static MolAtom firstLigand(MolAtom a, MolAtom other) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            // Skips the partner atom; gives null if the atom has no other neighbour. The result
            // follows the order of the atom's bond list.
            if (l != other) return l;
        }
        return null;
    }

    /**
     * Distance in stored coordinates, z included.
     */
    public double getLength() { return atom1.getLocation().distance(atom2.getLocation()); }

    public MoleculeGraph getParent() { return parent; }

    public Set<Map.Entry<String, Object>> propertySet() { return properties.entrySet(); }

    public int propertyCount() { return properties.size(); }

    public Object getProperty(String key) { return properties.get(key); }

    public void putProperty(String key, Object v) {
        if (v == null) properties.remove(key); else properties.put(key, v);
    }

    /**
     * Query and coordinate types print with the single-bond dash.
     */
    @Override
    public String toString() { return atom1 + (getType() == DOUBLE ? "=" : getType() == TRIPLE ? "#" : getType() == AROM ? ":" : "-") + atom2; }
}
