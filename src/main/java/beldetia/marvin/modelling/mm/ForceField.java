package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * A force field: energy and Cartesian gradient of a molecule, usable as the function of a GradientOptimization.
 */
public interface ForceField extends GradientOptimization.FunctionToMinimize {

    boolean init(Molecule m);

    boolean isInit();

    /** Sets the Cartesian coordinates (x0,y0,z0,x1,...) used by the next energy and gradient. */
    void setCrd(double[] crd);

    /**
     * Energy and gradient are for the coordinates last passed to setCrd.
     */
    double getEnergy();

    double[] getForceFieldGradient();

    /**
     * Atoms are indices in the molecule given to init.
     */
    double getEqulibriumBondLength(int atom1, int atom2);

    /** The molecule, with the coordinates last used written into it. */
    Molecule getMoleculeWithLastUsedCoordinates();

    double[] getNumericDerivates();

    double getScaleForOptimizer();

    void setScaleForOptimizer(double scale);

    boolean isForceFieldCorrupted();

    void clearForceFieldCorrupted();

    void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit);

    void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit);

    void disableEnergyComponent(BitSet whatToCalc);

    void setCanceller(SimpleCanceller canceller);
}
