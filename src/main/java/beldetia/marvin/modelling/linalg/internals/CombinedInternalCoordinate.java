/*
 * Declares an internal coordinate made of component coordinates paired with coefficients, with a
 * call that normalizes the coefficients and returns a boolean.
 */
package beldetia.marvin.modelling.linalg.internals;

public interface CombinedInternalCoordinate {

	public void setType(int type);
	public InternalCoordinate[] getComponentInternals();
	public void setComponentInternals(InternalCoordinate[] c);
	public double[] getComponentCoefficients();
	public void setComponentCoefficients(double[] coeffs);
	public boolean normalizeCoefficients(); 
	
}
