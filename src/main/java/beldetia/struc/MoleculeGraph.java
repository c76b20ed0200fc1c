package beldetia.struc;

import beldetia.core.util.BondTable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Atoms and bonds with coordinates: the graph part of a molecule, with ring perception, fragments,
 * graph invariants, parities and valence checking.
 */
public class MoleculeGraph implements Cloneable, StereoConstants, java.io.Serializable {
    /** Aromatization methods accepted by {@link #aromatize(int)}. */
    public static final int AROM_GENERAL = 0, AROM_BASIC = 1, AROM_LOOSE = 2;

    protected final List<MolAtom> theAtoms = new ArrayList<>();
    protected final List<MolBond> theBonds = new ArrayList<>();
    protected int dim;
    protected MoleculeGraph parentGraph;
    protected MDocument document;
    private boolean absStereo, valenceCheckEnabled = true;
    private beldetia.core.calculations.valencecheck.ValenceCheckOptions valenceCheckOptions;
    private final Object lock = new java.io.Serializable() { };
    private int[][] sssrCache;
    private int cacheStamp = -1, indexStamp = -1, changes;
    private final Map<Object, Integer> indexMap = new java.util.IdentityHashMap<>();

    public MoleculeGraph() { }

    /** Whether this graph owns its atoms (false for selections of another graph). */
    protected boolean ownsAtoms() { return true; }

    // ---- atoms and bonds

    /** Adds an atom (and makes this graph its parent). */
    public void add(MolAtom a) {
        if (contains(a)) return;
        theAtoms.add(a);
        if (ownsAtoms()) a.parent = this;
        appended(a, theAtoms.size() - 1);
    }

    /** Adds a bond, and its atoms if they are not in the graph yet. */
    public void add(MolBond b) {
        if (contains(b)) return;
        // The atoms are added first so a bond never refers to an atom outside the graph.
        add(b.getAtom1());
        add(b.getAtom2());
        theBonds.add(b);
        // A selection leaves the atoms' bond lists and parents alone; they belong to the graph
        // that owns the atoms.
        if (ownsAtoms()) {
            b.parent = this;
            if (!b.getAtom1().bonds.contains(b)) b.getAtom1().bonds.add(b);
            if (!b.getAtom2().bonds.contains(b)) b.getAtom2().bonds.add(b);
        }
        appended(b, theBonds.size() - 1);
    }

    /** Removes an atom with its bonds. */
    public void removeAtom(MolAtom a) { removeAtom(a, 0); }

    /** Removes an atom with its bonds; the cleanup flags are accepted for compatibility and not used. */
    public void removeAtom(MolAtom a, int cleanupFlags) {
        if (!contains(a)) return;
        // Iterates over a copy because removeBond takes the bond out of a.bonds.
        for (MolBond b : new ArrayList<>(a.bonds)) if (contains(b)) removeBond(b);
        theAtoms.remove(a);
        if (ownsAtoms() && a.parent == this) a.parent = null;
        changed();
    }

    public void removeAtom(int i) { removeAtom(theAtoms.get(i)); }

    public void removeBond(MolBond b) {
        if (!theBonds.remove(b)) return;
        if (ownsAtoms()) {
            b.getAtom1().bonds.remove(b);
            b.getAtom2().bonds.remove(b);
            if (b.parent == this) b.parent = null;
        }
        changed();
    }

    /** Removes every atom and bond. */
    public void removeAll() {
        if (ownsAtoms()) {
            for (MolBond b : theBonds) {
                b.getAtom1().bonds.remove(b);
                b.getAtom2().bonds.remove(b);
                if (b.parent == this) b.parent = null;
            }
            for (MolAtom a : theAtoms) if (a.parent == this) a.parent = null;
        }
        theAtoms.clear();
        theBonds.clear();
        changed();
    }

    public void clear() { removeAll(); }

    public boolean isEmpty() { return theAtoms.isEmpty(); }

    public int getAtomCount() { return theAtoms.size(); }

    public int getBondCount() { return theBonds.size(); }

    public MolAtom getAtom(int i) { return theAtoms.get(i); }

    public MolBond getBond(int i) { return theBonds.get(i); }

    public MolAtom[] getAtomArray() { return theAtoms.toArray(new MolAtom[0]); }

    public MolBond[] getBondArray() { return theBonds.toArray(new MolBond[0]); }

    public List<MolAtom> atoms() { return Collections.unmodifiableList(new ArrayList<>(theAtoms)); }

    public Iterable<MolBond> bonds() { return Collections.unmodifiableList(new ArrayList<>(theBonds)); }

    public int indexOf(MolAtom a) { return index(a); }

    public int indexOf(MolBond b) { return index(b); }

    public boolean contains(MolAtom a) { return index(a) >= 0; }

    public boolean contains(MolBond b) { return index(b) >= 0; }

    /** Position of an atom or bond, from a map rebuilt after changes. */
    private int index(Object o) {
        if (indexStamp != changes) {
            indexMap.clear();
            for (int i = 0; i < theAtoms.size(); i++) indexMap.put(theAtoms.get(i), i);
            for (int i = 0; i < theBonds.size(); i++) indexMap.put(theBonds.get(i), i);
            indexStamp = changes;
        }
        Integer i = indexMap.get(o);
        return i == null ? -1 : i;
    }

    /** Spatial dimension of the coordinates: 0 (none), 2 or 3. */
    public int getDim() { return dim; }

    public void setDim(int d) { dim = d; }

    public DPoint3[] getPoints() {
        DPoint3[] p = new DPoint3[theAtoms.size()];
        for (int i = 0; i < p.length; i++) p[i] = theAtoms.get(i).getLocation();
        return p;
    }

    public MoleculeGraph getParent() { return parentGraph; }

    public MDocument getDocument() { return document != null || parentGraph == null ? document : parentGraph.getDocument(); }

    public void setDocument(MDocument d) { document = d; }

    /** Object to synchronize structure changes on. */
    public Object getLock() { return parentGraph != null ? parentGraph.getLock() : lock; }

    /** The graph holding every atom of this structure (itself for a plain molecule). */
    public MoleculeGraph getGraphUnion() { return this; }

    /** The atom of this graph at the index the given atom has in its own graph (for graphs cloned from another). */
    public MolAtom findAtomClone(MolAtom a) {
        if (contains(a)) return a;
        MoleculeGraph g = a.getParent();
        // Falls back to the index a has in its own graph; null if this graph has no atom at that
        // index.
        int i = g == null ? -1 : g.indexOf(a);
        return i >= 0 && i < theAtoms.size() ? theAtoms.get(i) : null;
    }

    public int getAtomicNumber(MolAtom a) { return a.getAtno(); }

    public int getCharge(MolAtom a) { return a.getCharge(); }

    /** Records an appended atom or bond, keeping the index map if it was up to date. */
    private void appended(Object o, int i) {
        // Appending at the end shifts no existing index, so one new entry keeps a fresh map valid.
        boolean fresh = indexStamp == changes;
        changed();
        if (fresh) {
            indexMap.put(o, i);
            indexStamp = changes;
        }
    }

    /** To be called after any change of the atom or bond lists. */
    protected void changed() { changes++; }

    // ---- copies

    /** Deep copy: new atoms and bonds. */
    @Override
    public MoleculeGraph clone() {
        MoleculeGraph g = newInstance();
        clonecopy(g);
        return g;
    }

    /** A new empty graph of the same kind. */
    protected MoleculeGraph newInstance() { return new MoleculeGraph(); }

    /** Copies the atoms, bonds and stereo settings of this graph into g (whose old content is removed). */
    public void clonecopy(MoleculeGraph g) {
        // Old content of g is dropped before the copies go in.
        g.removeAll();
        Map<MolAtom, MolAtom> map = new HashMap<>();
        for (MolAtom a : theAtoms) {
            MolAtom c = a.cloneAtom();
            map.put(a, c);
            g.add(c);
        }
        for (MolBond b : theBonds) {
            MolBond c = b.cloneBond(map.get(b.getAtom1()), map.get(b.getAtom2()));
            // Cis/trans reference atoms are carried over only when both are in this graph.
            if (map.containsKey(b.getCTAtom1()) && map.containsKey(b.getCTAtom4()))
                c.setCTAtoms(map.get(b.getCTAtom1()), map.get(b.getCTAtom4()));
            g.add(c);
        }
        g.dim = dim;
        g.absStereo = absStereo;
    }

    // ---- connection tables

    /** Neighbour indices of each atom. */
    public int[][] getCtab() {
        int[][] ct = new int[theAtoms.size()][];
        for (int i = 0; i < ct.length; i++) {
            List<MolBond> bs = bondsOf(theAtoms.get(i));
            ct[i] = new int[bs.size()];
            for (int j = 0; j < bs.size(); j++) ct[i][j] = indexOf(bs.get(j).getOtherAtom(theAtoms.get(i)));
        }
        return ct;
    }

    /** Bond indices of each atom. */
    public int[][] getBtab() {
        int[][] bt = new int[theAtoms.size()][];
        for (int i = 0; i < bt.length; i++) {
            List<MolBond> bs = bondsOf(theAtoms.get(i));
            bt[i] = new int[bs.size()];
            for (int j = 0; j < bs.size(); j++) bt[i][j] = indexOf(bs.get(j));
        }
        return bt;
    }

    /** Bond index lookup by atom index pairs. */
    public BondTable getBondTable() {
        int[][] m = new int[theAtoms.size()][theAtoms.size()];
        // -1 marks atom pairs with no bond; the table is symmetric.
        for (int[] r : m) Arrays.fill(r, -1);
        for (int i = 0; i < theBonds.size(); i++) {
            int a = indexOf(theBonds.get(i).getAtom1()), b = indexOf(theBonds.get(i).getAtom2());
            m[a][b] = m[b][a] = i;
        }
        return new BondTable(m);
    }

    /** The bonds of a that belong to this graph. */
    List<MolBond> bondsOf(MolAtom a) {
        List<MolBond> r = new ArrayList<>(a.bonds.size());
        // An owning graph goes by the bond's parent. A selection needs both the bond and its other
        // atom to be members.
        for (MolBond b : a.bonds) if (ownsAtoms() ? b.parent == this : contains(b) && contains(b.getOtherAtom(a))) r.add(b);
        return r;
    }

    // ---- fragments

    /** Fragment number of each atom (0, 1, ...). */
    public int[] getFragIds() {
        int[][] ct = getCtab();
        int[] id = new int[ct.length];
        Arrays.fill(id, -1);
        int n = 0;
        for (int s = 0; s < ct.length; s++) {
            if (id[s] >= 0) continue;
            // Each atom is pushed at most once, because its id is set when it is pushed, so
            // ct.length entries suffice.
            int[] stack = new int[ct.length];
            int top = 0;
            stack[top++] = s;
            id[s] = n;
            while (top > 0) {
                int a = stack[--top];
                for (int b : ct[a]) if (id[b] < 0) { id[b] = n; stack[top++] = b; }
            }
            n++;
        }
        return id;
    }

    public int getFragCount() {
        int max = -1;
        for (int f : getFragIds()) max = Math.max(max, f);
        return max + 1;
    }

    /** The connected components as selections of this graph. */
    public SelectionMolecule[] findFrags() { return findFrags(SelectionMolecule.class, 0); }

    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls) { return findFrags(cls, 0); }

    /**
     * The connected components as graphs of the given class: {@link SelectionMolecule}s share this graph's atoms,
     * other classes (Molecule) get copies. The options are accepted for compatibility and not used.
     */
    @SuppressWarnings("unchecked")
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls, int options) {
        int[] ids = getFragIds();
        int n = 0;
        for (int f : ids) n = Math.max(n, f + 1);
        C[] r = (C[]) Array.newInstance(cls, n);
        try {
            for (int f = 0; f < n; f++) {
                SelectionMolecule sel = new SelectionMolecule();
                for (int i = 0; i < ids.length; i++) if (ids[i] == f) sel.add(theAtoms.get(i));
                // Both ends of a bond are in the same fragment, so atom1 decides it.
                for (MolBond b : theBonds) if (ids[indexOf(b.getAtom1())] == f) sel.add(b);
                sel.dim = dim;
                if (cls.isInstance(sel)) {
                    r[f] = (C) sel;
                } else {
                    // Other classes need a no-argument constructor; a failure surfaces as
                    // IllegalArgumentException.
                    r[f] = cls.getDeclaredConstructor().newInstance();
                    sel.clonecopy(r[f]);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + cls, e);
        }
        return r;
    }

    // ---- rings

    /** Smallest set of smallest rings (atom indices in ring order), a minimum cycle basis. */
    public int[][] getSSSR() {
        if (cacheStamp != changes) {
            // Rings depend only on connectivity, so the list change counter is the cache key and
            // coordinate moves keep the cache.
            sssrCache = new RingFinder(getCtab()).sssr();
            cacheStamp = changes;
        }
        int[][] r = new int[sssrCache.length][];
        for (int i = 0; i < r.length; i++) r[i] = sssrCache[i].clone();
        return r;
    }

    /** Bond indices of each SSSR ring, in ring order. */
    public int[][] getSSSRBonds() {
        int[][] rings = getSSSR();
        int[][] r = new int[rings.length][];
        for (int i = 0; i < rings.length; i++) {
            r[i] = new int[rings[i].length];
            for (int j = 0; j < rings[i].length; j++)
                r[i][j] = indexOf(theAtoms.get(rings[i][j]).getBondTo(theAtoms.get(rings[i][(j + 1) % rings[i].length])));
        }
        return r;
    }

    /** For each atom, the indices of the SSSR rings containing it. */
    public int[][] getSSSRIdxesForAtoms() {
        int[][] rings = getSSSR();
        int[][] r = new int[theAtoms.size()][];
        for (int a = 0; a < r.length; a++) {
            int n = 0;
            int[] tmp = new int[rings.length];
            for (int i = 0; i < rings.length; i++) for (int x : rings[i]) if (x == a) tmp[n++] = i;
            r[a] = Arrays.copyOf(tmp, n);
        }
        return r;
    }

    /** Size of the smallest ring of each atom (0 if it is in no ring). */
    public int[] getSmallestRingSizeForIdx() {
        int[] r = new int[theAtoms.size()];
        // 0 marks an atom not yet seen in any ring.
        for (int[] ring : getCSSR()) for (int a : ring) if (r[a] == 0 || ring.length < r[a]) r[a] = ring.length;
        return r;
    }

    /** Complete set of smallest rings: every ring that is a smallest ring through one of its bonds, plus the SSSR. */
    public int[][] getCSSR() {
        RingFinder rf = new RingFinder(getCtab());
        Set<List<Integer>> seen = new LinkedHashSet<>();
        List<int[]> out = new ArrayList<>();
        // The SSSR rings go in first and are deduplicated by RingFinder.key. The stable sort by
        // size keeps them ahead of added rings of the same size.
        for (int[] r : rf.sssr()) if (seen.add(RingFinder.key(r))) out.add(r);
        for (int[] r : rf.smallestRingPerBond()) if (seen.add(RingFinder.key(r))) out.add(r);
        out.sort(Comparator.comparingInt(r -> r.length));
        return out.toArray(new int[0][]);
    }

    /** Whether the bond is in a ring. */
    public boolean isRingBond(int i) {
        for (int[] r : getSSSRBonds()) for (int b : r) if (b == i) return true;
        return false;
    }

    /** Whether the whole graph is one single ring. */
    public boolean isRing() {
        // One ring means connected, as many bonds as atoms, and every atom of degree 2.
        if (theAtoms.size() < 3 || theAtoms.size() != theBonds.size() || getFragCount() != 1) return false;
        for (MolAtom a : theAtoms) if (bondsOf(a).size() != 2) return false;
        return true;
    }

    /**
     * Aromatic ([0]) and aliphatic ([1]) SSSR rings no larger than maxSize (at most limit of each). The molecule is
     * aromatized on a copy with the given method first; the two boolean options are accepted for compatibility.
     */
    public int[][][] getAromaticAndAliphaticRings(int method, boolean b1, boolean b2, int maxSize, int limit) {
        // Aromatized on a clone so this graph's bond types stay as they are.
        MoleculeGraph c = clone();
        c.aromatize(method);
        List<int[]> arom = new ArrayList<>(), aliph = new ArrayList<>();
        // Both come from the same SSSR of the clone, so index i refers to the same ring in each.
        int[][] bonds = c.getSSSRBonds();
        int[][] rings = c.getSSSR();
        for (int i = 0; i < rings.length; i++) {
            if (rings[i].length > maxSize) continue;
            boolean ar = true;
            // A ring counts as aromatic only if every one of its bonds is AROM.
            for (int b : bonds[i]) ar &= c.getBond(b).getType() == MolBond.AROM;
            List<int[]> l = ar ? arom : aliph;
            if (l.size() < limit) l.add(rings[i]);
        }
        return new int[][][] {arom.toArray(new int[0][]), aliph.toArray(new int[0][])};
    }

    // ---- graph invariants

    public int getGrinv(int[] gi) { return getGrinv(gi, 0); }

    /**
     * Graph invariants: atoms get the same number exactly when iterative refinement of their element, charge,
     * isotope, hydrogen count and neighbourhood cannot tell them apart. The classes are numbered from 0; returns their number.
     */
    public int getGrinv(int[] gi, int options) {
        int n = theAtoms.size();
        int[][] ct = getCtab();
        long[] inv = new long[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = theAtoms.get(i);
            // Packs element, charge, mass number, implicit H count and degree into one number. The
            // fields stay apart while the charge is within -16..47, the mass number within 0..511,
            // and the H count and degree within 0..15. Example: a CH3 carbon with charge 0, mass
            // number 0 and one neighbour gives ((400 * 512 + 0) * 16 + 3) * 16 + 1 = 52428849.
            inv[i] = ((((long) a.getAtno() * 64 + (a.getCharge() + 16)) * 512 + a.getMassno()) * 16 + a.getImplicitHcount()) * 16 + ct[i].length;
        }
        int[] cls = rank(inv);
        int count = distinct(cls);
        int[][] bt = getBtab();
        while (true) {
            long[] next = new long[n];
            for (int i = 0; i < n; i++) {
                long[] nb = new long[ct[i].length];
                // The neighbour list is sorted before hashing, so the order of an atom's bonds
                // does not change its invariant. The bond type is packed below the neighbour's
                // class.
                for (int j = 0; j < nb.length; j++) nb[j] = cls[ct[i][j]] * 16L + theBonds.get(bt[i][j]).getType();
                Arrays.sort(nb);
                long h = cls[i];
                for (long x : nb) h = h * 1000003L + x;
                next[i] = h;
            }
            // refine within the old classes only
            long[] key = new long[n];
            int[] r2 = rank(next);
            // Old class times (n + 1) plus a new rank below n keeps atoms of different old classes
            // apart. Classes can only split, never merge, so the count rises until it is stable,
            // which takes at most n rounds.
            for (int i = 0; i < n; i++) key[i] = (long) cls[i] * (n + 1) + r2[i];
            int[] ncls = rank(key);
            int nc = distinct(ncls);
            cls = ncls;
            if (nc == count) break;
            count = nc;
        }
        // A gi shorter than the atom count gets only its own length filled.
        System.arraycopy(cls, 0, gi, 0, Math.min(n, gi.length));
        return count;
    }

    /**
     * Dense ranks of the values, from 0. Example: {30, 10, 30} gives sorted distinct {10, 30} and
     * ranks {1, 0, 1}.
     */
    private static int[] rank(long[] v) {
        long[] s = Arrays.stream(v).sorted().distinct().toArray();
        int[] r = new int[v.length];
        for (int i = 0; i < v.length; i++) r[i] = Arrays.binarySearch(s, v[i]);
        return r;
    }

    private static int distinct(int[] c) {
        BitSet b = new BitSet();
        for (int x : c) b.set(x);
        return b.cardinality();
    }

    // ---- stereo

    public boolean isAbsStereo() { return absStereo; }

    public void setAbsStereo(boolean b) { absStereo = b; }

    /** Chirality code set for the atom (R 8, S 16, ...); CIP labels are set by the stereo calculations. */
    public int getChirality(int i) { return theAtoms.get(i).chirality; }

    /**
     * Sets the chirality code (R 8, S 16, ...) that {@link #getChirality(int)} answers; the CIP calculation sets
     * it from the labels it finds.
     */
    public void setChirality(int i, int c) { theAtoms.get(i).chirality = c; }

    /** Sets the parity of a 0D structure's atom (as read from a file). */
    public void setParity(int i, int p) { theAtoms.get(i).parity = p; }

    /**
     * Parity of a stereo centre (1 odd, 2 even, 3 either, 0 none), on atom indices with an implicit H or lone pair
     * counted last; 0 if two ligands cannot be told apart by graph invariants, unless they are the two ring
     * neighbours of a ring atom that another centre of its ring makes cis or trans (1,4-dimethylcyclohexane).
     */
    public int getParity(int i) {
        int p = getLocalParity(i);
        if (p == 0) return 0;
        int[] gi = new int[theAtoms.size()];
        getGrinv(gi);
        // 0 means all ligands differ, so the local parity stands. 2 means no stereo centre. 1
        // means one equal ring pair, which is a centre only if another centre in a shared ring has
        // distinct ligands or a single equal pair.
        int alike = equalLigands(i, gi);
        if (alike != 1) return alike == 0 ? p : 0;
        for (int[] ring : getSSSR()) {
            if (Arrays.stream(ring).noneMatch(x -> x == i)) continue;
            for (int j : ring) if (j != i && getLocalParity(j) != 0 && equalLigands(j, gi) < 2) return p;
        }
        return 0;
    }

    /**
     * 0 if the atom's ligands (an implicit H among them) are all different, 1 if its only equal pair are both bonded
     * to it in a ring, else 2.
     */
    private int equalLigands(int i, int[] gi) {
        MolAtom a = theAtoms.get(i);
        Map<Integer, Integer> seen = new HashMap<>();
        int pairs = 0;
        for (MolBond b : bondsOf(a)) {
            MolAtom l = b.getOtherAtom(a);
            int k = indexOf(l);
            // An explicit plain H next to an implicit H gives two equal H ligands.
            if (a.getImplicitHcount() > 0 && l.getAtno() == 1 && l.getMassno() == 0) return 2;
            Integer twin = seen.put(gi[k], k);
            if (twin == null) continue;
            // A second equal pair, or an equal pair not both bonded to the atom by ring bonds,
            // rules the atom out.
            if (pairs > 0 || !isRingBond(indexOf(b)) || !isRingBond(indexOf(a.getBondTo(theAtoms.get(twin))))) return 2;
            pairs = 1;
        }
        return pairs;
    }

    /** Parity computed from the wedges (2D) or coordinates (3D), or the stored one for 0D structures. */
    public int getLocalParity(int i) {
        MolAtom c = theAtoms.get(i);
        if (dim == 0) return c.parity;
        List<MolBond> bs = bondsOf(c);
        int h = c.getImplicitHcount();
        int n = bs.size();
        // A centre needs four bonds, or three with one implicit H, or three with no H on S, P or
        // Se, where the lone pair is the fourth ligand.
        if (!(n == 4 || n == 3 && (h == 1 || h == 0 && (c.getAtno() == 16 || c.getAtno() == 15 || c.getAtno() == 34))))
            return 0;
        // Ligands are taken in atom index order, so the parity is relative to that order.
        bs.sort(Comparator.comparingInt(b -> indexOf(b.getOtherAtom(c))));
        double[][] v = new double[4][];
        boolean wedge = dim == 3;
        for (int k = 0; k < n; k++) {
            MolBond b = bs.get(k);
            DPoint3 p = b.getOtherAtom(c).getLocation();
            double dx = p.x - c.getX(), dy = p.y - c.getY(), dz = p.z - c.getZ();
            if (dim == 2) {
                // In 2D the in-plane direction is made unit length, and a wedge gives z of +1 (up)
                // or -1 (down).
                double len = Math.hypot(dx, dy);
                if (len > 0) { dx /= len; dy /= len; }
                int s = b.getStereo1(c);
                if (s == WAVY) return PARITY_EITHER;
                dz = s == UP ? 1 : s == DOWN ? -1 : 0;
                wedge |= s != 0;
            }
            v[k] = new double[] {dx, dy, dz};
        }
        // A 2D centre with no wedge or hash at all has no defined parity.
        if (!wedge) return 0;
        // The implicit H or lone pair goes last, pointing opposite to the sum of the three bond
        // vectors.
        if (n == 3) v[3] = new double[] {-(v[0][0] + v[1][0] + v[2][0]), -(v[0][1] + v[1][1] + v[2][1]), -(v[0][2] + v[1][2] + v[2][2])};
        double[] a = sub(v[0], v[3]), b = sub(v[1], v[3]), d = sub(v[2], v[3]);
        // The sign of this triple product gives the handedness of the four ligands. A value near
        // zero means they are coplanar, and the result is 0.
        double det = a[0] * (b[1] * d[2] - b[2] * d[1]) - a[1] * (b[0] * d[2] - b[2] * d[0]) + a[2] * (b[0] * d[1] - b[1] * d[0]);
        return Math.abs(det) < 1e-6 ? 0 : det < 0 ? PARITY_ODD : PARITY_EVEN;
    }

    private static double[] sub(double[] a, double[] b) { return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }

    /**
     * Cis/trans stereo of a double bond relative to its reference ligands ({@link MolBond#getCTAtom1()},
     * {@link MolBond#getCTAtom4()}): from the flags for 0D structures or a wavy/either flag, else from the coordinates.
     */
    public BondPropertyType.DoubleBondStereo getEZStereo(MolBond b) {
        // Only the bits under CTUNSPEC are used for the 0D and wavy decisions.
        int f = b.getStereo2Flags() & CTUNSPEC;
        if (b.getType() != MolBond.DOUBLE) return BondPropertyType.DoubleBondStereo.NONE;
        if (f == CTUNSPEC) return BondPropertyType.DoubleBondStereo.CIS_OR_TRANS;
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2(), l1 = b.getCTAtom1(), l4 = b.getCTAtom4();
        int ring = smallestRingSize(indexOf(b));
        if (l1 == null || l4 == null || ring > 0 && ring < 8 || alikeEnd(a1, a2) || alikeEnd(a2, a1))
            return BondPropertyType.DoubleBondStereo.NONE; // a ring of fewer than eight atoms allows only cis
        if (dim == 0) return f == CIS ? BondPropertyType.DoubleBondStereo.CIS : f == TRANS ? BondPropertyType.DoubleBondStereo.TRANS
                : BondPropertyType.DoubleBondStereo.NONE;
        for (MolBond x : bondsOf(a1)) if (x.getStereo1(a1) == WAVY) return BondPropertyType.DoubleBondStereo.CIS_OR_TRANS;
        for (MolBond x : bondsOf(a2)) if (x.getStereo1(a2) == WAVY) return BondPropertyType.DoubleBondStereo.CIS_OR_TRANS;
        // The normals of the planes through the double bond and each reference ligand point the
        // same way for cis. Example: a1 (0,0,0), a2 (1,0,0), l1 (0,1,0), l4 (1,1,0) give normals
        // (0,0,1) and (0,0,1), dot 1, so CIS.
        double[] axis = sub(xyz(a2), xyz(a1));
        double[] n1 = cross(axis, sub(xyz(l1), xyz(a1))), n4 = cross(axis, sub(xyz(l4), xyz(a2)));
        double dot = n1[0] * n4[0] + n1[1] * n4[1] + n1[2] * n4[2];
        return Math.abs(dot) < 1e-8 ? BondPropertyType.DoubleBondStereo.NONE
                : dot > 0 ? BondPropertyType.DoubleBondStereo.CIS : BondPropertyType.DoubleBondStereo.TRANS;
    }

    /** Size of the smallest ring through the bond (an SSSR ring holds one), 0 if none. */
    private int smallestRingSize(int bond) {
        int r = 0;
        for (int[] ring : getSSSRBonds()) for (int x : ring) if (x == bond && (r == 0 || ring.length < r)) r = ring.length;
        return r;
    }

    /** Whether the double bond end a carries two ligands besides b that graph invariants cannot tell apart. */
    private boolean alikeEnd(MolAtom a, MolAtom b) {
        List<MolAtom> l = new ArrayList<>();
        for (MolBond x : bondsOf(a)) if (x.getOtherAtom(a) != b) l.add(x.getOtherAtom(a));
        // With a single explicit ligand, the two ligands can only be alike if that one is a plain
        // H and the other is the one implicit H.
        if (l.size() == 1) return a.getImplicitHcount() == 1 && l.get(0).getAtno() == 1 && l.get(0).getMassno() == 0;
        if (l.size() != 2) return false;
        int[] gi = new int[theAtoms.size()];
        getGrinv(gi);
        return gi[indexOf(l.get(0))] == gi[indexOf(l.get(1))];
    }

    private static double[] xyz(MolAtom a) { return new double[] {a.getX(), a.getY(), a.getZ()}; }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    // ---- valence, hybridization, aromaticity

    public boolean isValenceCheckEnabled() { return valenceCheckEnabled; }

    /** How the valences are checked (the editor relaxes it while stereo bonds are drawn). */
    public void setValenceCheckOptions(beldetia.core.calculations.valencecheck.ValenceCheckOptions o) { valenceCheckOptions = o; }

    /** Whether the valence check takes a five-valent nitrogen (nitro as N(=O)=O), as the options say. */
    boolean isTraditionalNitrogenAllowed() {
        // Without options, five-valent nitrogen is not allowed.
        return valenceCheckOptions != null && valenceCheckOptions.isTraditionalNitrogenAllowed();
    }

    /** Checks the valence of every atom ({@link MolAtom#hasValenceError()}). */
    public void valenceCheck() { for (MolAtom a : theAtoms) a.valenceCheck(); }

    /** Whether an atom was found wrong by the last valence check. */
    public boolean hasValenceError() {
        for (MolAtom a : theAtoms) if (a.hasValenceError()) return true;
        return false;
    }

    /** Hybridization states are derived from the bonds on request ({@link MolAtom#getHybridizationState()}). */
    public void calcHybridization() { }

    public void aromatize() { aromatize(AROM_GENERAL); }

    /**
     * Marks rings with 4n+2 pi electrons aromatic (SSSR rings, and pairs of fused rings for systems such as
     * azulene). Implicit hydrogen counts are kept. The method parameter is accepted; all methods use this model.
     */
    public void aromatize(int method) { Aromaticity.aromatize(this); }

    /** Turns aromatic bonds into alternating single and double bonds; false if no Kekule structure is found. */
    public boolean dearomatize() { return Aromaticity.dearomatize(this); }
}
