/*
 * Finds the rings of a graph given as neighbour lists. The constructor numbers each undirected
 * edge once and marks the edges that lie on a cycle. sssr and smallestRingPerBond then search only
 * along those marked edges. sssr gathers candidate cycles from breadth-first trees rooted at every
 * ring atom and sorts them by size. It keeps each candidate that is independent over GF(2) of
 * those already kept, until it has as many rings as the cycle space has dimensions. Rings are
 * returned as atom indices in walking order.
 */
package beldetia.struc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Ring perception on a connection table: a minimum cycle basis (SSSR) from Horton's candidate cycles. */
final class RingFinder {
    /**
     * ct[a] lists the neighbour atom indices of atom a.
     */
    private final int[][] ct;
    /**
     * edgeIndex maps a packed atom pair to its edge number, edges gives the two ends of each
     * numbered edge, and bit e of cyclic is set when edge e lies on a cycle.
     */
    private final Map<Long, Integer> edgeIndex = new HashMap<>();
    private final List<int[]> edges = new ArrayList<>();
    private final BitSet cyclic = new BitSet();

    RingFinder(int[][] ct) {
        this.ct = ct;
        for (int a = 0; a < ct.length; a++)
            for (int b : ct[a])
                if (a < b && !edgeIndex.containsKey(key(a, b))) {
                    edgeIndex.put(key(a, b), edges.size());
                    edges.add(new int[] {a, b});
                }
        findCyclicEdges();
    }

    /**
     * The smaller index goes into the high 32 bits, so key(5, 2) and key(2, 5) both give 2 << 32 |
     * 5.
     */
    private static long key(int a, int b) { return a < b ? (long) a << 32 | b : (long) b << 32 | a; }

    /**
     * The sorted atom list identifies a ring whatever its starting atom or direction; sssr uses it
     * to order rings of equal size.
     */
    static List<Integer> key(int[] ring) {
        List<Integer> k = new ArrayList<>();
        for (int a : ring) k.add(a);
        k.sort(Comparator.naturalOrder());
        return k;
    }

    /** Marks the edges that are no bridges (those lying on a cycle), with an iterative Tarjan search. */
    private void findCyclicEdges() {
        int n = ct.length;
        int[] disc = new int[n], low = new int[n], parentEdge = new int[n], next = new int[n];
        Arrays.fill(disc, -1);
        int time = 0;
        for (int s = 0; s < n; s++) {
            if (disc[s] >= 0) continue;
            ArrayDeque<Integer> stack = new ArrayDeque<>();
            stack.push(s);
            disc[s] = low[s] = time++;
            parentEdge[s] = -1;
            while (!stack.isEmpty()) {
                int v = stack.peek();
                if (next[v] < ct[v].length) {
                    int w = ct[v][next[v]++];
                    int e = edgeIndex.get(key(v, w));
                    // Only the tree edge that led into v is skipped, matched by edge number rather
                    // than by neighbour.
                    if (e == parentEdge[v]) continue;
                    if (disc[w] < 0) {
                        disc[w] = low[w] = time++;
                        parentEdge[w] = e;
                        stack.push(w);
                    } else {
                        // A non-tree edge to an atom already discovered closes a cycle, so that
                        // edge is cyclic.
                        low[v] = Math.min(low[v], disc[w]);
                        cyclic.set(e);
                    }
                } else {
                    stack.pop();
                    if (parentEdge[v] >= 0) {
                        int[] pe = edges.get(parentEdge[v]);
                        int u = pe[0] == v ? pe[1] : pe[0];
                        low[u] = Math.min(low[u], low[v]);
                        // Tree edge u-v is a bridge only when no back edge from v's subtree
                        // reaches u or an earlier atom (low[v] > disc[u]); otherwise it lies on a
                        // cycle.
                        if (low[v] <= disc[u]) cyclic.set(parentEdge[v]);
                    }
                }
            }
        }
    }

    private boolean cyclicEdge(int a, int b) { return cyclic.get(edgeIndex.get(key(a, b))); }

    /** Breadth-first search from r over cyclic edges, avoiding one edge (-1: none); returns the parent array. */
    private int[] bfs(int r, int avoid) {
        int[] par = new int[ct.length];
        // -2 marks an unreached atom and -1 marks the root.
        Arrays.fill(par, -2);
        par[r] = -1;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        q.add(r);
        while (!q.isEmpty()) {
            int v = q.poll();
            for (int w : ct[v])
                if (par[w] == -2 && cyclicEdge(v, w) && edgeIndex.get(key(v, w)) != avoid) {
                    par[w] = v;
                    q.add(w);
                }
        }
        return par;
    }

    private static List<Integer> path(int[] par, int x) {
        List<Integer> p = new ArrayList<>();
        // Runs from x back to the root, with x first and the root last.
        for (int v = x; v >= 0; v = par[v]) p.add(v);
        return p;
    }

    /** The smallest set of smallest rings, each ring as atom indices in ring order. */
    int[][] sssr() {
        int nCyclic = cyclic.cardinality();
        if (nCyclic == 0) return new int[0][];
        Set<Integer> atoms = new HashSet<>();
        for (int e = cyclic.nextSetBit(0); e >= 0; e = cyclic.nextSetBit(e + 1)) { atoms.add(edges.get(e)[0]); atoms.add(edges.get(e)[1]); }
        int[] comp = new int[ct.length];
        Arrays.fill(comp, -1);
        int nComp = 0;
        for (int a : atoms) {
            if (comp[a] >= 0) continue;
            int[] par = bfs(a, -1);
            // Every atom reached from a over cyclic edges belongs to the same ring system.
            for (int v = 0; v < par.length; v++) if (par[v] != -2) comp[v] = nComp;
            nComp++;
        }
        // The cyclomatic number E - V + C of the cyclic subgraph; for two fused six-rings it is 11
        // - 10 + 1 = 2.
        int need = nCyclic - atoms.size() + nComp;
        List<List<Integer>> compEdges = new ArrayList<>();
        for (int c = 0; c < nComp; c++) compEdges.add(new ArrayList<>());
        for (int e = cyclic.nextSetBit(0); e >= 0; e = cyclic.nextSetBit(e + 1)) compEdges.get(comp[edges.get(e)[0]]).add(e);
        // Horton candidates: shortest paths r-x and r-y joined by the edge x-y of the same ring system
        Map<BitSet, int[]> cand = new HashMap<>();
        for (int r : atoms) {
            int[] par = bfs(r, -1);
            for (int e : compEdges.get(comp[r])) {
                int x = edges.get(e)[0], y = edges.get(e)[1];
                // A tree edge would join a path to itself, so it cannot close a ring.
                if (par[x] == -2 || par[y] == -2 || par[x] == y || par[y] == x) continue;
                List<Integer> px = path(par, x), py = path(par, y);
                Set<Integer> sx = new HashSet<>(px);
                boolean disjoint = true;
                // The last entry of py is r, which px also holds; any other shared atom means the
                // paths merge before r and form no simple ring.
                for (int k = 0; k < py.size() - 1; k++) disjoint &= !sx.contains(py.get(k));
                if (!disjoint) continue;
                // In a six-ring 0-1-...-5 searched from 0, with par[3]=2 and par[4]=5, the
                // non-tree edge 3-4 gives px 3,2,1,0 and py 4,5,0, and the ring is 0,1,2,3,4,5.
                int[] ring = new int[px.size() + py.size() - 1];
                int k = 0;
                for (int i = px.size() - 1; i >= 0; i--) ring[k++] = px.get(i);
                for (int i = 0; i < py.size() - 1; i++) ring[k++] = py.get(i);
                BitSet es = edgeSet(ring);
                int[] old = cand.get(es);
                // Rings are keyed by their edge set, so the first ring found for a given set of
                // edges is the one kept.
                if (old == null) cand.put(es, ring);
            }
        }
        List<Map.Entry<BitSet, int[]>> sorted = new ArrayList<>(cand.entrySet());
        // Smaller rings come first; rings of equal size are ordered by the text of their sorted
        // atom list.
        sorted.sort(Comparator.comparingInt((Map.Entry<BitSet, int[]> en) -> en.getValue().length)
                .thenComparing(en -> key(en.getValue()).toString()));
        List<BitSet> basis = new ArrayList<>();
        List<Integer> pivots = new ArrayList<>();
        List<int[]> result = new ArrayList<>();
        for (Map.Entry<BitSet, int[]> en : sorted) {
            // need independent rings span the cycle space, so no further candidate can be added.
            if (result.size() == need) break;
            // The clone keeps the xors below from altering the map's keys.
            BitSet v = (BitSet) en.getKey().clone();
            // Each pivot bit is set only in its own basis vector, so a single pass clears every
            // pivot from v.
            for (int i = 0; i < basis.size(); i++) if (v.get(pivots.get(i))) v.xor(basis.get(i));
            // An empty result means the candidate is a sum of rings already kept.
            if (v.isEmpty()) continue;
            int p = v.nextSetBit(0);
            // Clearing the new pivot from older vectors keeps every pivot in one vector only.
            for (int i = 0; i < basis.size(); i++) if (basis.get(i).get(p)) basis.get(i).xor(v);
            basis.add(v);
            pivots.add(p);
            result.add(en.getValue());
        }
        return result.toArray(new int[0][]);
    }

    /** For each cyclic edge, a shortest ring through it. */
    List<int[]> smallestRingPerBond() {
        List<int[]> r = new ArrayList<>();
        for (int e = cyclic.nextSetBit(0); e >= 0; e = cyclic.nextSetBit(e + 1)) {
            int a = edges.get(e)[0], b = edges.get(e)[1];
            // With bond e excluded, the shortest path from a to b plus e itself forms a smallest
            // ring through e.
            int[] par = bfs(a, e);
            if (par[b] == -2) continue;
            List<Integer> p = path(par, b);
            int[] ring = new int[p.size()];
            // The ring runs from a to b, and bond e closes it; a ring shared by several bonds is
            // added once for each of them.
            for (int i = 0; i < ring.length; i++) ring[i] = p.get(ring.length - 1 - i);
            r.add(ring);
        }
        return r;
    }

    private BitSet edgeSet(int[] ring) {
        BitSet b = new BitSet();
        // The modulo adds the closing edge from the last atom back to the first.
        for (int i = 0; i < ring.length; i++) b.set(edgeIndex.get(key(ring[i], ring[(i + 1) % ring.length])));
        return b;
    }
}
