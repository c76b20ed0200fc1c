/*
 * Shared base for pairwise non-bonded energy terms over an MMFFMolecule: subclasses choose atoms
 * in initAtomArray, supply crd and gradient, and implement calc. getDist and addDerivative work as
 * a pair through shared fields, and getEnergy reruns calc on every call.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.util.List;

public abstract class NonBondedComponent extends MMFFComponent {

    protected double r;
    protected double energy = 0;
    protected double[] gradient = null;
    protected double[] crd = null;
    int idxA;
    int idxB;
    private double ba0;
    private double ba1;
    private double ba2;
    protected MMFFMolecule mol;
    private double d;

    public void init(MMFFMolecule mol, List<Integer> activeAtoms) {
        this.mol = mol;
        initAtomArray(activeAtoms);
    }

    protected abstract void initAtomArray(List<Integer> activeAtoms);

    protected abstract double calcFrozenEnergy();

    /**
     * Stores the vector from atom A to atom B and its length in fields, and addDerivative later
     * reads them, so it must follow getDist for the same pair. crd is a flat x,y,z array; e.g.
     * atom 2 starts at position 6.
     */
    protected double getDist(int indexA, int indexB) {
        idxA = 3 * indexA;
        idxB = 3 * indexB;

        ba0 = crd[idxB++] - crd[idxA++];
        ba1 = crd[idxB++] - crd[idxA++];
        ba2 = crd[idxB] - crd[idxA];
        d = Math.sqrt(ba0 * ba0 + ba1 * ba1 + ba2 * ba2);

        return d;
    }

    private void calcIJUnitVector() {
        u[0] = ba0 / d;
        u[1] = ba1 / d;
        u[2] = ba2 / d;
    }

    protected abstract void calc();

    @Override
    public double getEnergy() {
        calc();

        return energy;
    }

    @Override
    public double[] getDerivative() {
        return gradient;
    }


    @Override
    public double getSecDerivative() {
        throw new UnsupportedOperationException("Not supported!");
    }

    private double[] u = new double[3];
    private int ia, ja;

    /**
     * Scales the unit vector of the last getDist pair by derivative, adds it to the three gradient
     * entries of iAtom and subtracts it from those of jAtom, so the pair's contributions sum to
     * zero.
     */
    protected void addDerivative(double derivative, int iAtom, int jAtom) {
        calcIJUnitVector();

        u[0] *= derivative;
        u[1] *= derivative;
        u[2] *= derivative;

        ia = iAtom * 3;
        ja = jAtom * 3;
        gradient[ia++] += u[0];
        gradient[ia++] += u[1];
        gradient[ia] += u[2];

        gradient[ja++] -= u[0];
        gradient[ja++] -= u[1];
        gradient[ja] -= u[2];
    }


    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return null;
    }

    @Override
    public void addGradient(double[] grad) {
        // Adds this term's whole gradient array into grad in place; the two arrays must have the
        // same length.
        JLinAlg.VectAdd(grad, getDerivative(), grad);
    }
}
