/*
 * Pairs each tetrahedral parity with an integer code: NO_PARITY is 0, and the other codes come
 * from StereoConstants.
 */
package beldetia.struc;

/** Tetrahedral parity of an atom. */
public enum Parity {
    NO_PARITY(0), ODD(StereoConstants.PARITY_ODD), EVEN(StereoConstants.PARITY_EVEN), EITHER(StereoConstants.PARITY_EITHER);

    private final int value;

    Parity(int value) { this.value = value; }

    /**
     * Gives the stored code, so parity can be kept or compared as a plain int.
     */
    public int getIntValue() { return value; }
}
