/*
 * Maps S-group type codes to named constants and back.
 */
package beldetia.struc;

/** S-group types with their integer codes ({@link Sgroup#getType()}). */
public enum SgroupType {
    SUPERATOM(0), MULTIPLE(1), SRU(2), MONOMER(3), MER(4), COPOLYMER(5), CROSSLINK(6), MODIFICATION(7), MIXTURE(8),
    FORMULATION(9), DATA(10), ANY_POLYMER(11), GENERIC(12), COMPONENT(13), MULTICENTER(14), GRAFT(15);

    private final int code;

    SgroupType(int code) { this.code = code; }

    public int getIntValue() { return code; }

    /**
     * Searches linearly through codes 0 to 15; any other code throws IllegalArgumentException.
     */
    public static SgroupType forCode(int code) {
        for (SgroupType t : values()) if (t.code == code) return t;
        throw new IllegalArgumentException("Unknown S-group type: " + code);
    }
}
