/*
 * Supplies the search with a chirality-comparing matcher bound to each query and target pair it is
 * given.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.struc.Molecule;

import com.beldetia.search.CustomMatcher;
import com.beldetia.search.CustomMatcherFactory;

class StereoSSSMatcherFactory implements CustomMatcherFactory{

	public CustomMatcher create(Molecule query, Molecule target) {
		return new StereoSSSMatcher(query, target);
	}

	
}
