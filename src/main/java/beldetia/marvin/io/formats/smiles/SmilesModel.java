/*
 * Converts between a parsed SMILES graph and a Molecule in both directions. build copies atoms,
 * bonds, wedges, coordinates and labels into the molecule. It then fills in implied hydrogens,
 * turns @ and @@ into atom parity, and turns '/' '\' bond marks (or stored cis/trans flags) into
 * double bond stereo. view flattens a molecule into the parallel arrays of View and flags aromatic
 * atoms from aromatic bonds. Once every bond list is complete, it writes '/' '\' marks that
 * reproduce each cis or trans double bond. Both directions share the hydrogen rule in implied and
 * the convention that direction 1 is '/' and 2 is '\'.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.struc.BondPropertyType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Moves SMILES structures between the parsed graph, the molecule and the
 * array view the writer walks. {@code @} on neighbours in ascending index order
 * (implicit H last) is the even parity of the model, {@code @@} the odd one.
 */
final class SmilesModel {

    private SmilesModel() {
    }

    /** Whether the list (implicit H as {@link SmilesImport#IMPLICIT_H}) is an even permutation of its sorted order. */
    static boolean evenPermutation(List<Integer> l) {
        // Counts inversions, the pairs out of ascending order; their parity is the permutation's
        // parity. E.g. [2, 0, 1] has the pairs (2,0) and (2,1), two inversions, so it is even. An
        // empty or one-element list is even.
        int inversions = 0;
        for (int i = 0; i < l.size(); i++) {
            for (int j = i + 1; j < l.size(); j++) {
                if (l.get(i) > l.get(j)) {
                    inversions++;
                }
            }
        }
        return inversions % 2 == 0;
    }

    /**
     * Atoms go in graph order, so index i means the same atom in g.atoms, atoms and the H and
     * parity loop. A bond index likewise matches g.bonds, bonds, g.wedges and g.cisTrans. The
     * cis/trans pass runs last because it needs every MolBond in place.
     */
    static void build(SmilesImport.Graph g, Molecule m) {
        List<MolAtom> atoms = new ArrayList<>();
        for (SmilesImport.Atom p : g.atoms) {
            MolAtom a = new MolAtom(p.atno);
            a.setCharge(p.charge);
            a.setMassno(p.massno);
            a.setAtomMap(p.map);
            if (p.list != null) {
                a.setList(p.list);
            }
            for (Map.Entry<String, Integer> q : p.qprops.entrySet()) {
                a.setQProp(q.getKey(), q.getValue());
            }
            p.props.forEach(a::putProperty);
            m.add(a);
            atoms.add(a);
        }
        List<MolBond> bonds = new ArrayList<>();
        for (int[] b : g.bonds) {
            MolBond bond = new MolBond(atoms.get(b[0]), atoms.get(b[1]), b[2]);
            // g.wedges is keyed by bond index, and bonds.size() is the index this bond is about to
            // get; value 1 means UP, any other value DOWN.
            Integer w = g.wedges.get(bonds.size());
            if (w != null) {
                bond.setFlags(w == 1 ? MolBond.UP : MolBond.DOWN, MolBond.STEREO1_MASK);
            }
            m.add(bond);
            bonds.add(bond);
        }
        for (int i = 0; i < g.atoms.size(); i++) {
            SmilesImport.Atom p = g.atoms.get(i);
            MolAtom a = atoms.get(i);
            // A negative hcount means none was written, so the organic subset rule decides.
            int h = p.hcount >= 0 ? p.hcount : impliedH(g, i);
            // An explicit count is always stored; an implied one only when the molecule's own
            // count differs from it.
            if (p.hcount >= 0 || a.getImplicitHcount() != h) {
                a.setImplicitHcount(h);
            }
            // Coordinates may cover only a prefix of the atoms; later atoms get none here.
            if (i < g.coords.size()) {
                double[] c = g.coords.get(i);
                a.setXYZ(c[0], c[1], c[2]);
            }
            String label = g.labels.get(i);
            if (label != null) {
                a.setAliasstr(label);
            }
            // chiral 1 stands for @, the other non-zero value for @@. E.g. nbrs [3, 1, 5] has one
            // inversion (odd), so with chiral 1 the atom gets PARITY_ODD and with the other sense
            // PARITY_EVEN.
            if (p.chiral != 0) {
                boolean even = evenPermutation(p.nbrs);
                m.setParity(i, even == (p.chiral == 1) ? StereoConstants.PARITY_EVEN : StereoConstants.PARITY_ODD);
                m.setAbsStereo(true); // SMILES stereo is absolute
            }
        }
        // Dimension 0 without coordinates, 3 when any z is non-zero, otherwise 2.
        m.setDim(g.coords.isEmpty() ? 0 : g.coords.stream().anyMatch(c -> c[2] != 0) ? 3 : 2);
        for (int i = 0; i < g.bonds.size(); i++) {
            int[] b = g.bonds.get(i);
            if (b[2] != 2) {
                continue;
            }
            // Only type 2 bonds are handled; each end looks for a neighbour off the double bond,
            // marked bonds first.
            int[] s1 = directional(g, b[0], i);
            int[] s2 = directional(g, b[1], i);
            Boolean cis = g.cisTrans.get(i);
            // Marks on both sides override a stored flag: the same outward direction means cis.
            // E.g. F/C=C/F: at the first carbon the '/' of F-C reads outward as 2, at the second
            // carbon C/F reads outward as 1, and 2 != 1 gives trans.
            if (s1 != null && s2 != null && s1[1] != 0 && s2[1] != 0) {
                cis = s1[1] == s2[1];
            }
            // Without a neighbour at either end, or with no stereo information at all, the bond
            // gets no cis/trans.
            if (cis != null && s1 != null && s2 != null) {
                bonds.get(i).setCTAtoms(atoms.get(s1[0]), atoms.get(s2[0]));
                bonds.get(i).setFlags(cis ? StereoConstants.CIS : StereoConstants.TRANS, StereoConstants.CTUMASK);
            }
        }
    }

    /** A neighbour of atom a other than along bond skip: {neighbour, outward direction (1 '/', 2 '\')}, preferring marked bonds. */
    private static int[] directional(SmilesImport.Graph g, int a, int skip) {
        // The first marked bond wins. Otherwise the first unmarked neighbour is returned with
        // direction 0, and null when atom a has no other bond.
        int[] any = null;
        for (int i = 0; i < g.bonds.size(); i++) {
            int[] b = g.bonds.get(i);
            if (i == skip || b[0] != a && b[1] != a) {
                continue;
            }
            int o = b[0] == a ? b[1] : b[0];
            if (b[3] != 0) {
                int dir = b[3] == '/' ? 1 : 2;
                // A mark is written from b[0] to b[1]; seen from b[1] it is reversed, and 3 - dir
                // swaps 1 and 2.
                return new int[] {o, b[0] == a ? dir : 3 - dir};
            }
            if (any == null) {
                any = new int[] {o, 0};
            }
        }
        return any;
    }

    private static int impliedH(SmilesImport.Graph g, int i) {
        SmilesImport.Atom p = g.atoms.get(i);
        int v = 0;
        int arom = 0;
        for (int[] b : g.bonds) {
            if (b[0] == i || b[1] == i) {
                // Types 4 and 8 add 1 to the order sum, others add their type value. The atom
                // counts as aromatic when flagged or when it has a type 4 bond.
                v += b[2] == 4 ? 1 : b[2] == 8 ? 1 : b[2];
                arom += b[2] == 4 ? 1 : 0;
            }
        }
        return implied(p.atno, p.aromatic || arom > 0, v);
    }

    static int impliedH(View v, int a) {
        int s = 0;
        for (int b : v.bondsOf.get(a)) {
            // Same sum as the graph version, but aromaticity comes from the view's aromatic array
            // alone.
            s += v.type[b] == 4 || v.type[b] == 8 ? 1 : v.type[b];
        }
        return implied(v.atno[a], v.aromatic[a], s);
    }

    /** The H count a SMILES reader gives an organic subset atom with the bond order sum v (aromatic bonds as 1). */
    private static int implied(int atno, boolean aromatic, int v) {
        // Aromatic C allows 3, B, N and P allow 2, others 0; v is subtracted and the result
        // floored at 0. E.g. aromatic C with v = 2 gets 1 H, aromatic N with v = 2 gets 0.
        if (aromatic) {
            int h = (atno == 6 ? 3 : atno == 5 ? 2 : atno == 7 || atno == 15 ? 2 : 0) - v;
            return Math.max(0, h);
        }
        int[] valences;
        switch (atno) {
            case 5: valences = new int[] {3}; break;
            case 6: valences = new int[] {4}; break;
            case 7: case 15: valences = new int[] {3, 5}; break;
            case 8: valences = new int[] {2}; break;
            case 16: valences = new int[] {2, 4, 6}; break;
            case 9: case 17: case 35: case 53: valences = new int[] {1}; break;
            default: return 0;
        }
        // The smallest listed valence that holds v decides; e.g. S with v = 3 picks 4 and gets 1
        // H. When v exceeds every valence, or the element is not listed, no H is implied.
        for (int val : valences) {
            if (val >= v) {
                return val - v;
            }
        }
        return 0;
    }

    /** Arrays of a molecule for the writer; order and bondOrder are filled while writing. */
    static class View {
        int n;
        int[] atno;
        String[] symbol;
        boolean[] aromatic;
        int[] charge;
        int[] mass;
        int[] map;
        int[] h;
        int[] parity;
        String[] labels;
        int[][] list;
        final List<Map<String, Object>> qprops = new ArrayList<>();
        double[][] coords;
        int[] b1;
        int[] b2;
        int[] type;
        /**
         * dir is 0 when unmarked, 1 for '/' and 2 for '\', read from b1 to b2; wedge is 0 for
         * none, 1 for UP and 2 for DOWN.
         */
        int[] dir;
        int[] wedge;
        /**
         * bondsOf holds, per atom, the indices of its bonds in bond order.
         */
        final List<List<Integer>> bondsOf = new ArrayList<>();
        final List<Integer> order = new ArrayList<>();
        final List<Integer> bondOrder = new ArrayList<>();

        /**
         * Returns b1[b] whenever a is not b1[b], so a must be an end of bond b.
         */
        int other(int b, int a) {
            return b1[b] == a ? b2[b] : b1[b];
        }
    }

    static View view(Molecule m) {
        View v = new View();
        int n = m.getAtomCount();
        int nb = m.getBondCount();
        v.n = n;
        v.atno = new int[n];
        v.symbol = new String[n];
        v.aromatic = new boolean[n];
        v.charge = new int[n];
        v.mass = new int[n];
        v.map = new int[n];
        v.h = new int[n];
        v.parity = new int[n];
        v.labels = new String[n];
        v.list = new int[n][];
        // coords stays null for a molecule of dimension 0.
        v.coords = m.getDim() > 0 ? new double[n][] : null;
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            v.atno[i] = a.getAtno();
            v.symbol[i] = a.getSymbol();
            v.charge[i] = a.getCharge();
            v.mass[i] = a.getMassno();
            v.map[i] = a.getAtomMap();
            v.h[i] = a.getImplicitHcount();
            v.parity[i] = m.getParity(i);
            v.labels[i] = a.getAliasstr();
            // Atom lists are kept only for LIST and NOTLIST atoms.
            v.list[i] = a.getAtno() == MolAtom.LIST || a.getAtno() == MolAtom.NOTLIST ? a.getList() : null;
            // Only the X, H, R and D query properties with a value of at least 0 are copied; the
            // TreeMap keeps the keys sorted.
            Map<String, Object> q = new java.util.TreeMap<>();
            for (String k : new String[] {"X", "H", "R", "D"}) {
                if (a.getQPropAsInt(k) >= 0) {
                    q.put(k, a.getQPropAsInt(k));
                }
            }
            v.qprops.add(q);
            if (v.coords != null) {
                v.coords[i] = new double[] {a.getX(), a.getY(), a.getZ()};
            }
            v.bondsOf.add(new ArrayList<>());
        }
        v.b1 = new int[nb];
        v.b2 = new int[nb];
        v.type = new int[nb];
        v.dir = new int[nb];
        v.wedge = new int[nb];
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            v.b1[i] = m.indexOf(b.getAtom1());
            v.b2[i] = m.indexOf(b.getAtom2());
            v.type[i] = b.getType();
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            v.wedge[i] = st == MolBond.UP ? 1 : st == MolBond.DOWN ? 2 : 0;
            // Atoms are flagged aromatic only through type 4 bonds.
            if (v.type[i] == 4) {
                v.aromatic[v.b1[i]] = true;
                v.aromatic[v.b2[i]] = true;
            }
            v.bondsOf.get(v.b1[i]).add(i);
            v.bondsOf.get(v.b2[i]).add(i);
        }
        // A second pass, because markDirections needs bondsOf complete at both ends. A single bond
        // shared with a double bond handled earlier keeps its mark, and later bonds fit to it.
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            BondPropertyType.DoubleBondStereo ez = m.getEZStereo(b);
            if (ez == BondPropertyType.DoubleBondStereo.CIS || ez == BondPropertyType.DoubleBondStereo.TRANS) {
                markDirections(v, i, m.indexOf(b.getCTAtom1()), m.indexOf(b.getCTAtom4()), ez == BondPropertyType.DoubleBondStereo.CIS);
            }
        }
        return v;
    }

    /** Sets '/' '\' on a single bond at each end of double bond d so that n1 and n2 come out cis or trans. */
    private static void markDirections(View v, int d, int n1, int n2, boolean cis) {
        // Gives up unless both ends reach their given neighbour through a single bond.
        int s1 = bondBetween(v, v.b1[d], n1);
        int s2 = bondBetween(v, v.b2[d], n2);
        if (s1 < 0 || s2 < 0 || v.type[s1] != 1 || v.type[s2] != 1) {
            return;
        }
        // An unmarked s1 is marked to read outward as 1 from the double-bond atom: dir 1 when that
        // atom is b1[s1], else 2.
        if (v.dir[s1] == 0) {
            v.dir[s1] = v.b1[s1] == v.b1[d] ? 1 : 2;
        }
        // out1 is s1's outward direction; cis needs the same outward direction at the other end,
        // trans the other one. E.g. trans with out1 = 1 gives out2 = 2, so an s2 written from
        // b2[d] gets '\'.
        int out1 = v.b1[s1] == v.b1[d] ? v.dir[s1] : 3 - v.dir[s1];
        int out2 = cis ? out1 : 3 - out1;
        // An existing mark on s2 is left as it is.
        if (v.dir[s2] == 0) {
            v.dir[s2] = v.b1[s2] == v.b2[d] ? out2 : 3 - out2;
        }
    }

    private static int bondBetween(View v, int a, int o) {
        // Returns the first bond of a whose other end is o, or -1 when none.
        for (int b : v.bondsOf.get(a)) {
            if (v.other(b, a) == o) {
                return b;
            }
        }
        return -1;
    }
}
