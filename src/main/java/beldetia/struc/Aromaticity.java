/*
 * Marks rings aromatic by Hückel's 4n+2 rule and turns aromatic bonds back into alternating single
 * and double bonds. aromatize first calls dearomatize, because piType reads only single and double
 * bonds. It then scores each SSSR ring and each envelope of two rings from per-atom pi counts and
 * repeats until no ring changes. dearomatize assigns double bonds by backtracking perfect
 * matching. Both snapshot implicit hydrogen counts before changing bond types and restore them
 * afterwards.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Hueckel aromaticity on rings, and Kekule structures for aromatic bonds. */
final class Aromaticity {
    private Aromaticity() { }

    static void aromatize(MoleculeGraph g) {
        boolean hasArom = false;
        for (MolBond b : g.theBonds) hasArom |= b.getType() == MolBond.AROM;
        if (hasArom) dearomatize(g);
        // Taken from the Kekule form and pinned again at the end, because AROM bonds change
        // usedValence and so the computed counts.
        int[] h = hydrogens(g);
        // ringAtoms[i] and ringBonds[i] describe the same ring, as atom and bond indices.
        int[][] ringAtoms = g.getSSSR(), ringBonds = g.getSSSRBonds();
        List<int[][]> rings = new ArrayList<>();
        for (int i = 0; i < ringAtoms.length; i++) rings.add(new int[][] {ringAtoms[i], ringBonds[i]});
        // envelopes of two rings sharing one bond (azulene-like systems)
        Map<Integer, List<Integer>> ringsOfBond = new HashMap<>();
        for (int i = 0; i < ringBonds.length; i++)
            for (int b : ringBonds[i]) ringsOfBond.computeIfAbsent(b, k -> new ArrayList<>()).add(i);
        // A pair sharing several bonds is found once per shared bond; the linked set keeps one
        // copy, in a stable order.
        Set<List<Integer>> pairs = new LinkedHashSet<>();
        for (List<Integer> rs : ringsOfBond.values())
            for (int i : rs) for (int j : rs) if (i < j) pairs.add(Arrays.asList(i, j));
        for (List<Integer> pair : pairs) {
            int i = pair.get(0), j = pair.get(1);
            Set<Integer> bi = set(ringBonds[i]), bj = set(ringBonds[j]);
            Set<Integer> common = new HashSet<>(bi);
            common.retainAll(bj);
            // Azulene: a 5-ring and a 7-ring share one bond, giving 10 atoms and 5+7-2=10 bonds;
            // 10 pi electrons pass 4n+2, though 5 and 7 fail alone.
            if (common.size() != 1) continue;
            Set<Integer> bonds = new HashSet<>(bi);
            bonds.addAll(bj);
            bonds.removeAll(common);
            Set<Integer> atoms = set(ringAtoms[i]);
            atoms.addAll(set(ringAtoms[j]));
            rings.add(new int[][] {toArray(atoms), toArray(bonds)});
        }
        int[] pi = new int[g.getAtomCount()];
        MolAtom[] partner = new MolAtom[pi.length];
        // Computed once, before any bond turns AROM, since piType would reject an atom with an
        // aromatic bond.
        for (int i = 0; i < pi.length; i++) pi[i] = piType(g, g.getAtom(i), h[i], partner, i);
        boolean[] done = new boolean[rings.size()];
        // Repeats because an exocyclic double bond counts only after another ring has made it
        // AROM, which may happen later in the pass.
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int r = 0; r < rings.size(); r++) {
                if (done[r]) continue;
                Set<Integer> ra = set(rings.get(r)[0]);
                int sum = 0;
                for (int a : rings.get(r)[0]) {
                    int e = pi[a];
                    if (e == 1) {
                        MolAtom p = partner[a];
                        MolBond pb = g.getAtom(a).getBondTo(p);
                        boolean inRing = ra.contains(g.indexOf(p));
                        // An exocyclic double bond to N, O or S leaves an empty orbital: in
                        // 2-pyridone, 2 from NH, 0 from C=O and 4 from the ring double bonds give
                        // 6. To any other element it fails the ring.
                        if (!inRing && pb.getType() != MolBond.AROM) e = p.getAtno() == 7 || p.getAtno() == 8 || p.getAtno() == 16 ? 0 : -1;
                    }
                    if (e < 0) { sum = -1; break; }
                    sum += e;
                }
                // 6 and 10 pass, while 4 (cyclobutadiene) fails, and so does -1 from a
                // disqualified atom.
                if (sum > 0 && sum % 4 == 2) {
                    for (int b : rings.get(r)[1]) g.getBond(b).setType(MolBond.AROM);
                    done[r] = changed = true;
                }
            }
        }
        // Any atom whose computed H count shifted with the new AROM bonds gets the earlier count
        // fixed.
        keepHydrogens(g, h);
    }

    /** Pi electrons an atom gives to a ring: 1 (double bond, partner in partner[i]), 2 (lone pair), 0 (empty p orbital), -1 (none). */
    private static int piType(MoleculeGraph g, MolAtom a, int h, MolAtom[] partner, int i) {
        // Metals and special atoms have no valence rule, so they never count.
        int[] allowed = a.allowedValences();
        if (allowed.length == 0) return -1;
        // Each implicit hydrogen counts as one bond.
        int bonds = h;
        for (MolBond b : g.bondsOf(a)) {
            int t = b.getType();
            if (t == MolBond.DOUBLE) {
                // A second double bond, as at an allene centre, disqualifies the atom.
                if (partner[i] != null) return -1;
                partner[i] = b.getOtherAtom(a);
            } else if (t != MolBond.SINGLE) {
                return -1;
            }
            // Each bond counts once, whatever its order.
            bonds++;
        }
        if (partner[i] != null) return 1;
        int ee = PeriodicSystem.getValenceElectrons(a.getAtno()) - a.getCharge() - a.radicalElectrons();
        // Pyrrole NH: 5 valence electrons less 3 bonds (two ring, one H) leaves 2, a lone pair.
        int lone = ee - bonds;
        if (lone >= 2) return 2;
        // Tropylium C+: 4-1=3 electrons, 3 bonds and allowed {3} give 0, so the ring sums to 6.
        return lone == 0 && bonds == 3 && allowed[0] == 3 ? 0 : -1;
    }

    /**
     * Returns true when no bond is aromatic or every aromatic bond was assigned. On false, the
     * bonds stay AROM and the hydrogen counts are untouched.
     */
    static boolean dearomatize(MoleculeGraph g) {
        int n = g.getAtomCount();
        int[] h = hydrogens(g);
        boolean[] need = new boolean[n];
        List<List<Integer>> adj = new ArrayList<>();
        boolean any = false;
        for (int i = 0; i < n; i++) {
            adj.add(new ArrayList<>());
            MolAtom a = g.getAtom(i);
            int arom = 0, other = 0;
            for (MolBond b : g.bondsOf(a)) {
                if (b.getType() == MolBond.AROM) { arom++; adj.get(i).add(g.indexOf(b.getOtherAtom(a))); }
                else other += b.getType() == MolBond.DOUBLE || b.getType() == MolBond.TRIPLE ? b.getType() : 1;
            }
            if (arom == 0) continue;
            any = true;
            int[] allowed = a.allowedValences();
            // A computed count would depend on the bonds still to be chosen, so only a fixed one
            // is counted.
            int fixedH = a.implicitHFixed() ? h[i] : 0;
            // Benzene CH: 2 aromatic bonds + 1 is at most 4, so it needs a double bond. Pyrrole N
            // with a fixed H gives 2+1+1=4, which is more than 3, so it doesn't.
            need[i] = allowed.length > 0 && arom + 1 + other + a.radicalElectrons() + fixedH <= allowed[0];
        }
        if (!any) return true;
        int[] match = new int[n];
        Arrays.fill(match, -1);
        boolean ok = matchAll(need, adj, match, 0);
        for (MolBond b : g.theBonds) {
            if (b.getType() != MolBond.AROM) continue;
            int a1 = g.indexOf(b.getAtom1()), a2 = g.indexOf(b.getAtom2());
            // A matched pair becomes the double bond, and every other aromatic bond becomes
            // single.
            if (ok) b.setType(match[a1] == a2 ? MolBond.DOUBLE : MolBond.SINGLE);
        }
        if (ok) keepHydrogens(g, h);
        return ok;
    }

    /** Backtracking perfect matching of the atoms that need a double bond. */
    private static boolean matchAll(boolean[] need, List<List<Integer>> adj, int[] match, int from) {
        // Picks the unmatched needing atom with the fewest free needing neighbours; ties go to the
        // lowest index.
        int best = -1, bestCount = Integer.MAX_VALUE;
        for (int i = from; i < need.length; i++) {
            if (!need[i] || match[i] >= 0) continue;
            int c = 0;
            for (int j : adj.get(i)) if (need[j] && match[j] < 0) c++;
            if (c < bestCount) { best = i; bestCount = c; }
        }
        // No unmatched needing atom is left, so the matching is complete.
        if (best < 0) return true;
        for (int j : adj.get(best)) {
            if (!need[j] || match[j] >= 0) continue;
            match[best] = j;
            match[j] = best;
            if (matchAll(need, adj, match, 0)) return true;
            // Undoes the pair so that the next neighbour can be tried.
            match[best] = match[j] = -1;
        }
        // Also reached at once when the chosen atom has no free neighbour, which cuts that branch.
        return false;
    }

    /**
     * Current implicit H counts, fixed or computed, indexed like the atoms.
     */
    private static int[] hydrogens(MoleculeGraph g) {
        int[] h = new int[g.getAtomCount()];
        for (int i = 0; i < h.length; i++) h[i] = g.getAtom(i).getImplicitHcount();
        return h;
    }

    /** Fixes the implicit H count of atoms whose computed count changed with the bond types. */
    private static void keepHydrogens(MoleculeGraph g, int[] h) {
        for (int i = 0; i < h.length; i++) {
            MolAtom a = g.getAtom(i);
            // Atoms whose count is unchanged keep a computed count.
            if (a.getImplicitHcount() != h[i]) a.setImplicitHcount(h[i]);
        }
    }

    private static Set<Integer> set(int[] v) {
        Set<Integer> s = new HashSet<>();
        for (int x : v) s.add(x);
        return s;
    }

    /**
     * The order follows HashSet iteration, not the input.
     */
    private static int[] toArray(Set<Integer> s) { return s.stream().mapToInt(Integer::intValue).toArray(); }
}
