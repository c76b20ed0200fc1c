/*
 * Adds or removes explicit hydrogens on an imported structure and returns the result as mrv text.
 * The requested atom indices are first resolved to atoms. The chosen method then decides which
 * direction the conversion goes.
 */
package com.beldetia.webservices.core.implementation;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.webservices.core.request.HydrogenizerRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HydrogenizerImplementation {
	
	private HydrogenizerImplementation(){}
	
	public static String executeHydrogenization(HydrogenizerRequest hydrogenizerReq) throws IOException {
		Molecule mol = MolImporter.importMol(hydrogenizerReq.getStructure());
		MolAtom[] atoms = getAtomArray(mol, hydrogenizerReq.getParameters().getAtoms());
		switch(hydrogenizerReq.getParameters().getMethod()) {
		case HYDROGENIZE      :
			Hydrogenize.convertImplicitHToExplicit(mol, atoms);
			break;
		case DEHYDROGENIZE :
			Hydrogenize.convertExplicitHToImplicit(mol, atoms, 49151, true);
			break;
		default :
			// Any other method value is rejected with an exception rather than returning the
			// structure unchanged.
			throw new IllegalArgumentException("We can not HYDROGENIZE with method: " + hydrogenizerReq.getParameters().getMethod());
		}
		return MolExporter.exportToFormat(mol, "mrv:P");
	}

	private static MolAtom[] getAtomArray(Molecule mol, int[] atomIndeces) {
		// A null index array and an empty one both give null, not an empty array; that null is
		// then what the conversion calls receive.
		if (atomIndeces == null || (atomIndeces!=null && atomIndeces.length==0)) {
			return null;
		} else {
			List<MolAtom> atomList = new ArrayList<MolAtom>();
			// Each index goes straight to mol.getAtom, and the atoms keep request order.
			for(int index : atomIndeces) {
				atomList.add(mol.getAtom(index));
			}
			return atomList.toArray(new MolAtom[]{});
		}
	}

}
