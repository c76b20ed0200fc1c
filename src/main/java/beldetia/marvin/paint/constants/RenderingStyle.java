package beldetia.marvin.paint.constants;

/**
 * How atoms and bonds are drawn, in order of growing atom size. The style is kept in the
 * lowest two bits of the display options.
 */
public enum RenderingStyle {
    /**
     * Declaration order is the size order that lt and lessOrEquals compare by; a new style must go
     * in its place by size.
     */
    WIREFRAME, STICKS, BALLSTICK, SPACEFILL;

    /** The display options' bits that hold the rendering style. */
    public static final int DISPOPTS_MASK = 0x03;

    public static RenderingStyle get(int dispopts) {
        // Other bits are ignored: dispopts 0x06 gives 2, BALLSTICK. The two bits give exactly the
        // four styles.
        return values()[dispopts & DISPOPTS_MASK];
    }

    public boolean lt(RenderingStyle other) {
        return compareTo(other) < 0;
    }

    public boolean lessOrEquals(RenderingStyle other) {
        return compareTo(other) <= 0;
    }
}
