package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An atom of a molecule graph: element or special atom, coordinates, charge, isotope, radical and query data. */
public class MolAtom implements Cloneable, java.io.Serializable {
    /** Special atomic numbers. */
    public static final int LIST = 128, NOTLIST = 129, LP = 130, ANY = 131, HETERO = 132, PI = 133, RGROUP = 134,
            STAR = 135, PSEUDO = 136, MULTICENTER = 137, RGROUP_ATTACHMENT = 138, SGROUP = 272;
    /** Radical codes: mono-, di- and trivalent, with spin multiplicity variants. */
    public static final int RAD1 = 1, RAD2 = 2, RAD3 = 3, RAD2_SINGLET = 6, RAD3_DOUBLET = 7, RAD2_TRIPLET = 10, RAD3_QUARTET = 11;

    private int atno;
    private double x, y, z;
    private int charge, massno, radical;
    /**
     * -1 in both means not set: hydrogens are computed and the default valences apply.
     */
    private int implicitH = -1, valenceProp = -1;
    private boolean valenceError, selected;
    private String aliasstr, extraLabel, queryLabel;
    /**
     * An rgroupAttachmentPointOrder of -1 means no order is set.
     */
    private int atomMap, attach, rgroup, rgroupAttachmentPointOrder = -1, setSeq, flags;
    /**
     * A chargeAngle of -1 means no angle is set; see isChargeAngleSet.
     */
    private int stereoGroupType, stereoGroupNumber, reactionStereo, chargeAngle = -1;
    private int[] list;
    private double[] corners;
    /** Chirality code set by a calculation or an import, and the parity read from a file (0D). */
    int chirality, parity;
    private Map<String, Object> qprops;
    private final Map<String, Object> properties = new HashMap<>();
    /**
     * Each bond is listed at both of its atoms; Molecule.fuse edits these lists directly.
     */
    final List<MolBond> bonds = new ArrayList<>();
    MoleculeGraph parent;

    public MolAtom(int atno) { this.atno = atno; }

    /**
     * A carbon atom at z = 0.
     */
    public MolAtom(double x, double y) { this(6, x, y, 0); }

    public MolAtom(int atno, double x, double y) { this(atno, x, y, 0); }

    public MolAtom(int atno, double x, double y, double z) {
        this.atno = atno;
        setXYZ(x, y, z);
    }

    /** Copy of the atom's own data, without bonds and parent. */
    public MolAtom(MolAtom a) {
        // Bonds, parent, selection and label corners are not copied, so the copy starts
        // unattached.
        atno = a.atno; x = a.x; y = a.y; z = a.z; charge = a.charge; massno = a.massno; radical = a.radical;
        implicitH = a.implicitH; valenceProp = a.valenceProp; valenceError = a.valenceError; aliasstr = a.aliasstr;
        extraLabel = a.extraLabel; queryLabel = a.queryLabel; atomMap = a.atomMap; attach = a.attach; rgroup = a.rgroup;
        rgroupAttachmentPointOrder = a.rgroupAttachmentPointOrder; setSeq = a.setSeq; flags = a.flags;
        stereoGroupType = a.stereoGroupType; stereoGroupNumber = a.stereoGroupNumber; reactionStereo = a.reactionStereo;
        // The atom list gets its own array, so editing one atom's list leaves the other's alone.
        chargeAngle = a.chargeAngle; chirality = a.chirality; parity = a.parity; list = a.list == null ? null : a.list.clone();
        qprops = a.qprops == null ? null : new HashMap<>(a.qprops);
        // Property values are shared with the source atom.
        properties.putAll(a.properties);
    }

    public MolAtom cloneAtom() { return new MolAtom(this); }

    @Override
    public MolAtom clone() { return cloneAtom(); }

    public int getAtno() { return atno; }

    public void setAtno(int atno) { this.atno = atno; }

    /** Element symbol, or the label of a special atom. */
    public String getSymbol() {
        // Real elements are handled first; only codes outside the element range reach the switch.
        if (atno > 0 && atno <= PeriodicSystem.getElementCount()) return PeriodicSystem.getSymbol(atno);
        switch (atno) {
            case ANY: return "A";
            case HETERO: return "Q";
            case LP: return "LP";
            case STAR: return "*";
            // Example: rgroup 2 gives "R2", and rgroup 0 gives plain "R".
            case RGROUP: return "R" + (rgroup > 0 ? rgroup : "");
            case PSEUDO: case SGROUP: return aliasstr != null ? aliasstr : "";
            case LIST: case NOTLIST: return "L";
            default: return "";
        }
    }

    public boolean isPseudo() { return atno == PSEUDO; }

    /**
     * && binds tighter than ||: any code above the elements except SGROUP, or any query property,
     * makes a query atom.
     */
    public boolean isQuery() { return atno > PeriodicSystem.getElementCount() && atno != SGROUP || qprops != null && !qprops.isEmpty(); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setX(double x) { this.x = x; }

    public void setY(double y) { this.y = y; }

    public void setZ(double z) { this.z = z; }

    public void setXYZ(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public DPoint3 getLocation() { return new DPoint3(x, y, z); }

    public void setLocation(DPoint3 p) { setXYZ(p.x, p.y, p.z); }

    public int getCharge() { return charge; }

    public void setCharge(int charge) { this.charge = charge; }

    public boolean hasCharge() { return charge != 0; }

    public int getChargeAngle() { return chargeAngle; }

    public boolean isChargeAngleSet() { return chargeAngle >= 0; }

    /** Mass number of the isotope, 0 for the natural mix. */
    public int getMassno() { return massno; }

    public void setMassno(int massno) { this.massno = massno; }

    /** Mass: the isotope's exact mass if set, otherwise the standard atomic mass. */
    public double getMass() { return massno > 0 ? PeriodicSystem.getMass(atno, massno) : PeriodicSystem.getMass(atno); }

    public int getRadical() { return radical; }

    public void setRadical(int radical) { this.radical = radical; }

    /** The radical state as a value. */
    public AtomProperty.Radical getRadicalValue() {
        for (AtomProperty.Radical r : AtomProperty.Radical.values()) if (r.getIntValue() == radical) return r;
        // Codes with no matching value read as no radical.
        return AtomProperty.Radical.NO_RADICAL;
    }

    /** Number of electrons the radical state takes from bonding (0 to 3). */
    int radicalElectrons() {
        switch (radical) {
            case RAD1: return 1;
            case RAD2: case RAD2_SINGLET: case RAD2_TRIPLET: return 2;
            // Example: a carbon with RAD2 and two single bonds uses 2 + 2 = 4, leaving no implicit
            // hydrogens.
            case RAD3: case RAD3_DOUBLET: case RAD3_QUARTET: return 3;
            default: return 0;
        }
    }

    public String getAliasstr() { return aliasstr; }

    public void setAliasstr(String s) { aliasstr = s; }

    public String getExtraLabel() { return extraLabel; }

    public void setExtraLabel(String s) { extraLabel = s; }

    /** Colour of the extra label (0: default). */
    public int getExtraLabelColor(int i) { return 0; }

    public String getQueryLabel() { return queryLabel; }

    public int getAtomMap() { return atomMap; }

    public void setAtomMap(int m) { atomMap = m; }

    public int getAttach() { return attach; }

    public void setAttach(int a) { attach = a; }

    public int getRgroup() { return rgroup; }

    public void setRgroup(int r) { rgroup = r; }

    public int getRgroupAttachmentPointOrder() { return rgroupAttachmentPointOrder; }

    public void setRgroupAttachmentPointOrder(int o) { rgroupAttachmentPointOrder = o; }

    public int getSetSeq() { return setSeq; }

    public void setSetSeq(int s) { setSeq = s; }

    public int getFlags() { return flags; }

    public void setFlags(int f) { flags = f; }

    public int getStereoGroupType() { return stereoGroupType; }

    public void setStereoGroupType(int t) { stereoGroupType = t; }

    public int getStereoGroupNumber() { return stereoGroupNumber; }

    public void setStereoGroupNumber(int n) { stereoGroupNumber = n; }

    public int getReactionStereo() { return reactionStereo; }

    public void setReactionStereo(int s) { reactionStereo = s; }

    /** Atomic numbers of an atom list ({@link #LIST}, {@link #NOTLIST}). */
    public int[] getList() { return list; }

    public void setList(int[] l) { list = l; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean s) { selected = s; }

    /** Electron property (lone pairs drawn etc.); 0 unless set. */
    public int getElectronProp() { return flags >> 16; }

    // ---- query properties and general properties

    public void setQProp(String key, Object v) {
        if (qprops == null) qprops = new HashMap<>();
        qprops.put(key, v);
    }

    public Object getQProp(String key) { return qprops == null ? null : qprops.get(key); }

    /** Integer query property, -1 if not set. */
    public int getQPropAsInt(String key) {
        Object v = getQProp(key);
        // Values that are not numbers also give -1.
        return v instanceof Number ? ((Number) v).intValue() : -1;
    }

    public void clearQProps() { qprops = null; }

    public Set<Map.Entry<String, Object>> propertySet() { return properties.entrySet(); }

    public Object getProperty(String key) { return properties.get(key); }

    public void putProperty(String key, Object v) {
        // A null value removes the key instead of storing null.
        if (v == null) properties.remove(key); else properties.put(key, v);
    }

    // ---- graph

    public MoleculeGraph getParent() { return parent; }

    public void setParent(MoleculeGraph g) { parent = g; }

    public int getBondCount() { return bonds.size(); }

    public MolBond getBond(int i) { return bonds.get(i); }

    public MolBond[] getBondArray() { return bonds.toArray(new MolBond[0]); }

    /** The i-th neighbour atom. */
    public MolAtom getLigand(int i) { return bonds.get(i).getOtherAtom(this); }

    public MolAtom[] getLigands() {
        MolAtom[] r = new MolAtom[bonds.size()];
        for (int i = 0; i < r.length; i++) r[i] = getLigand(i);
        return r;
    }

    /** The bond to a given atom, or null. */
    public MolBond getBondTo(MolAtom a) {
        // The first matching bond wins; atoms are compared by identity.
        for (MolBond b : bonds) if (b.getOtherAtom(this) == a) return b;
        return null;
    }

    /**
     * Counts explicit bonds only; implicit hydrogens do not count.
     */
    public boolean isTerminalAtom() { return bonds.size() == 1; }

    /**
     * Puts into w the unit vector pointing away from the bonds, into the free space around the atom (zero if the
     * bonds cancel out); in 3D structures the bonds are first rotated by t.
     */
    public void bondweights(double[] w, CTransform3D t) {
        w[0] = w[1] = w[2] = 0;
        // Rotation applies only to 3D parents; 2D and 0D atoms use their stored offsets as they
        // are.
        boolean rotate = t != null && parent != null && parent.getDim() == 3;
        for (MolBond b : bonds) {
            MolAtom l = b.getOtherAtom(this);
            double dx = l.x - x, dy = l.y - y, dz = l.z - z;
            if (rotate) {
                // Only the 3x3 part of t is used: bond offsets are differences, so translation has
                // no effect.
                double rx = t.m00 * dx + t.m01 * dy + t.m02 * dz, ry = t.m10 * dx + t.m11 * dy + t.m12 * dz;
                dz = t.m20 * dx + t.m21 * dy + t.m22 * dz;
                dx = rx;
                dy = ry;
            }
            double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A neighbour at the same place adds nothing instead of dividing by zero.
            if (n > 0) { w[0] -= dx / n; w[1] -= dy / n; w[2] -= dz / n; }
        }
        double n = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
        // Example: bonds along +x and -x cancel, so w stays zero; a single bond along +x gives
        // (-1, 0, 0).
        if (n > 1e-9) { w[0] /= n; w[1] /= n; w[2] /= n; } else { w[0] = w[1] = w[2] = 0; }
    }

    /** Remembers the corners of the label drawn for the atom. */
    public void setCorners(double x1, double y1, double x2, double y2) { corners = new double[] {x1, y1, x2, y2}; }

    /**
     * The cast selects the double overload; without it this call would recurse into itself.
     */
    public void setCorners(int x1, int y1, int x2, int y2) { setCorners((double) x1, y1, x2, y2); }

    /** Number of explicit hydrogen neighbours. */
    public int getExplicitHcount() {
        int n = 0;
        // Any hydrogen neighbour counts, including isotopes and charged ones.
        for (MolBond b : bonds) if (b.getOtherAtom(this).atno == 1) n++;
        return n;
    }

    // ---- valence and implicit hydrogens

    /** Sets a fixed implicit hydrogen count; -1 returns to computing it from the valence. */
    public void setImplicitHcount(int h) { implicitH = h; }

    boolean implicitHFixed() { return implicitH >= 0; }

    /** Valence set by the user (overrides the default valences); -1 if none. */
    public int getValenceProp() { return valenceProp; }

    public void setValenceProp(int v) { valenceProp = v; }

    /** Implicit hydrogens: a fixed count if set, else what the lowest fitting valence leaves free. */
    public int getImplicitHcount() {
        // A fixed count wins even when it breaks the valence.
        if (implicitH >= 0) return implicitH;
        int v = fittingValence();
        // Example: a carbon with one double bond uses 2 of valence 4, giving 2 hydrogens. With no
        // fitting valence the count is 0.
        return v < 0 ? 0 : v - usedValence();
    }

    /** Sum of bond orders (aromatic bonds: their count plus one; coordinate bonds: none; query bonds: 1) plus radical electrons. */
    int usedValence() {
        int sum = 0, arom = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == MolBond.AROM) arom++;
            else if (t == MolBond.DOUBLE || t == MolBond.TRIPLE) sum += t;
            else if (t != MolBond.COORDINATE) sum++;
        }
        // Example: two aromatic bonds count 3, so an aromatic carbon at valence 4 gets one
        // hydrogen. Single, query and other remaining types count 1 each.
        return sum + (arom > 0 ? arom + 1 : 0) + radicalElectrons();
    }

    /** Valences the atom may take; empty when no rule applies (metals, special atoms). */
    int[] allowedValences() {
        // A user valence is the only allowed one, even for metals and special atoms.
        if (valenceProp >= 0) return new int[] {valenceProp};
        if (atno < 1 || atno > PeriodicSystem.getElementCount() || PeriodicSystem.isMetal(atno)) return new int[0];
        int e = PeriodicSystem.getValenceElectrons(atno);
        if (e < 0) return new int[0];
        // an ion has the valences of the neutral atom with as many valence electrons
        int ee = e - charge;
        if (ee < 0 || ee > 8) return new int[0];
        // Hydrogen: ee 0 or 2 (H+ or H-) gives valence 0, ee 1 gives 1, and anything higher gives
        // no rule.
        if (atno == 1) return ee <= 2 ? new int[] {ee <= 1 ? ee : 2 - ee} : new int[0];
        if (ee <= 4) return new int[] {ee};
        // Elements below row 2 also get the expanded valences.
        boolean hyper = PeriodicSystem.getRow(atno) > 2;
        switch (ee) {
            // In row 2, valence 5 is allowed only for nitrogen, and only when the parent allows
            // it.
            case 5: return hyper || atno == 7 && parent != null && parent.isTraditionalNitrogenAllowed() ? new int[] {3, 5}
                    : new int[] {3};
            case 6: return hyper ? new int[] {2, 4, 6} : new int[] {2};
            case 7: return hyper ? new int[] {1, 3, 5, 7} : new int[] {1};
            // ee 8 is a closed shell with valence 0.
            default: return new int[] {0};
        }
    }

    /** Lowest allowed valence that holds the bonds, -1 if there is none (or no rule). */
    private int fittingValence() {
        int used = usedValence();
        // Every list is in ascending order, so the first fit is the lowest.
        for (int v : allowedValences()) if (v >= used) return v;
        return -1;
    }

    /** Checks the valence, remembering the result for {@link #hasValenceError()}. */
    public void valenceCheck() {
        // An atom with a fixed hydrogen count or no valence rule never reports an error.
        valenceError = implicitH < 0 && allowedValences().length > 0 && fittingValence() < 0;
    }

    public boolean hasValenceError() { return valenceError; }

    // ---- element data

    public static double covalentRadiusOf(int atno, int bondOrder) {
        double r = PeriodicSystem.getCovalentRadius(atno);
        // Example: a radius of 0.76 becomes 0.684 for a double bond and 0.646 for a triple bond.
        return bondOrder == 2 ? r * 0.9 : bondOrder == 3 ? r * 0.85 : r;
    }

    /** Pauling electronegativity times ten. */
    public static double electronegOf(int atno) { return 10 * PeriodicSystem.getElectronegativity(atno); }

    /** Period of the element. */
    public static int getRow(int atno) { return PeriodicSystem.getRow(atno); }

    /** Hybridization state: 1 sp, 2 sp2, 3 sp3, 0 unknown (from bond orders). */
    public int getHybridizationState() {
        // Special atoms and unknown atomic numbers give 0.
        if (atno < 1 || atno > PeriodicSystem.getElementCount()) return 0;
        int dbl = 0, arom = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            // One triple bond is enough for sp, whatever the other bonds are.
            if (t == MolBond.TRIPLE) return 1;
            if (t == MolBond.DOUBLE) dbl++;
            if (t == MolBond.AROM) arom++;
        }
        // Two double bonds, as at an allene centre, also give sp.
        return dbl >= 2 ? 1 : dbl == 1 || arom > 0 ? 2 : 3;
    }

    @Override
    public String toString() { return getSymbol(); }
}
