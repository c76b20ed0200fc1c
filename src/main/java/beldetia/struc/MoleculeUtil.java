package beldetia.struc;

import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

/** Helpers for building molecules from residues. */
public final class MoleculeUtil {
    private MoleculeUtil() { }

    /** Moves source into target and puts the leaving groups on the attachment points left free. */
    public static void fuse(Molecule target, Molecule source) {
        target.fuse(source);
        addTerminalGroups(target, false);
    }

    /** Moves source into target and closes each free attachment point with its leaving group, or with H if it has none. */
    public static void createTerminalGroups(Molecule target, Molecule source) {
        target.fuse(source);
        addTerminalGroups(target, true);
    }

    /**
     * Contracted groups are expanded before atoms are added and contracted again afterwards, so
     * each group keeps its display state.
     */
    private static void addTerminalGroups(Molecule m, boolean hydrogenDefault) {
        for (Sgroup s : m.getSgroupArray()) {
            if (!(s instanceof SuperatomSgroup)) continue;
            SuperatomSgroup g = (SuperatomSgroup) s;
            boolean contracted = g.isContracted();
            if (contracted) g.expand(0);
            for (AttachmentPoint ap : g.getAttachmentPoints()) {
                // Occupied points are always skipped. A free point without a leaving group is
                // closed only when hydrogenDefault is set.
                if (!ap.isEmpty() || !ap.hasLeavingGroup() && !hydrogenDefault) continue;
                LeavingGroupAtom lg = ap.getLeavingGroupAtom();
                MolAtom a = lg == null ? new MolAtom(1) : lg.cloneAtom();
                // The new atom goes one unit to the right of the attachment atom, at the same y
                // and z.
                a.setXYZ(ap.getAtom().getX() + 1, ap.getAtom().getY(), ap.getAtom().getZ());
                m.add(a);
                // A default hydrogen gets a single bond; a leaving group gets the type of the
                // crossing bond it replaces.
                m.add(new MolBond(ap.getAtom(), a, lg == null ? MolBond.SINGLE : ap.getCrossingBondType()));
                bondReplacesFixedH(ap.getAtom());
            }
            if (contracted) g.contract(0);
        }
    }

    /** A bond made at an attachment atom takes the place of a hydrogen the atom holds fixed (the [PH] of a nucleotide). */
    static void bondReplacesFixedH(MolAtom a) {
        // Only a fixed count changes, and it never goes below zero.
        if (a.implicitHFixed() && a.getImplicitHcount() > 0) a.setImplicitHcount(a.getImplicitHcount() - 1);
    }

    /** The first amino acid S-group of the molecule, or null. */
    public static Sgroup getAminoAcidSgroup(Molecule m) {
        for (Sgroup s : m.getSgroupArray()) if (s instanceof AminoAcidSgroup) return s;
        return null;
    }
}
