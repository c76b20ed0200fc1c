package com.beldetia.search.util;

import beldetia.struc.Molecule;

import com.google.common.base.Optional;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Shortest paths between the atoms of a molecule, found breadth first over its bonds.
 */
public class ShortestPath {

    /**
     * Neighbour lists by atom index: ctab[x] holds the indices of the atoms bonded to x.
     */
    private final int[][] ctab;

    public ShortestPath(Molecule m) {
        ctab = m.getCtab();
    }

    /**
     * @return the atom indices of a shortest path from a to b, both included; absent when b cannot be reached
     */
    public Optional<int[]> getPath(int a, int b) {
        int[] prev = new int[ctab.length];
        Arrays.fill(prev, -1);
        // The start is its own predecessor. This marks it as visited and stops the walk back at a.
        prev[a] = a;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(a);
        // The search stops as soon as b has a predecessor, so later levels are never expanded.
        while (!queue.isEmpty() && prev[b] == -1) {
            int x = queue.poll();
            for (int y : ctab[x]) {
                if (prev[y] == -1) {
                    prev[y] = x;
                    queue.add(y);
                }
            }
        }
        if (prev[b] == -1) {
            return Optional.absent();
        }
        // Count the atoms from b back to a before filling. For example, chain 0-1-2-3 from 0 to 3
        // gives n = 4, and a == b gives [a].
        int n = 1;
        for (int x = b; x != a; x = prev[x]) {
            n++;
        }
        int[] path = new int[n];
        // Filling from the end puts a first and b last.
        for (int x = b; n > 0; x = prev[x]) {
            path[--n] = x;
        }
        return Optional.of(path);
    }
}
