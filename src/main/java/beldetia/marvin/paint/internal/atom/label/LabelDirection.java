package beldetia.marvin.paint.internal.atom.label;

/**
 * The side of an atom label towards which it grows.
 */
public enum LabelDirection {
    TOP, BOTTOM, LEFT, RIGHT
}
