package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/** A point at the centre of a set of atoms (an atom, or a bond's two atoms), following them. */
public class MAtomSetPoint extends MPoint {
    private static final long serialVersionUID = 1L;
    private final MolAtom[] atoms;

    public MAtomSetPoint(MolAtom... atoms) {
        super(0, 0, 0);
        // The array is copied so later changes to the caller's array cannot move the point.
        this.atoms = atoms.clone();
    }

    /**
     * Returns a copy, so callers cannot change the atom set.
     */
    public MolAtom[] getAtoms() { return atoms.clone(); }

    @Override
    public void getLocation(DPoint3 q, CTransform3D t) {
        q.x = q.y = q.z = 0;
        // Each coordinate is divided before it is added. With no atoms the loop never runs and the
        // point stays at the origin.
        for (MolAtom a : atoms) { q.x += a.getX() / atoms.length; q.y += a.getY() / atoms.length; q.z += a.getZ() / atoms.length; }
        if (t != null) t.transform(q);
    }
}
