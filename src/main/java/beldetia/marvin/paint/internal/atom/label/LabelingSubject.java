package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.marvin.sketch.hit.ChargePO;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The subject of atom labeling.
 * It encapsulates the underlying MolAtom and exposes only the information the labeling logic needs.
 */
public class LabelingSubject {

    private final MolAtom atom;
    private final MolAtomQueries molAtomQueries;

    public LabelingSubject(MolAtom atom) {
        this.atom = atom;
        this.molAtomQueries = new MolAtomQueries(atom);
    }

    public DPoint3 getLocation() {
        return atom.getLocation();
    }

    public MolAtom[] getLigands() {
        return atom.getLigands();
    }

    public boolean hasOnlyBoldLigandsAround() {
        return molAtomQueries.hasOnlyBoldLigandsAround();
    }

    public boolean hasWiderBondStart(MolAtom atom) {
        return molAtomQueries.hasWiderBondStart(atom);
    }

    public boolean isBondWiderThanSingle(MolAtom ligandAtom) {
        return molAtomQueries.isBondWiderThanSingle(ligandAtom);
    }

   /** Calculate a weighted ligand vector array as a weighted average
    of all bonds coming from this atom.
    @param bondWeights a preallocated 3D vector, gets filled with results
    @param transformMatrix uses only the elements of the 3D rotation matrix,
    and only for 3D atoms, for 2D atoms this has no effect
    The bondWeights array contains a unit vector for 2D atoms which points into
    the empty part of the space around the atom.
    */
    public void bondWeights(double[] bondWeights, CTransform3D transformMatrix) {
        atom.bondweights(bondWeights, transformMatrix);
    }

    public boolean hasCharge() {
        return atom.hasCharge();
    }

    public boolean isChargeAngleSet() {
        return atom.isChargeAngleSet();
    }

    public double getChargeAngle() {
        return atom.getChargeAngle();
    }

    /**
     * A new ChargePO is created on every call.
     */
    public ChargePO getChargeAsPointedObject(ChargeAtomLabelPositionCalculator calculator) {
        return new ChargePO(atom, calculator);
    }

    /**
     * Adds the other atom to this atom's molecule and connects it to this atom
     * with a bond of flags 1.
     */
    public void sprout(MolAtom other) {
        sprout(other, 1);
    }

    public boolean hasWiderLigandAround(double angleAsDegree) {
        return molAtomQueries.hasWiderLigandAround(angleAsDegree);
    }

    /**
     * Adds the other atom to this atom's molecule and connects it to this atom
     * with a bond of the given flags.
     */
    public void sprout(MolAtom other, int bondFlags) {
        // A parent that is not a Molecule throws ClassCastException. The atom is added before the
        // bond, so both bond ends already belong to the molecule.
        Molecule mol = (Molecule) atom.getParent();
        mol.add(other);
        mol.add(new MolBond(atom, other, bondFlags));
    }

    /**
     * Moves the point in x and y only, by the scaled vector from getBondWeights. z is kept from
     * atomPoint.
     */
    public DPoint3 getPlacementForAttach(DPoint3 atomPoint, CTransform3D transformMatrix, double scale) {
        double[] bondWeights = getBondWeights(transformMatrix, scale);
        double x = atomPoint.x + bondWeights[0];
        double y = atomPoint.y + bondWeights[1];
        double z = atomPoint.z;
        return new DPoint3(x, y, z);
    }

    /**
     * This method returns a vector in a plane, where the vector not makes chemical sense, but visually can be used for correct positioning.
     */
    public double[] getBondWeights(CTransform3D transformMatrix, double scale) {
        double[] bondWeights = new double[3];
        bondWeights(bondWeights, transformMatrix);
        // The result points opposite to the raw bond-weight vector and has length 0.5 * scale. For
        // example, weights (3, 4, 0) at scale 10 give r = 5, c = -1 and result (-3, -4, 0).
        double r = Math.sqrt(bondWeights[0] * bondWeights[0] + bondWeights[1] * bondWeights[1] + bondWeights[2] * bondWeights[2]);
        // At or below 0.001 the vector has no usable direction, so a fixed vector along -y with
        // the same length 0.5 * scale is used.
        if (r <= 0.001) {
            bondWeights[0] = 0.0;
            bondWeights[1] = -0.5 * scale;
            bondWeights[2] = 0.0;
        } else {
            double c = -0.5 * scale / r;
            bondWeights[0] *= c;
            bondWeights[1] *= c;
            bondWeights[2] *= c;
        }
        return bondWeights;
    }

    /**
     * Equality goes by atomic number and location, not identity. Two distinct atoms of the same
     * element at the same point are therefore one key in the LabelRegister maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LabelingSubject)) return false;

        LabelingSubject that = (LabelingSubject) o;

        if (atom== null) {
            return that.atom == null;
        }

        if (atom.getAtno() != that.atom.getAtno()) {
            return false;
        }

        return atom.getLocation() != null ?
                atom.getLocation().equals(that.atom.getLocation()) :
                that.atom.getLocation() == null;
    }

    @Override
    public int hashCode() {
        int result = 7 + atom.getAtno();
        result = 31 * result + (atom.getLocation() != null ? atom.getLocation().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LabelingSubject{" +
                "atom=" + atom +
                '}';
    }
}
