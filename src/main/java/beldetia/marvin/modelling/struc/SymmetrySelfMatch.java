/*
 * Partitions a molecule's atoms into grinv equivalence classes, so that each atom's possible
 * self-match partners (the atoms sharing its class) can be looked up. The nested Potential class
 * computes the classes on first use and caches the atoms that are alone in their class. main reads
 * one molecule from a file, times that computation and reports the number of singles.
 */
package beldetia.marvin.modelling.struc;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;

/**
 * The SymmetrySelfMatch class calculates self-match graph for determination
 * of automorphism group.
 *
 **/

public class SymmetrySelfMatch {

    Molecule mol = null;
    Potential origPot = null;
    static final int grinv_opt = 2;

    public SymmetrySelfMatch(Molecule molp)throws InvalidAlgorithmParameterException{
	// Null or atom-less input is rejected before any grinv work.
	if (molp==null || molp.isEmpty())throw new InvalidAlgorithmParameterException("Empty or null molecule is not allowed");
	mol=molp;
    }

    private SymmetrySelfMatch(){}

    // Inner class
    private static class Potential {
	
	/**
	 * Index is the grinv class; value is the atom indices in that class.
	 */
	IntVector[] potentialsForGrInv = null;
	int[] grInv = null;
	String pointGroupName = null;
	int[] singles;
	Molecule mol = null;
	private Potential(){};
	Potential(Molecule molp){
	    mol = molp;
	}

	private void setupPotentials(){
	    grInv = new int[mol.getAtomCount()];
	    // getGrinv fills grInv with a class number per atom and returns the class count, which
	    // sizes potentialsForGrInv; the indexing below relies on class numbers lying in
	    // 0..nGrInv-1.
	    int nGrInv = mol.getGrinv(grInv, grinv_opt);
	    ErrPrint.errPrint(grInv);  
	    potentialsForGrInv = new IntVector[nGrInv];
	    for(int i=0; i<potentialsForGrInv.length; i++)potentialsForGrInv[i]= new IntVector();
	    for(int i=0; i<grInv.length; i++){
		potentialsForGrInv[grInv[i]].add(i);
	    }
	}
	/**
	 * Returns every atom in iAt's class, iAt included; for grInv [0,1,0], atom 2 gives [0,2].
	 */
	int[] getPotentialsForAtom(int iAt){
	    if (grInv==null){
		setupPotentials();
	    }
	    return potentialsForGrInv[grInv[iAt]].toArray();
	    
	}

	/**
	 * Counts one-member classes first to size the array, then fills it in class order; the result
	 * is cached in singles.
	 */
	int[] getSingles(){
	    if (singles==null){
		setupPotentials();
		int nSingles=0;
		for (int i=0; i<potentialsForGrInv.length; i++){
		    if (potentialsForGrInv[i].size() == 1){
			nSingles++;
		    }
		}
		singles = new int[nSingles];
		nSingles=0;
		for (int i=0; i<potentialsForGrInv.length; i++){
		    if (potentialsForGrInv[i].size() == 1){
			singles[nSingles] = potentialsForGrInv[i].get(0);
			nSingles++;
		    }
		}
		return singles;
	    }
	    else {
		return singles;
	    }
	}
    } //end of class Potential

    // Test main method; first argument should be name of file containing molecule.
    public static void main(String[] arg) {
	long t0 = System.currentTimeMillis();
	Molecule mol = null;
	if (arg.length==0){
	    System.err.println(" First argument should be the name of a file containing a molecule.");
	    System.exit(-1);
	}
	String fName = arg[0];
	SymmetrySelfMatch ssm = null;
	try {
	    MolImporter mi = new MolImporter(fName);
	    mol = mi.read();
	}
	catch (MolFormatException e){
	    e.printStackTrace();
	}
	catch (IOException e ){
	    e.printStackTrace();
	}
	try{
	    ssm = new SymmetrySelfMatch(mol);
	}
	catch (InvalidAlgorithmParameterException e){
	    e.printStackTrace();
	}
	Potential potent = new Potential(mol);
	int[] singles = potent.getSingles();
	long dt = System.currentTimeMillis() - t0; 
	// Doubles keep the ratio fractional; 4 singles among 6 atoms gives 0.67, above 0.5, so the
	// line is printed a second time.
	double singleCount = (double)singles.length, atomCount = (double)mol.getAtomCount();
	double rat = singleCount/atomCount;
	System.err.println(fName+": Number of singles is: "+singles.length+" of "+mol.getAtomCount()+" in "+dt);
	if (rat > 0.5){
	    System.err.println(fName+": Number of singles is: "+singles.length+" of "+mol.getAtomCount()+" in "+dt);
	}
    }
}
