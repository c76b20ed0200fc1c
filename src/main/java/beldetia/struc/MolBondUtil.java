/*
 * Walks the complete ring set and gives each double bond of a ring under eight atoms cis stereo,
 * referenced to its ring neighbours.
 */
package beldetia.struc;

/** Bond helpers. */
public final class MolBondUtil {
    private MolBondUtil() { }

    /** Marks double bonds in rings smaller than eight atoms cis, relative to their ring neighbours. */
    public static void setSmallRingDoubleBondStereos(Molecule m) {
        for (int[] ring : m.getCSSR()) {
            if (ring.length >= 8) continue;
            for (int i = 0; i < ring.length; i++) {
                MolAtom a1 = m.getAtom(ring[i]), a2 = m.getAtom(ring[(i + 1) % ring.length]);
                MolBond b = a1.getBondTo(a2);
                if (b == null || b.getType() != MolBond.DOUBLE) continue;
                // Indices wrap around the ring: in a six-ring with i = 5, l1 is ring[4] and l4 is
                // ring[1].
                MolAtom l1 = m.getAtom(ring[(i + ring.length - 1) % ring.length]), l4 = m.getAtom(ring[(i + 2) % ring.length]);
                // The first reference ligand must sit on the bond's first atom, so the pair is
                // swapped when the bond runs from a2 to a1.
                if (b.getAtom1() == a1) b.setCTAtoms(l1, l4); else b.setCTAtoms(l4, l1);
                b.setFlags(StereoConstants.CIS, StereoConstants.CTUMASK);
            }
        }
    }
}
