package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

/**
 * The conformers of a molecule: coordinates and energies, stored in the molecule as the property object
 * "Clean3DConformersDescriptor".
 */
public class ConformersDescriptor {

    /**
     * Key shared by every lookup; a property stored under it that is not a ConformersDescriptor
     * counts as absent.
     */
    static final String KEY = "Clean3DConformersDescriptor";

    private double[][][] coords = null; // [atom][conformer][x,y,z]
    private double[][] energy = null;   // [0][conformer]

    /** An empty descriptor, stored in m. */
    public ConformersDescriptor(Molecule m) {
        // Registering here replaces any descriptor already stored in m.
        m.setPropertyObject(KEY, this);
    }

    /** True when m holds a descriptor with coordinates for all its atoms. */
    public static boolean check(Molecule m) {
        Object o = m.getPropertyObject(KEY);
        // The coordinate table must have one row per atom, so a descriptor stored before atoms
        // were added or removed fails this check.
        return o instanceof ConformersDescriptor && ((ConformersDescriptor) o).coords != null
                && ((ConformersDescriptor) o).coords.length == m.getAtomCount();
    }

    /** The descriptor stored in m; a new empty one if there is none and create is set, else null. */
    public static ConformersDescriptor getConformersDescriptor(Molecule m, boolean create) {
        Object o = m.getPropertyObject(KEY);
        if (o instanceof ConformersDescriptor) {
            return (ConformersDescriptor) o;
        }
        return create ? new ConformersDescriptor(m) : null;
    }

    /**
     * Stores the conformers in m.
     *
     * @param coords   [conformer][atom][x,y,z]
     * @param energies energy of each conformer, may be null
     */
    public static void createAndStoreConformersDescriptor(Molecule m, double[][][] coords, double[] energies) {
        ConformersDescriptor d = new ConformersDescriptor(m);
        // Transposes [conformer][atom] into [atom][conformer]. The atom count comes from m, so
        // each coords[c] needs at least that many rows; rows are cloned so later edits to the
        // caller's arrays do not show.
        d.coords = new double[m.getAtomCount()][coords.length][];
        for (int c = 0; c < coords.length; c++) {
            for (int a = 0; a < d.coords.length; a++) {
                d.coords[a][c] = coords[c][a].clone();
            }
        }
        // Null energies become zeros, one per conformer: 3 conformers give {0, 0, 0}.
        d.energy = new double[][]{energies == null ? new double[coords.length] : energies.clone()};
    }

    /** One copy of m per conformer, with the conformer's coordinates. */
    public static Molecule[] getConformers(Molecule m, boolean create) {
        ConformersDescriptor d = getConformersDescriptor(m, create);
        // The conformer count is read from the first atom's row. No descriptor, no coordinates or
        // no atoms give an empty array; with create set, an empty descriptor is also stored in m.
        int n = d == null || d.coords == null || d.coords.length == 0 ? 0 : d.coords[0].length;
        Molecule[] r = new Molecule[n];
        for (int c = 0; c < n; c++) {
            r[c] = m.cloneMolecule();
            for (int a = 0; a < d.coords.length; a++) {
                double[] p = d.coords[a][c];
                r[c].getAtom(a).setXYZ(p[0], p[1], p[2]);
            }
        }
        return r;
    }

    /** Writes coordinates, [atom][x,y,z], into the atoms of m. */
    public static void writeCoords(Molecule m, double[][] xyz) {
        for (int a = 0; a < xyz.length; a++) {
            m.getAtom(a).setXYZ(xyz[a][0], xyz[a][1], xyz[a][2]);
        }
    }

    /** Coordinates, [atom][conformer][x,y,z]. */
    public double[][][] getCoords() {
        return coords;
    }

    /** Energies, [0][conformer]. */
    public double[][] getEnergy() {
        return energy;
    }
}
