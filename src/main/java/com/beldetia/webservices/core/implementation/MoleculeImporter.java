/*
 * Parses a structure; a null result lets the chain try another importer.
 */
package com.beldetia.webservices.core.implementation;

import beldetia.struc.Molecule;

public interface MoleculeImporter {
	
	public Molecule importMol(String source, String opts);

}
