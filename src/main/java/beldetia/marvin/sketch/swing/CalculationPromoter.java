package beldetia.marvin.sketch.swing;

/**
 * The mouse state of the sketch canvas that tells the painters whether cached calculations
 * may be reused: while the mouse is pressed (dragging) or nothing under it changed.
 */
public final class CalculationPromoter {

    /**
     * These are volatile so a value set on the event thread is seen by a painter on any thread.
     * Each flag is read and written on its own, never as a pair.
     */
    private static volatile boolean mousePressing;
    private static volatile boolean hoverChanged;

    private CalculationPromoter() {
    }

    public static boolean isMousePressing() {
        return mousePressing;
    }

    public static boolean isHoverChanged() {
        return hoverChanged;
    }

    /**
     * The setters are package-private: they are set from this package, by the canvas's mouse
     * listener and its paint.
     */
    static void setMousePressing(boolean pressing) {
        mousePressing = pressing;
    }

    static void setHoverChanged(boolean changed) {
        hoverChanged = changed;
    }
}
