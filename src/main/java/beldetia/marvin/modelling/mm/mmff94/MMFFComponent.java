package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * This class provides the container structure for the MMFF94 force field calculations.
 * Its derivates are representing a different kind of MMFF94 components.
 * Its main task is to provide the derivative array only for its own components. During the potential energy
 * or gradient calculation, the main calculation object puts together these type separated arrays.
 */
public abstract class MMFFComponent {

    /**
     * US symbols keep the decimal separator '.' whatever the default locale.
     */
    protected static final DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
    protected FFFunctions function = new FFFunctions();
    // B matrix lines of the internal coordinates of this component
    protected InternalCoordinate.BMatrixLine[] bMatrixLine;

    public abstract double getEnergy();

    public abstract double[] getDerivative();

    public abstract double getSecDerivative();

    /**
     * Scratch fields reused by addGradient; they carry no meaning between calls.
     */
    private double[] der;
    private int[] indeces;
    private double[] d;

    /**
     * Chain rule: each derivative dE/dq scales its B matrix line, and the three values per atom
     * are added to grad. E.g. atom index 5 adds into grad[15..17]. grad must hold 3 × atom count
     * values and is accumulated, not reset.
     */
    public void addGradient(double[] grad) {
        der = getDerivative();
        for (int j = 0; j < der.length; j++) {
            indeces = this.getInternalCoordinates()[j].getAtomIndeces();
            d = JLinAlg.VectScale(this.getBMatrixLine()[j].getLineArray(), der[j]);
            for (int k = 0; k < indeces.length; k++) {
                JLinAlg.VectAdd(3, d, 3 * k, grad, 3 * indeces[k], grad, 3 * indeces[k]);
            }
        }
    }

    public abstract InternalCoordinate[] getInternalCoordinates();

    public InternalCoordinate.BMatrixLine[] getBMatrixLine() {
        return bMatrixLine;
    }

    public abstract int getType();

    public abstract String toString();
}
