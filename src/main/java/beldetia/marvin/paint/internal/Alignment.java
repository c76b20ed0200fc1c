package beldetia.marvin.paint.internal;

/**
 * Text alignment flags; combine their values with bitwise or.
 */
public enum Alignment {
    /**
     * HALIGN_LEFT is 0, so it means no centring; HALIGN_CENTER | VALIGN_CENTER = 3 centres both
     * ways.
     */
    HALIGN_LEFT(0), HALIGN_CENTER(1), VALIGN_CENTER(2);

    private final int value;

    Alignment(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
