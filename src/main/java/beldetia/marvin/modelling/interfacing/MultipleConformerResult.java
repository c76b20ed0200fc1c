/*
 * Abstract result holding one or more conformers, with optional energies, that can also be passed
 * on as a calculation input. The static helpers combine several results into one answer.
 */
package beldetia.marvin.modelling.interfacing;

public abstract class MultipleConformerResult implements CalculationResult, CalculationInput {
	public abstract int size();
	public abstract double[][] getCoordinates (int conf);
	public abstract double[][][] getCoordinates ();
	public abstract double getEnergy (int conf);
	public abstract double[] getEnergy ();
	public abstract boolean isEnergyAvailable();
	public abstract boolean isCoordinatesAvailable();
	public abstract void overrideEnergy(int idx, double energy);

	public abstract void overrideOptLimit(double opt_limit);		//result-specific

	public abstract double getOptLimit();

	/**
	 * Returns the largest limit, or -1 as soon as any limit is negative: {0.1, 0.3} gives 0.3 and
	 * {0.1, -1} gives -1.
	 */
	public static double collectOptLimits(MultipleConformerResult r[]) {
		double ret = r[0].getOptLimit();
		for (int i=0;i<r.length;i++) {
			double li = r[i].getOptLimit();
			if (li < 0) { return -1; }
			if (li > ret) { ret = li; }
		}
		return ret;
	}
	/**
	 * True only when every result has energies; an empty array gives true.
	 */
	public static boolean collectAllEnergyAvailable(MultipleConformerResult r[]) {
		for (int i=0;i<r.length;i++) {
			if (! r[i].isEnergyAvailable()) { return false; }
		}
		return true;
	}

	/**
	 * True only when every result has coordinates; an empty array gives true.
	 */
	public static boolean collectAllCoordAvailable(MultipleConformerResult r[]) {
		for (int i=0;i<r.length;i++) {
			if (! r[i].isCoordinatesAvailable()) { return false; }
		}
		return true;
	}



}
