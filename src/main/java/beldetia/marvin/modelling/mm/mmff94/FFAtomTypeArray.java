/*
 * Assigns a force-field atom type and formal charge to every atom of a molecule. The patterns come
 * from the XMLParser in the constructor: each SMILES string is parsed into a query molecule with a
 * type number, and the charges are kept in a separate array read at the same index.
 * setMoleculeProp first runs every AtomTypizer found by ServiceLoader, then runs a 3D substructure
 * search for each stored pattern. The pattern list and the charge array are static, so every
 * instance shares the set loaded by the most recently built one.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypizer;
import beldetia.marvin.modelling.mm.mmff94.extra.Substructure3DSearch_MMFF;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ServiceLoader;
import java.util.Vector;

public class FFAtomTypeArray {
	private static ServiceLoader<AtomTypizer> atomtypizers = ServiceLoader.load(AtomTypizer.class);	
    private static Vector<FFAtomType> atomtypes = new Vector<FFAtomType>();
    private static double[] fcharge;

    private void addAtomType(Molecule m, int type) {
    	FFAtomType atomtype = new FFAtomType(m, type);
        atomtypes.add(atomtype);
    }

    private SmilesImport si = new SmilesImport();

    /**
     * A parse failure is only printed, and the molecule is still added, so pattern index i stays
     * aligned with xml.type[i] and fcharge[i].
     */
    private void addAtomType(String smiles, int type) {
    	Molecule m = new Molecule();
        try {
        	si.readMol(smiles, m);
        } catch(IOException e) {
        	e.printStackTrace();
        }
        addAtomType(m, type);
    }

    private FFAtomType getAtomType(int index) {
        return atomtypes.get(index);
    }

    /**
     * Returns false if any atom ends with type 0. Each found AtomTypizer fills the arrays first,
     * and pattern matches then overwrite them. Patterns are tried in list order, so when two
     * patterns hit the same atom the later one wins.
     */
    public synchronized boolean setMoleculeProp(MMFFMolecule mol) {
    	Molecule m = mol.getMolecule();
    	int[] molAtomTypes = new int[m.getAtomCount()];
    	double[] molFormalCharges = new double[m.getAtomCount()];
    	for (AtomTypizer typizer: atomtypizers)
    		typizer.find(m, molAtomTypes, molFormalCharges);
        Substructure3DSearch_MMFF ss = new Substructure3DSearch_MMFF();
        ss.setIgnoreCharge(false);
        ss.setIgnoreQueryProperties(false);
        ss.setTarget(m);
        // Holds each distinct atomic number in the target once, so patterns whose labelled atom
        // has an element not present can be skipped without running a search.
        IntVector atomNoinMol = new IntVector();
        for (int i=0; i<m.getAtomCount(); i++) {
        	int atomNo = m.getAtom(i).getAtno();
        	if (!atomNoinMol.contains(atomNo))
        		atomNoinMol.add(atomNo);
        }
        Molecule qm = new Molecule();
        for (int i=0; i<atomtypes.size(); i++) {
        	qm = getAtomType(i).getMolecule();
        	int queryAtomNo =qm.getAtom(getAtomType(i).getLabel()).getAtno(); 
        	if (! atomNoinMol.contains(queryAtomNo))
        		continue;
        	ss.setQuery(qm);
        	if (ss.findFirst()) {
        		do {
        			int[] map = ss.getResult();
        			if (map == null) {
        				break;
        			}
        			// The label is the query atom that receives the type; map translates it into
        			// the matching target atom index.
        			int iLabel = getAtomType(i).getLabel();
        			molAtomTypes[map[iLabel]] = getAtomType(i).getType();
        			molFormalCharges[map[iLabel]] = fcharge[i];  
        		} while (ss.findNext());
        	}
        }
        mol.setAtomTypes(molAtomTypes);
        mol.setFormalCharges(molFormalCharges);
        boolean allTypeisValid = true;
        for (int i=0; i<molAtomTypes.length; i++) {
        	// A type above 86 is kept only on an atom with no bonds. For example, type 87 on an
        	// atom with one bond is reset to type 0 with charge 0, and the method returns false.
        	if (molAtomTypes[i] > 86 && mol.getMolecule().getAtom(i).getBondCount() > 0) {
        		molAtomTypes[i] = 0;
        		molFormalCharges[i]=0;
        	}
        	if (molAtomTypes[i] == 0) {
        		// isolated atoms keep their own charge
        		if (mol.getMolecule().getAtom(i).getBondCount() == 0)
        			molFormalCharges[i] = mol.getMolecule().getAtom(i).getCharge();
        	    allTypeisValid = false;
        	}
        }
        return allTypeisValid;
    }

    /**
     * readAtomtypes must run before the smiles, type and fcharge arrays are read. Clearing the
     * static list replaces the patterns used by every instance.
     */
    public FFAtomTypeArray(XMLParser xml) {
    	xml.readAtomtypes();      
    	atomtypes.clear();
    	for (int i=0; i<xml.smiles.length; i++)
    		addAtomType(xml.smiles[i], xml.type[i]);
    	setFormalCharges(xml.fcharge);
    }
    
    private static void setFormalCharges(double[] fcharge) {
    	FFAtomTypeArray.fcharge = fcharge;
    }
 
}
