package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Torsion component of MMFF94.
 */
public class TorsionComponent extends MMFFComponent {
    
    private double V1;
    private double V2;
    private double V3;
    private InternalCoordinate[] phi = new InternalCoordinate[3];
    private AngleComponent[] angles;
    private double E;
    private double[] dE = new double[3];
    private double fi;
    private double angle1, angle2, scale1, scale2;
    // 170 degrees in radians
    private double linAngLimit = 2.96705972839036;
    
    /**
     * Creates TorsionComponent.
     */
    public TorsionComponent() {
    }
    
    /**
     * Returns a term of the Fourier-series expansion.
     * @return A term of the Fourier-series expansion. 
     */
    public double getV1() {
        return V1;
    }
    /**
     * Sets a term of the Fourier-series expansion.
     * @param v1 A term of the Fourier-series expansion. 
     */
    public void setV1(double v1) {
        V1 = v1;
    }
    /**
     * Returns a term of the Fourier-series expansion.
     * @return A term of the Fourier-series expansion. 
     */
    public double getV2() {
        return V2;
    }
  /**
   * Sets a term of the Fourier-series expansion.
   * @param v2 A term of the Fourier-series expansion. 
   */
    public void setV2(double v2) {
        V2 = v2;
    }
    /**
     * Returns a term of the Fourier-series expansion.
     * @return A term of the Fourier-series expansion. 
     */
    public double getV3() {
        return V3;
    }
  /**
   * Sets a term of the Fourier-series expansion.
   * @param v3 A term of the Fourier-series expansion. 
   */
    public void setV3(double v3) {
        V3 = v3;
    }
	
	/**
	 * Returns an array of <code>InternalCoordinate</code>s connected to this
	 * term.
	 * @return An array of <code>InternalCoordinate</code>s connected to this
	 * term.
	 */
    @Override
	public InternalCoordinate[] getInternalCoordinates() {
		return phi;
	}
	
	/**
	 * Sets the internal coordinate belonging to this term.
	 * @param phi The internal coordinate belonging to this term.
	 */
	public void setInternalCoordinates(InternalCoordinate[] phi) {
		this.phi = phi;
		// There is one B-matrix row per entry of dE: the torsion, then the two angles. calc()
		// fills them in that order.
		bMatrixLine = new InternalCoordinate.BMatrixLine[3];
    }

    /**
     * Sets the angle components.
     * @param angles AngleComponent[].
     */
    public void setAngleComponents(AngleComponent[] angles) {
        this.angles = angles;
    }
	
    private void calc() {
        fi = phi[0].getValue();
        angle1 = angles[0].value;
        angle2 = angles[1].value;
        // The row order must match dE: 0 is the torsion, 1 and 2 are the two angle components in
        // the order they were set.
        bMatrixLine[0] = phi[0].getBMatrixLine();
        bMatrixLine[1] = angles[0].getBMatrixLine()[0];
        bMatrixLine[2] = angles[1].getBMatrixLine()[0];
        // the torsion is scaled down as either angle approaches linearity
        scale1 = function.scale(angle1 - linAngLimit,
                Math.PI - linAngLimit);
        scale2 = function.scale(angle2 - linAngLimit,
                Math.PI - linAngLimit);
        // E is left unscaled here because the angle derivatives below need it: d(E*s1*s2)/dθ1 =
        // E*s1'*s2. Scaling E first would apply the factors twice.
        E = function.torsion(V1, V2, V3, fi);
        dE[0] = function.torsionDer(V1, V2, V3, fi)*scale1*scale2;
        // These are reset on every call so that angle derivatives from an earlier geometry do not
        // persist when both scale factors are 1.
        dE[1] = 0;
        dE[2] = 0;
        if (scale1 < 1 || scale2 < 1) {
            if (scale1 < 1) {
                dE[1] = E*function.scaleGrad(angle1 - linAngLimit,
                        Math.PI - linAngLimit)*scale2;
            }
            if (scale2 < 1) {
                dE[2] = E*function.scaleGrad(angle2 - linAngLimit,
                        Math.PI - linAngLimit)*scale1;
            }
            E *= scale1*scale2;
        }
    }

    /**
     * Returns the energy of torsion component within the molecular context.
     * @return The energy of torsion component within the molecular context.
     */  
    @Override
    public double getEnergy() {
            calc();
            return E;
    }
	
    /**
	 * Returns the derivative of energy.
	 * @return The derivative of energy.
	 */
    @Override
    public double[] getDerivative() {
		// Holds the values from the last calc(), so call getEnergy() first after the geometry
		// changes. The internal array is returned, not a copy.
		return dE;
    }
	
    /**
     * Returns the second derivative of the energy component.
     * @return The second derivative of the energy component.
     */
    @Override
    public double getSecDerivative() {
        return function.torsionSecDer(V1, V2, V3, phi[0].getValue());
    }
    
    /**
     * Returns the component type of torsion terms.
     * @return The component type of torsion terms (104).
     */
    @Override
    public int getType() {
        return 104;
    }
    
    /**
     * Prints a description of this term to a string buffer.
     * @return The description of torsion component.
     */
    @Override
    public String toString() {
		StringBuffer sb = new StringBuffer("Torsion: ");
		int[] idx = phi[0].getAtomIndeces();
		sb.append(idx[0] + " " + idx[1] + " " + idx[2] + " " + idx[3] + " = ");
		sb.append(df.format(Math.toDegrees(phi[0].getValue())) + "; ");
		sb.append("V: {" + df.format(V1) + "; " + df.format(V2) + "; "
                + df.format(V3) + "}; ");
                // getEnergy() reruns calc(), so building this string also refreshes E, dE and the
                // B-matrix rows.
                sb.append("E: " + df.format(getEnergy()));
		return sb.toString();
    }
    
}
