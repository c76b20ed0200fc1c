/*
 * Holds one label angle in degrees and gives it in radians for the placement math.
 */
package beldetia.marvin.paint.internal.atom.label;

/**
 * Angles used to place labels.
 */
public enum Angles {
    ANGLE_45(45);

    private final double degree;

    Angles(double degree) {
        this.degree = degree;
    }

    public double asRadian() {
        return Math.toRadians(degree);
    }
}
