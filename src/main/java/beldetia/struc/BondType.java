package beldetia.struc;

/** Bond types, with the integer codes of {@link MolBond#getType()}. */
public enum BondType {
    NONE(0), SINGLE(1), DOUBLE(2), TRIPLE(3), AROMATIC(4), SINGLE_OR_DOUBLE(5), SINGLE_OR_AROMATIC(6),
    DOUBLE_OR_AROMATIC(7), ANY(8), COORDINATE(9);

    private final int code;

    BondType(int code) { this.code = code; }

    public int getIntValue() { return code; }

    /** The bond type of an integer code. */
    public static BondType createBondType(int code) {
        // Linear search over values(); codes 0 to 9 are all taken, anything else (10, -1) throws.
        for (BondType t : values()) if (t.code == code) return t;
        throw new IllegalArgumentException("Unknown bond type: " + code);
    }
}
