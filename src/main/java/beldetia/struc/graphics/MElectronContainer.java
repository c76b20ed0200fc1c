package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;

/** The electrons (radical or lone pair dots) of an atom at one side of it. */
public class MElectronContainer extends MObject {
    private static final long serialVersionUID = 1L;
    private final MolAtom atom;
    private final int count;
    private final double angle, radius = 0.05, distance = 0.5;
    private boolean lonePairsAsLines;

    /** count electrons next to the atom, in the direction angle (radians). */
    public MElectronContainer(MolAtom atom, int count, double angle) {
        this.atom = atom;
        this.count = count;
        this.angle = angle;
    }

    public MolAtom getAtom() { return atom; }

    public double getRadius() { return radius; }

    public boolean isLonePairsAsLines() { return lonePairsAsLines; }

    @Override
    public int getPointRefCount() { return count; }

    /** The i-th electron, placed beside the atom and spread across the direction. */
    @Override
    public MElectron getPointRef(int i, CTransform3D t) {
        // Electrons are centred on the direction and spaced 3 radii apart. For example, two
        // electrons get offsets -0.075 and 0.075.
        double off = (i - (count - 1) / 2.0) * 3 * radius;
        // The offset runs perpendicular to the direction, 0.5 out from the atom along it, and z
        // stays the atom's.
        DPoint3 p = new DPoint3(atom.getX() + distance * Math.cos(angle) - off * Math.sin(angle),
                atom.getY() + distance * Math.sin(angle) + off * Math.cos(angle), atom.getZ());
        if (t != null) t.transform(p);
        return new MElectron(p.x, p.y, p.z, radius);
    }
}
