package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

/**
 * Geometric deviation between conformers of one molecule.
 */
public class Diversity
{
	/**
	 * Static helpers only.
	 */
	private Diversity()
	{
	}

	/**
	 * @param ref the reference conformer
	 * @param mols conformers of the same molecule
	 * @return for each conformer its RMS deviation (Angstrom) from the reference after
	 * the best superposition over the symmetry-equivalent atom mappings
	 */
	public static double[] getDiversity(Molecule ref, Molecule[] mols)
	{
		// The reference coordinates are read once and reused for every conformer.
		double[][] qc = new double[ref.getAtomCount()][3];
		ConformationOverlay.getAtomicCoordinates(ref, qc);
		double[] div = new double[mols.length];
		for (int i = 0; i < mols.length; i++)
		{
			double[][] tc = new double[mols[i].getAtomCount()][3];
			ConformationOverlay.getAtomicCoordinates(mols[i], tc);
			div[i] = new ConformationOverlay(ref, qc, tc).getBestRMS();
		}
		return div;
	}
}
