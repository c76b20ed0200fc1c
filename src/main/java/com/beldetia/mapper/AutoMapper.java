/*
 * Computes neighbourhood codes for reactant and product atoms in one pass. It then pairs atoms
 * greedily from the widest radius down to the bare element, and extends each new pair along bonds
 * with grow. Pairs are kept in one map from reactant atom to product atom. They are finally
 * numbered from 1 in reactant order, with the same number written on both atoms. Hydrogens are
 * neither coded nor paired and keep map 0, as do unmatched atoms.
 */
package com.beldetia.mapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * Maps the atoms of reactions: each reactant atom gets the map number of the product atom it becomes. Atoms are
 * paired by element and by the likeness of their surroundings, the widest alike surroundings first, then grown
 * along the bonds of the pairs found.
 */
public final class AutoMapper {

    /**
     * Largest radius coded; radii 0 through 4 give five code maps.
     */
    private static final int RADIUS = 4;

    private AutoMapper() {
    }

    public static void mapReaction(Molecule[] reactions) {
        for (Molecule m : reactions) {
            RxnMolecule rxn = RxnMolecule.getReaction(m);
            if (rxn != null) {
                map(atoms(rxn.getReactants()), atoms(rxn.getProducts()));
            }
        }
    }

    private static List<MolAtom> atoms(Molecule[] frags) {
        List<MolAtom> l = new ArrayList<>();
        for (Molecule f : frags) {
            for (MolAtom a : f.getAtomArray()) {
                // Every old map number is cleared, hydrogens included, before hydrogens are left
                // out of the list.
                a.setAtomMap(0);
                if (a.getAtno() != 1) {
                    l.add(a);
                }
            }
        }
        return l;
    }

    private static void map(List<MolAtom> left, List<MolAtom> right) {
        List<Map<MolAtom, Long>> inv = invariants(left, right);
        Map<MolAtom, MolAtom> pairs = new HashMap<>();
        for (int r = RADIUS; r >= 0; r--) {
            Map<MolAtom, Long> codes = inv.get(r);
            for (MolAtom a : left) {
                if (pairs.containsKey(a)) {
                    continue;
                }
                for (MolAtom b : right) {
                    // Takes the first unpaired product atom with an equal code in list order. At
                    // radius 0 this is any atom of the same element.
                    if (!pairs.containsValue(b) && codes.get(a).equals(codes.get(b))) {
                        pairs.put(a, b);
                        grow(a, b, pairs);
                        break;
                    }
                }
            }
        }
        // Numbers follow reactant list order: the third paired reactant atom and its partner both
        // get 3.
        int n = 0;
        for (MolAtom a : left) {
            MolAtom b = pairs.get(a);
            if (b != null) {
                a.setAtomMap(++n);
                b.setAtomMap(n);
            }
        }
    }

    /** Pairs the unpaired neighbours of a pair that are of the same element. */
    private static void grow(MolAtom a, MolAtom b, Map<MolAtom, MolAtom> pairs) {
        for (MolAtom x : a.getLigands()) {
            // Walks depth first, taking the first free neighbour of the same element without
            // checking bond types or codes.
            if (x.getAtno() == 1 || pairs.containsKey(x)) {
                continue;
            }
            for (MolAtom y : b.getLigands()) {
                if (y.getAtno() == x.getAtno() && !pairs.containsValue(y)) {
                    pairs.put(x, y);
                    grow(x, y, pairs);
                    break;
                }
            }
        }
    }

    /** Morgan-like codes of each atom for radius 0 (the element) up to {@link #RADIUS}. */
    private static List<Map<MolAtom, Long>> invariants(List<MolAtom> left, List<MolAtom> right) {
        List<MolAtom> all = new ArrayList<>(left);
        all.addAll(right);
        List<Map<MolAtom, Long>> result = new ArrayList<>();
        Map<MolAtom, Long> cur = new HashMap<>();
        for (MolAtom a : all) {
            cur.put(a, (long) a.getAtno());
        }
        result.add(cur);
        for (int r = 1; r <= RADIUS; r++) {
            Map<MolAtom, Long> next = new HashMap<>();
            for (MolAtom a : all) {
                List<Long> nb = new ArrayList<>();
                for (int i = 0; i < a.getBondCount(); i++) {
                    MolAtom l = a.getLigand(i);
                    // Hydrogens have no code, so bonds to them are ignored.
                    if (cur.containsKey(l)) {
                        nb.add(cur.get(l) * 31 + a.getBond(i).getType());
                    }
                }
                // Sorting makes the code independent of bond order. Example: a carbon (6) with a
                // type-1 bond to carbon and a type-2 bond to oxygen (8) gets the terms 6*31+1=187
                // and 8*31+2=250. The list hash is 31*(31+187)+250=7008, so the code is
                // 6*1000003+7008=6007026.
                nb.sort(null);
                next.put(a, cur.get(a) * 1000003L + nb.hashCode());
            }
            result.add(next);
            cur = next;
        }
        return result;
    }
}
