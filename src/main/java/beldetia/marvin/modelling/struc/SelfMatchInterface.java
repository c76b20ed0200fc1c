/*
 * Declares how a molecule is set and its self atom maps fetched.
 */
package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

public interface SelfMatchInterface {

	boolean findFirst();

	Molecule getMol();

	void setMol(Molecule mol);

	int[][] getResult();

}
