/*
 * Gets self matches from SubstructureSearch by using clones of one molecule as both query and
 * target, and returns every hit as an atom map.
 */
package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

import com.beldetia.search.sss.SubstructureSearch;

import java.util.List;

public class SelfMatchWithOldSSS implements
		SelfMatchInterface {
	
	SubstructureSearch sss = null;
	Molecule mol = null;
	boolean firstCall = true;
	boolean hasFirst = true;

	/* (non-Javadoc)
	 * @see beldetia.marvin.modelling.struc.SelfMatchInterface#findFirst()
	 */
	@Override
	public boolean findFirst() {
		// The first call stores hasNextHit into hasFirst; the return value comes from a second
		// hasNextHit call.
		if (firstCall) {
			hasFirst = sss.hasNextHit();
			firstCall = false;
		}
		return sss.hasNextHit();
	}

	public SelfMatchWithOldSSS() {
		if (sss == null) {
			sss = new SubstructureSearch();
		}
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.modelling.struc.SelfMatchInterface#getMol()
	 */
	@Override
	public Molecule getMol() {
		return mol.clone();
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.modelling.struc.SelfMatchInterface#setMol(beldetia.struc.Molecule)
	 */
	@Override
	public void setMol(Molecule mol) {
		// Separate clones go to query, target and the stored field, and firstCall is reset for
		// findFirst.
		sss.setQuery(mol.clone());
		sss.setTarget(mol.clone());
		this.mol = mol.clone();
		firstCall = true;
	}

	/* (non-Javadoc)
	 * @see beldetia.marvin.modelling.struc.SelfMatchInterface#getResult()
	 */
	@Override
	public int[][] getResult() {
		// Passing an array sized to the list lets toArray fill it in place.
		List<int[]> resList = sss.findAllHits();
		int[][] results =
				new int[resList.size()][];
		resList.toArray(results);
		return results;
	}

}
