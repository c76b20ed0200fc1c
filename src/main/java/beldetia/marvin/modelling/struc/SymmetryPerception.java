/*
 * Derives a point-group label and sets of symmetry-unique atoms from the molecule's grinv
 * graph-invariant classes. process() groups atoms by grinv class. It then repeatedly raises the
 * mass number of a member of the largest class and recomputes grinv to see which atoms become
 * alone in their class, storing each qualifying pass as a map in singleStore. Both public getters
 * call process() lazily. process() temporarily changes mass numbers on the shared Molecule and
 * restores them before it returns.
 */
package beldetia.marvin.modelling.struc;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.util.ShortestPath;

import java.io.IOException;
import java.util.Vector;

/**
 * The SymmetryPerception class determines the point group designator for molecules
 * from the equivalency analysis of "grinv" vector
 *
 **/

public class SymmetryPerception {

    Molecule mol = null;
    int[] grInv = null;
    ShortestPath sp = null;
    String pointGroupName = "";
    /**
     * Member lists of each grinv class with two or more atoms, rebuilt after every grinv pass.
     */
    int[][] equivalents = null;
    /**
     * One array per stored pass, each sized to the atom count, holding an atom's own index where
     * it is single in that pass and -1 elsewhere.
     */
    int[][] singles = null;

    private final int grInvOpt = 2;

    public SymmetryPerception(Molecule molp){
	mol = molp;
    }

    // Test main method; first argument should be name of file containing molecule.
    public static void main(String[] arg) {
	String fName = arg[0];

	// Each molecule in the file is analysed in turn; format and I/O errors are printed, not
	// rethrown.
	try {
	    MolImporter mi = new MolImporter(fName);
	    Molecule m = null;
	    while ((m = mi.read()) != null) {
		SymmetryPerception sp=new SymmetryPerception(m);
		int[][] s = sp.getSingles();
		System.err.println("Number of single sets is: "+s.length);
		for(int i=0; i<s.length; i++){
		    ErrPrint.errPrint("Singles #"+i+" are:",s[i]);
		}
		System.err.println("Point group: "+ sp.getPointGroupName());
	    }
	    mi.close();
	} catch (MolFormatException e){
	    e.printStackTrace();
	} catch (IOException e ){
	    e.printStackTrace();
	}
	
    }
   
    public String getPointGroupName(){
	if (pointGroupName=="")process();
	return pointGroupName;
    }

    private void process(){
	Vector<int[] > singleVec = new Vector<int[] >();
	Vector<int[] > singleStore = new Vector<int[] >();
	// obtain grinv vector and equivalents using grinv
	int[] grInv = new int[mol.getAtomCount()];
	// getGrinv fills grInv with a class number per atom and returns the class count; if it equals
	// the atom count, every atom is already distinct, so the result is C1 and equivalents and
	// singles stay null.
	int nGrInv = mol.getGrinv(grInv, grInvOpt);
	if (nGrInv == grInv.length){
	    pointGroupName = "C1";
	    return;
	}
	//equivalents
	int nEq = 0;
	Vector<IntVector[]> equg = new Vector<IntVector[]>();
	IntVector[] eqg = new IntVector[nGrInv];
	// nEq counts a class when it receives its second member; for grInv [0,1,0,2,1] the classes are
	// {0,2}, {1,4}, {3}, giving nEq 2.
	for (int i=0; i<grInv.length; i++){
	    if (eqg[grInv[i]]==null){
		eqg[grInv[i]] = new IntVector();
	    }
	    else if (eqg[grInv[i]].size() == 1){
		nEq++;
	    }
	    eqg[grInv[i]].add(i);
	}
	equg.add(eqg);
	equivalents = new int[nEq][]; 
	nEq=0;
	for(int i=0; i<eqg.length; i++){
	    if (eqg[i].size()>1){
		equivalents[nEq] = eqg[i].toArray();
		nEq++;
	    }
	}
	//singles
	IntVector single = new IntVector();
	for(int i=0; i<eqg.length; i++){
	    if (eqg[i].size()==1){
		single.add(eqg[i].get(0));		
	    }
	}
	// Continuing the example, single is [3] and map becomes [-1,-1,-1,3,-1].
	int[] map = getNullMap();
	int[] s = single.toArray();
	for(int i=0; i<s.length; i++){
	    map[single.get(i)] = single.get(i);
	}
	ErrPrint.errPrint("Number of singles is: "+single.size(), single.toArray());
	if (single.size()>3)pointGroupName = "C1";
	int mEq = 0;   int iEq = -1;  int iNext=-1;
	if (single.size()>0)singleStore.add(map);
	int[] origMassno = new int[mol.getAtomCount()];
	for (int k=0; k<origMassno.length; k++)origMassno[k] = mol.getAtom(k).getMassno();
	while( single.size()<3 ){	    
	    mEq = 0; iEq = -1; iNext = -1;
	    // Picks the largest class; on equal lengths the first one found is kept.
	    for(int i=0; i<equivalents.length; i++){
		if (equivalents[i].length>mEq){
		    mEq = equivalents[i].length; iEq = i;
		}
	    }
	    System.err.println("IEq: "+iEq);
	    if (iEq>-1){
		eqg = new IntVector[equivalents[iEq].length];
		int[] eqAtoms = equivalents[iEq];
		for(int i=0; i<eqAtoms.length; i++){
		    if(!single.contains(eqAtoms[i])){
			iNext = eqAtoms[i];
		    }
		    int oldAtMNo = 0;
		    if (iNext>-1){
			single.clear();
			// with one of the atoms make another pass
			MolAtom at = mol.getAtom(iNext);
			oldAtMNo = at.getMassno();
			double mass = at.getMass();
			// The mass number is set to the rounded mass plus one (12.011 gives 13), so the
			// recomputed grinv can separate this atom from its former class-mates.
			int atMNo = (int)Math.round(mass+1.);
			mol.getAtom(iNext).setMassno(atMNo);
			nGrInv = mol.getGrinv(grInv, grInvOpt);
			// If the change makes every atom distinct, the label becomes ?? and all mass numbers
			// are restored before returning.
			if (nGrInv == grInv.length){
			    pointGroupName = "??";
			    restoreMassnos(origMassno);
			    return;
			}
			System.err.println("nGrInv: "+nGrInv);
		    }
		    //equivalents
		    nEq = 0;
		    eqg = new IntVector[nGrInv];
		    for (int k=0; k<grInv.length; k++){
			if (eqg[grInv[k]]==null){
			    eqg[grInv[k]] = new IntVector();
			}
			else if (eqg[grInv[k]].size() == 1){
			    nEq++;
			}
			eqg[grInv[k]].add(k);
		    }
		    equivalents = new int[nEq][]; 
		    nEq=0;
		    for(int k=0; k<eqg.length; k++){
			if (eqg[k].size()>1){
			    equivalents[nEq] = eqg[k].toArray();
			    nEq++;
			}
		    }
		    single.clear();
		    // Indexed by grinv class: the lone atom of a one-member class, otherwise -1.
		    int[] singleArray = new int[eqg.length];
		    for(int j=0; j<singleArray.length;j++)singleArray[j]=-1;
		    System.err.println("SingleArray.length is: "+singleArray.length);
		    for(int k=0; k<eqg.length; k++){
			if (eqg[k].size()==1){
			    singleArray[k]=eqg[k].get(0);
			    single.add(eqg[k].get(0));		
			}
		    }
		    ErrPrint.errPrint("Number of singles is: "+single.size(), single.toArray());
		    if (single.size()>3){
			singleVec.add(singleArray);
			pointGroupName = "??"; 
			map = getNullMap();
			s = single.toArray();
			for(int j=0; j<s.length; j++){
			    map[s[j]] = s[j];
			}
			singleStore.add(map);
			// Only passes that yield more than three singles undo their mass change here; other
			// changes remain until restoreMassnos runs at the end.
			mol.getAtom(iNext).setMassno(oldAtMNo);
		    }

		}
		
	    }
	}
	restoreMassnos(origMassno);
	singles = new int[singleStore.size()][];
	for(int i=0; i<singles.length; i++)singles[i] = singleStore.get(i);
	if (singleVec.size()>0){
	    // Transposes singleVec: one row per grinv class slot, one column per recorded pass.
	    int[][] sComb= new int[singleVec.get(0).length][singleVec.size()];
	    for(int i=0; i<singleVec.size();i++){
		int[] sC = singleVec.get(i);
		for(int j=0;j<s.length;j++){
		    sComb[j][i]=sC[j];
		}
	    }
	    for(int i=0; i<sComb.length; i++){
		ErrPrint.errPrint(""+(i)+":",sComb[i]);
	    }
	}
    }

    private void restoreMassnos(int[] massnos){
	for (int i=0; i<massnos.length; i++)mol.getAtom(i).setMassno(massnos[i]);
    }

    private int[] getNullMap(){
	int[] map = new int[mol.getAtomCount()];
	for (int i=0; i<map.length; i++)map[i] = -1;
	return map;
    }
    public int[][] getSingles(){
	if(singles==null)process();
	return singles;
    }
}
