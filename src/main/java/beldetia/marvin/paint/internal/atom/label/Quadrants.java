package beldetia.marvin.paint.internal.atom.label;

/**
 * The quadrants of the plane around an atom, counter-clockwise from the upper right.
 */
public enum Quadrants {
    I, II, III, IV
}
