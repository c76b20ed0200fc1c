/*
 * Search matcher accepting an atom pair only when query and target chirality agree; bonds always
 * pass.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;

class StereoSSSMatcher implements CustomMatcher{

	Molecule query, target;
	
	public StereoSSSMatcher(Molecule query, Molecule target){
		this.query = query;
		this.target = target;
	}
	
	/**
	 * Each atom must belong to its own molecule, since chirality is read by index.
	 */
	public boolean match(MolAtom queryAtom, MolAtom targetAtom) {
		return query.getChirality(query.indexOf(queryAtom)) == target.getChirality(target.indexOf(targetAtom));
	}

	public boolean match(MolBond queryBond, MolBond targetBond) {
		return true;
	}
}
