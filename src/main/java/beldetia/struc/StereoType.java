package beldetia.struc;

/** Wedge type of a single bond. */
public enum StereoType {
    /**
     * WIGGLY carries both the UP and DOWN bits: 16 | 32 = 48.
     */
    NONE(0), UP(StereoConstants.UP), DOWN(StereoConstants.DOWN), WIGGLY(StereoConstants.WAVY);

    private final int flag;

    StereoType(int flag) { this.flag = flag; }

    /** The bond flag bits of this stereo type. */
    public int getFlag() { return flag; }
}
