package beldetia.marvin.modelling.mm;

/**
 * Watches a force field: tells which optional treatments ("tunes") are on and hears of each angle evaluated.
 */
public interface MMDiagnosticObserver {

    /**
     * Molecule-wide check; the three-argument form asks about one atom pair.
     */
    boolean isTuneEnabled(int tune);

    /** Whether a tune is on for the pair of atoms (indices in the molecule). */
    boolean isTuneEnabled(int tune, int atom1, int atom2);

    /** An angle term was evaluated: atom indices (-1 when unknown), the angle and its equilibrium value (radians). */
    void notifyAngleEvaluation(int atom1, int atom2, int atom3, double angle, double equilibriumAngle);
}
