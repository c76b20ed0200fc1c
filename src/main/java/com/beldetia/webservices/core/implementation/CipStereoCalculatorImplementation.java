/*
 * Computes CIP stereo descriptors for a submitted structure and packs them into a response. The
 * entry method imports the structure, asks the library for descriptors, and then fills the
 * response in three steps: per-atom chirality, double-bond cis/trans values, and finally the
 * exported molecule. The first two steps also tag atoms and bonds of the same Molecule with
 * chirality and cistrans properties. The export, which runs last, therefore carries those labels.
 */
package com.beldetia.webservices.core.implementation;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.webservices.core.request.SimpleStructureRequest;
import com.beldetia.webservices.core.response.ChiralityEnum;
import com.beldetia.webservices.core.response.CipStereoResponse;
import com.beldetia.webservices.core.response.DoubleBondStereoEnum;

import java.io.IOException;
import java.util.Collection;

public class CipStereoCalculatorImplementation {
	
	private CipStereoCalculatorImplementation(){}
	
	public static final CipStereoResponse calculateCipStereo(SimpleStructureRequest structureRequest) throws IOException {
		Molecule mol = MolImporter.importMol(structureRequest.getStructure());
		Collection<CIPStereoDescriptorIface> stereoInfo = 
				CIPStereoCalculator.calculateCIPStereoDescriptors(mol);
		CipStereoResponse response = new CipStereoResponse();
		addTetraHedlarInfos(mol,response);
		addDoubleBondInfos(mol, stereoInfo,response);
		// This runs last so that the exported document includes the properties written onto atoms
		// and bonds by the two previous steps.
		addMoleculeSource(mol, response);
		return response;
	}

	private static void addMoleculeSource(Molecule mol, CipStereoResponse response)
			throws IOException {
		response.addHeaderIfNotPresent("result", "result", "MOLECULE", "CALCULATOR");
		response.setResult(MolExporter.exportToFormat(mol, "mrv"));
	}

	private static void addDoubleBondInfos(Molecule mol,
			Collection<CIPStereoDescriptorIface> stereoInfo,
			CipStereoResponse response) {
		
		for(CIPStereoDescriptorIface cipsd : stereoInfo) {
			// Only CISTRANS descriptors are used here; per-atom chirality is read from the
			// molecule itself, not from these descriptors.
			if (cipsd.getType() == CIPStereoDescriptorIface.CIPType.CISTRANS) {
				response.addHeaderIfNotPresent("doubleBond", "doubleBond", "COMPLEX", "CALCULATOR");
				MolBond bond = getBond(mol, cipsd);
				DoubleBondStereoEnum doubleBondStereo = DoubleBondStereoEnum.forCisTransValue(cipsd.getStereoValue());
				// A stereo value that maps to no enum constant is skipped, so neither the response
				// nor the bond gets an entry for it.
				if (doubleBondStereo != null) {
					response.addDoubleBond(doubleBondStereo, mol, bond);
					bond.putProperty("cistrans", doubleBondStereo.toString());
				}
			}
		}
	}

	/**
	 * Takes the atoms of the first two stereo-active parts and returns the bond that joins them.
	 */
	private static MolBond getBond(Molecule mol, CIPStereoDescriptorIface cipsd) {
		MolAtom a1 = mol.getAtom(cipsd.getStereoActiveParts()[0]
				.getStereoActiveAtom());
		MolAtom a2 = mol.getAtom(cipsd.getStereoActiveParts()[1]
				.getStereoActiveAtom());
		MolBond bond = a1.getBondTo(a2);
		return bond;
	}

	private static void addTetraHedlarInfos(Molecule mol,
			CipStereoResponse response) {
		for(int i=0;i<mol.getAtomCount();i++) {
			// Atoms whose chirality constant has no enum mapping yield null and are left out of
			// the response.
			ChiralityEnum chirality = ChiralityEnum.forChiralityConstant(mol.getChirality(i));
			if (chirality != null) {
				response.addHeaderIfNotPresent("tetraHedral", "tetraHedral", "COMPLEX", "CALCULATOR");
				response.addTetraHedralElement(chirality,i);
				mol.getAtom(i).putProperty("chirality", chirality.toString());
			}
		}
		
	}

}
