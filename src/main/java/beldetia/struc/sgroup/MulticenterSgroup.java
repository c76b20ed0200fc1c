package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.Map;

/** A multicenter group: a set of atoms (such as a pi system) bonded through one central pseudo atom. */
public class MulticenterSgroup extends Sgroup {
    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule parent) { super(parent, ST_MULTICENTER); }

    @Override
    protected Sgroup cloneSgroup(Molecule m, Map<MolAtom, MolAtom> map) {
        MulticenterSgroup s = new MulticenterSgroup(null);
        copyTo(s, m, map);
        // The central atom is not one of the group's atoms, so it is mapped on its own; with no
        // entry in the map the original atom is kept.
        s.centralAtom = centralAtom == null ? null : map.getOrDefault(centralAtom, centralAtom);
        return s;
    }

    public MolAtom getCentralAtom() { return centralAtom; }

    /** Sets the central atom (null: none); it is not one of the group's atoms. */
    public void setCentralAtom(MolAtom a) {
        centralAtom = a;
        // Removing it keeps the central atom out of the average taken in recalcCentralAtom.
        if (a != null) removeAtom(a);
    }

    /** Moves the central atom to the centre of the group's atoms. */
    public void recalcCentralAtom() {
        // With no atoms the central atom keeps its place instead of dividing by zero.
        if (centralAtom == null || getAtomCount() == 0) return;
        double x = 0, y = 0, z = 0;
        for (MolAtom a : atoms) { x += a.getX(); y += a.getY(); z += a.getZ(); }
        int n = getAtomCount();
        centralAtom.setXYZ(x / n, y / n, z / n);
    }

    /** Whether the central atom has a bond other than a coordinate bond. */
    public boolean hasNonCoordinateBond() {
        if (centralAtom == null) return false;
        for (int i = 0; i < centralAtom.getBondCount(); i++) if (centralAtom.getBond(i).getType() != MolBond.COORDINATE) return true;
        return false;
    }
}
