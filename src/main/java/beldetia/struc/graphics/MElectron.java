package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/** One electron dot drawn next to an atom. */
public class MElectron extends MPoint {
    private static final long serialVersionUID = 1L;
    private final double radius;

    /**
     * MElectronContainer builds these with coordinates that are already transformed.
     */
    public MElectron(double x, double y, double z, double radius) {
        super(x, y, z);
        this.radius = radius;
    }

    public double getRadius() { return radius; }
}
