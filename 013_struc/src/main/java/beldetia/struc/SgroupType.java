package beldetia.struc;

/** S-group types with their integer codes ({@link Sgroup#getType()}) and MDL names. */
public enum SgroupType {
    SUPERATOM(0, "SUP"), MULTIPLE(1, "MUL"), SRU(2, "SRU"), MONOMER(3, "MON"), MER(4, "MER"), COPOLYMER(5, "COP"),
    CROSSLINK(6, "CRO"), MODIFICATION(7, "MOD"), MIXTURE(8, "MIX"), FORMULATION(9, "FOR"), DATA(10, "DAT"),
    ANY_POLYMER(11, "ANY"), GENERIC(12, "GEN"), COMPONENT(13, "COM"), MULTICENTER(14, "MCE"), GRAFT(15, "GRA");

    private final int code;
    private final String mdlName;

    SgroupType(int code, String mdlName) { this.code = code; this.mdlName = mdlName; }

    public int getIntValue() { return code; }

    public String getMDLName() { return mdlName; }

    public static SgroupType forCode(int code) {
        for (SgroupType t : values()) if (t.code == code) return t;
        throw new IllegalArgumentException("Unknown S-group type: " + code);
    }
}
