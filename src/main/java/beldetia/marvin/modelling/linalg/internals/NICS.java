/*
 * Builds a set of internal coordinates for a molecule: one stretch per bond, bending combinations
 * around atoms that carry terminal atoms, and cosine and sine deformation combinations for rings
 * whose atoms lie in at most two rings. Terminal atoms are found by peeling the degree-one atoms
 * off a working copy round by round, and each round's centres get their bendings before the peel.
 * Every coordinate is defined on the input's Cartesian array through atom-map indices, so
 * shrinking the working copy never changes what an existing coordinate refers to. The cached
 * connection table and the terminal bitsets follow the working copy's current indices and are
 * rebuilt after each removal.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.smiles.SmilesImporter;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.internals.Internals.GeneralCombinedInternal;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondLength;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalDihedralAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalOutOfPlaneAngle;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

/**
 * Internal coordinate system built from bond stretchings,
 * ligand bending combinations and ring coordinates
 */

public class NICS extends InternalCoordinateSystem {

	/**
	 * Input molecule; its bond list and atom order define the bond stretches and the Cartesian
	 * array.
	 */
	private Molecule mol = null;
    /**
     * Working copy that processTerminals prunes; each atom's atom map keeps its index in mol, and
     * that index is what every coordinate uses.
     */
    private Molecule pMol = null;
    /**
     * Flat x, y, z triples in mol's atom order, three times the atom count long.
     */
    private double[] cartesians = null;

	/**
	 * Cached graph invariants of pMol, refreshed by getGrInv when null or sized for another atom
	 * count.
	 */
	private int[] grInv = null;
	/**
	 * Cached pMol connection table; row i is read as the neighbour indices of atom i, and it is
	 * set to null after bulk removals so getcTab rebuilds it.
	 */
	private int[][] cTab = null;
    private BitSet terminals = null; //terminal atoms as indeces of pMol
    private BitSet terminalCenters = null; //atoms branched to terminals as indeces of pMol
    /**
     * Ring membership by original atom index; setup fills it once before any pruning, while pMol
     * indices still equal atom maps, and later lookups go through getAtomMap.
     */
    private BitSet ringAtoms = null;
    /**
     * Number of SSSR rings through each atom, by original index.
     */
    private int[] atomRingCount = null;

	/**
	 * Leaves every field null; the processing methods dereference pMol and the ring and terminal
	 * tables, so they need the one-argument constructor and setup first.
	 */
	public NICS() {
	}

    /**
     * Pruning happens on the clone pMol rather than on mol; the coordinates read from mol are
     * handed to the base class, and every coordinate built later reads them through
     * getCartesianCoordinates.
     */
    public NICS(Molecule mol) {
        this.mol = mol;
        pMol = mol.cloneMolecule();
        cartesians = new double[mol.getAtomCount()*3];
        ConformerEquivalenceUtils.getMolCoordinates(mol, cartesians);
        setCartesianCoordinates(cartesians);
    }

    /**
     * preliminary setup e.g. compute ring sizes
     */
    private void setup(Molecule mol) {

        //get ring atom list
        mol.getSSSR();
        // Row i lists the SSSR rings containing atom i; a null or empty row leaves the atom out of
        // ringAtoms.
        int[][] atomRings = mol.getSSSRIdxesForAtoms();
        atomRingCount = new int[atomRings.length];
        ringAtoms = new BitSet();
        for (int i = 0; i < atomRings.length; i++) {
            if (atomRings[i] != null) {
                atomRingCount[i] = atomRings[i].length;
                if (atomRingCount[i] > 0) {
                    ringAtoms.set(i);
                }
            }
        }
        
        //calc terminal atoms
        calcTerminals();
    }
    
    /**
     * Runs processTerminals before processSimpleRings because the terminal pass cuts pMol down to
     * its ring atoms and the ring pass reads the SSSR of that pruned copy; the result is marked
     * valid before redundants are purged.
     */
    public static NICS generate(Molecule mol) {

    	Molecule myMol = mol;

        NICS nics = new NICS(myMol);

        //preliminary setup: calc ring atoms
        if (nics.terminals == null) {
            // terminals is still null straight after the constructor, so setup always runs here.
            nics.setup(nics.pMol);
        }

        // set atom mapping
        for (int i = 0; i < nics.pMol.getAtomCount(); i++) {
            // Atom i gets map i, so after atoms are removed and pMol reindexes, getAtomMap still
            // gives the index into the Cartesian array.
            nics.pMol.getAtom(i).setAtomMap(i);
        }

        // add Stretchings for each bonds
        MolBond[] bonds = nics.mol.getBondArray();
        // Stretch indices come from mol, whose atom order matches cartesians; e.g. a bond between
        // atoms 0 and 3 gives a length over {0, 3}.
        for (int i = 0; i < bonds.length; i++) {
        	int iAt1 = mol.indexOf(bonds[i].getAtom1());
        	int iAt2 = mol.indexOf(bonds[i].getAtom2());;
        	nics.addInternalCoordinate(new InternalBondLength(nics.getCartesianCoordinates(), new int[]{iAt1, iAt2}));
        }

        // NICS
        nics.processTerminals();       
        nics.processSimpleRings();
        nics.setValidDefinition(true);

        // The coordinate list is replaced by what purgeRedundants returns for it.
        InternalCoordinate[] nrq = NaturalInternalCoordinateSystem.purgeRedundants(nics.getInternalCoordinates());
        nics.setInternalCoordinates(nrq);
        
        return nics;
    }
    
    /**
     * Processes simple rings
     * Bendings of ring centers towards non-ring ligands are added,
     * followed by the ring coordinates of rings with at most two-ring atoms
     */
    private void processSimpleRings() {

    	// get Rings
        int[][] rings = pMol.getSSSR();
        // Both tables are in pMol's current, pruned indices, not in atom maps.
        int[][] atomRings = pMol.getSSSRIdxesForAtoms();

        //processRings
        BitSet simpleRingAtoms = new BitSet();      
        for (int i = 0; i < rings.length; i++) {
            //bonds
            int[] ring = rings[i];
            //isFused?
            int j = 0;
            // Scans ring atoms in order and stops at the first one lying in more than two rings;
            // atoms before it have already had their exocyclic bendings added.
            for (j = 0; j < ring.length; j++) {
                if (atomRings[ring[j]].length > 2) {
                    break;
                }
                simpleRingAtoms.set(i);

                // process COC centers
                MolAtom center = pMol.getAtom(ring[j]);
                MolAtom[] ligands = center.getLigands();
                // Only atoms with more ligands than rings through them are scanned for ligands
                // outside the ring system.
                if (ligands.length > atomRings[ring[j]].length) {
                    int ic = pMol.indexOf(center);
                    int[] irings = atomRings[ic];
                    for (int k = 0; k < ligands.length; k++) {
                        int[] jRings = atomRings[pMol.indexOf(ligands[k])];
                        int[] commonRings = U.and(irings, jRings);
                        // A ligand for which U.and gives null or an empty array gets bendings
                        // built with that ligand alone; for a ring atom with three ligands this
                        // reaches the ring branch of getBendingCombinations and yields one angle
                        // difference plus one out-of-plane angle.
                        if (commonRings == null || commonRings.length == 0) {

                            MolAtom[] tLigangs = {ligands[k]};
                            InternalCoordinate[] bq = getBendingCombinations(center, tLigangs);
                            if (bq != null) {
                            	for(int l=0; l<bq.length; l++){
                            		addInternalCoordinate(bq[l]);
                            	}
                            }
                        }
                    }
                }
            }
            // True only when the scan ended without a break, since a break leaves j on an atom in
            // more than two rings.
            if (j >= ring.length || atomRings[ring[j]].length <= 2) {
                // Not fused or only two-bond fused ring
                // Get Coordinates 5 of non fused rings
                //convert ring indeces
                for (int j2 = 0; j2 < ring.length; j2++) {
                    // Rewrites the SSSR array in place from pMol indices to atom maps so the ring
                    // coordinates address the Cartesian array.
                    ring[j2] = pMol.getAtom(ring[j2]).getAtomMap();
                }
                InternalCoordinate[] rq = getRingCoordinates(ring, true);
                for(int k=0; k<rq.length; k++) {
                	addInternalCoordinate(rq[k]);
                }
            }
        }    	
    }
    
    /**
     * Internal method to process the molecule terminal atoms
     * Coordinates centered around the parent atom are selected
     */
    private void processTerminals() {

    	this.calcTerminals();
    	// cTC counts atoms carrying at least one terminal atom; lCTC holds the previous round's
    	// count.
    	int cTC = terminalCenters.cardinality();
    	// Peeling repeats while that count is positive and differs from the last round. For
    	// pentane with hydrogens: round one handles five carbons (methyls, CH2s) and removes all
    	// hydrogens; round two bends the two end carbons at their neighbours and removes them;
    	// round three bends the middle angle, leaving one isolated carbon, so the count drops to
    	// zero.
    	int lCTC = 0;

    	// Augment with terminal atoms
        // Get Coordinates involving terminal atoms
        while (cTC-lCTC != 0 && cTC > 0) {

        	for (int i = terminalCenters.nextSetBit(0); i >= 0 && i < terminalCenters.length(); i = terminalCenters.nextSetBit(i + 1)) {
        		// A terminal-centre index past pMol's current atoms is reported and skipped.
        		if(i>=pMol.getAtomCount()) {
        			System.err.println("Internal error in NICS.");
        			continue;
        		}
        		MolAtom center = pMol.getAtom(i);
        		int cen = center.getAtomMap();
        		int nLigand = center.getLigands().length;

        		// Terminal ligands are judged on the current pruned graph, so in later rounds an
        		// inner atom that has lost its other neighbours counts as terminal.
        		MolAtom[] tLigands = getTerminalLigands(center);
        		InternalCoordinate[] q = getBendingCombinations(center,tLigands);
        		if (q != null) {
        			for(int j = 0; j<q.length; j++){
        				addInternalCoordinate(q[j]);
        			}
        		}
        	}

        	// Every atom in terminals is removed at once, including both ends of an isolated
        	// two-atom piece, and the terminal tables are rebuilt on the smaller graph.
        	removeTerminalAtoms();
    		this.calcTerminals();
        	lCTC = cTC;
    		cTC = terminalCenters.cardinality();

        }

        // Whatever survives peeling is cut down to ring atoms, judged by atom map.
        if(pMol.getAtomCount() > 0) {
        	//remove non-ring atoms
        	int nRingatom = 0;
        	for(int i=0; i<pMol.getAtomCount(); i++) {
        		if(ringAtoms.get(pMol.getAtom(i).getAtomMap())) {
        			nRingatom++;
        		}
        	}
        	if(pMol.getAtomCount() > nRingatom) {
        		// Runs from the highest index down so each removal leaves the indices still to
        		// visit unchanged.
        		for(int i=pMol.getAtomCount()-1; i>=0; i--) {
        			if(!ringAtoms.get(pMol.getAtom(i).getAtomMap())) {
        				removeAtom(pMol.getAtom(i));
        			}
        		}

        		// removeAtom does not reset cTab; getcTab rebuilds it here because the atom count
        		// has changed.
        		this.calcTerminals();
        	}
        	
        	//Rest must be more than a ring
            SelectionMolecule[] selectionMols = pMol.findFrags();
            if(selectionMols.length > 1) {
            	// pMol is saved first because the loop below replaces its contents with each
            	// fragment in turn; afterwards the saved copy is restored and both caches are
            	// reset so they are rebuilt from it.
            	Molecule wholeMol = pMol.cloneMolecule();
            	for(int i=0; i<selectionMols.length; i++ ) {
            		pMol.clear();
            		pMol.fuse(selectionMols[i]);
                    if(pMol.isRing()) {
                    }
            	}
            	pMol = wholeMol;
            	grInv = null;
            	cTab = null;
            	this.calcTerminals();
            } else {
	           	if(pMol.isRing()) {
	            	//Rest consists of a single ring ...
	           	}
            }
        }
    }

    /**
     * Removes the already processed terminal atoms
     */
    private void removeTerminalAtoms() {
		// terminals holds pMol indices, matching the molecule passed here.
		removeAtoms(terminals, this.pMol);
		return;
    }

    /**
     * Returns terminal ligands
     *
     * @param center
     * @return terminal ligands
     */
    private MolAtom[] getTerminalLigands(MolAtom center) {
    	MolAtom[] ligands = center.getLigands();

        Vector<MolAtom>	tLVec = new Vector<MolAtom>();
        for (int i = 0; i < ligands.length; i++) {
        	// A terminal ligand is one with exactly one neighbour of its own in the current graph,
        	// the centre; order follows getLigands.
        	if (ligands[i].getLigands().length == 1) {
        		tLVec.addElement(ligands[i]);
        	}
        }

        MolAtom[] tLigands = new MolAtom[tLVec.size()];
        tLVec.toArray(tLigands);

        return tLigands;
    }

    /**
     * Generates all possible ligand bending combinations for a given center
     *
     * @param center with possible three-(trigonal) or four-(tetrahedral) bonds
     * @param ligands defining the bendings
     * @return bending combinations or null
     */
    private InternalCoordinate[] getBendingCombinations(MolAtom center, MolAtom[] ligands) {
        MolAtom[] allLigands = center.getLigands();
        int nAllLigands = allLigands.length;
        int nLigands = ligands.length;
        // Three cases by how many of the centre's ligands are passed: all of them builds the
        // bendings directly, while all but one or all but two reorders the full ligand list and
        // recurses into the first case. Any other split, such as one terminal ligand on a
        // four-ligand centre, returns null.
        if (nLigands == nAllLigands) {
            switch (nLigands) {
                case 1:
                    //Standalone center: fragment
                    return null;
                case 2:
                	// A ring centre with two ligands gets no bending.
                	if(ringAtoms.get(center.getAtomMap())){
                		//alpha rule
                		return null;
                	}
                	int indeces[] = {ligands[0].getAtomMap(),  center.getAtomMap(), ligands[1].getAtomMap() };
                	InternalCoordinate[] q = new InternalCoordinate[1];
                	q[0] = new InternalBondAngle(getCartesianCoordinates(), indeces);
                	return q;

                case 3:
                	// q holds the angles 0-C-1, 0-C-2 and 1-C-2 by ligand position.
                	q = new InternalCoordinate[3];
                	GeneralCombinedInternal[] cq = new GeneralCombinedInternal[2];
                	indeces = new int[]{ligands[0].getAtomMap(), center.getAtomMap(), ligands[1].getAtomMap()};
                	q[0] = new InternalBondAngle(getCartesianCoordinates(), indeces);
                	indeces = new int[]{ligands[0].getAtomMap(), center.getAtomMap(), ligands[2].getAtomMap()};
                	q[1] = new InternalBondAngle(getCartesianCoordinates(), indeces);
                	indeces = new int[]{ligands[1].getAtomMap(), center.getAtomMap(), ligands[2].getAtomMap()};
                	q[2] = new InternalBondAngle(getCartesianCoordinates(), indeces);

                	double[] sq3 = null;
                	
                	// For a ring centre, ligand 0 is the one the caller moved to the front; the
                	// result is the normalised difference of its angles to ligands 1 and 2, plus
                	// the out-of-plane angle over (1, C, 2, 0).
                	if(ringAtoms.get(center.getAtomMap())){
                		//alpha rule
                		InternalCoordinate[] qr = new InternalCoordinate[2];
                    	qr[0] = q[0];
                    	qr[1] = q[1];
                    	sq3 = new double[2];
                    	sq3[0] = 1;
                    	sq3[1] = -1;
                    	GeneralCombinedInternal cqr = new GeneralCombinedInternal(getCartesianCoordinates(), qr, sq3);
                    	cqr.normalizeCoefficients();
                    	
        				q = new InternalCoordinate[2];
        				q[0] = cqr;
        				int indx[] = {ligands[1].getAtomMap(),  center.getAtomMap(), ligands[2].getAtomMap(), ligands[0].getAtomMap()};
            			q[1] = new InternalOutOfPlaneAngle(getCartesianCoordinates(), indx);

            			return q;
                	}

                	double[] coeff = null;

                	// Builds two normalised combinations over (0-1, 0-2, 1-2): coefficients (-1,
                	// -1, 2), then (-1, 1, 0), the difference of the two angles at ligand 0.
                	for(int i=0; i<2; i++){
                		switch(i) {
                		case 0:
                			coeff = new double[]{-1, -1, 2};
                			break;
                		case 1:
                			coeff = new double[]{-1, 1, 0};
                			break;
                		default:
                			throw new IndexOutOfBoundsException("Internal error in getBendingCombinations at " + i + ".");
                		}

                		cq[i] = new GeneralCombinedInternal(getCartesianCoordinates(), q, coeff);
                		cq[i].normalizeCoefficients();
                	}

                	q = new InternalCoordinate[3];
                	q[0] = cq[0];
                	q[1] = cq[1];
                	int indx[] = {ligands[1].getAtomMap(),  center.getAtomMap(), ligands[2].getAtomMap(), ligands[0].getAtomMap()};
        			q[2] = new InternalOutOfPlaneAngle(getCartesianCoordinates(), indx);


                	return q;


                case 4: //Sp3 methyl group
                	q = new InternalCoordinate[6];
                	GeneralCombinedInternal[] qch3 = new GeneralCombinedInternal[5];
                	// q0 to q2 pair ligand 0 with ligands 1, 2 and 3; q3 to q5 are the angles
                	// among 1, 2 and 3. From the all-but-one branch, ligand 0 is the non-terminal
                	// neighbour, so for a methyl carbon q0 to q2 are C-C-H angles and q3 to q5 are
                	// H-C-H angles.
                	indeces = new int[]{ligands[0].getAtomMap(), center.getAtomMap(), ligands[1].getAtomMap()};
                	q[0] = new InternalBondAngle(getCartesianCoordinates(), indeces);
                	indeces = new int[]{ligands[0].getAtomMap(), center.getAtomMap(), ligands[2].getAtomMap()};
                	q[1] = new InternalBondAngle(getCartesianCoordinates(), indeces);
                	indeces = new int[]{ligands[0].getAtomMap(), center.getAtomMap(), ligands[3].getAtomMap()};
                	q[2] = new InternalBondAngle(getCartesianCoordinates(), indeces);
                	indeces = new int[]{ligands[1].getAtomMap(), center.getAtomMap(), ligands[2].getAtomMap()};
                	q[3] = new InternalBondAngle(getCartesianCoordinates(), indeces);
                	indeces = new int[]{ligands[2].getAtomMap(), center.getAtomMap(), ligands[3].getAtomMap()};
                	q[4] = new InternalBondAngle(getCartesianCoordinates(), indeces);
                	indeces = new int[]{ligands[1].getAtomMap(), center.getAtomMap(), ligands[3].getAtomMap()};
                	q[5] = new InternalBondAngle(getCartesianCoordinates(), indeces);

                	double[] sq5 = null;
                	// Each mode starts from a zero vector so only the listed coefficients are set,
                	// e.g. mode 1 is 2·q3 − q4 − q5; only these five combinations are returned,
                	// not the raw angles.
                	for(int k=0; k<5; k++){
            			//Methyl Modes
                		sq5 = new double[q.length];
                		switch(k) {
                		case 0:
                			//trigonal umbrella mode
                			sq5[0] =-1;
                			sq5[1] =-1;
                			sq5[2] =-1;
                			sq5[3] = 1;
                			sq5[4] = 1;
                			sq5[5] = 1;
                			break;
                		case 1:
                			//trigonal deformations
                			sq5[3] = 2;
                			sq5[4] =-1;
                			sq5[5] =-1;
                			break;
                		case 2:
                			//trigonal deformations
                			sq5[4] = 1;
                			sq5[5] =-1;
                			break;
                		case 3:
                			//tetrahedral L-C-C deformations
                			sq5[0] = 2;
                			sq5[1] =-1;
                			sq5[2] =-1;
                			break;
                		case 4:
                			//tetrahedral L-C-C deformations
                			sq5[1] = 1;
                			sq5[2] =-1;
                			break;
                		default:
                			System.err.println("Internal error in NICS.");
                			break;


                		}

                		qch3[k] = new GeneralCombinedInternal(getCartesianCoordinates(), q, sq5);
                		qch3[k].normalizeCoefficients();

                	}

                	return qch3;

                default:
                    // Five or more ligands passed together throw.
                    throw new RuntimeException("Not yet implemented.");
            }
        } //if(nLigands == nAllLigands)
        
        else if(nLigands + 1 == nAllLigands) {
        	//locate the non-terminal ligand and move it to the front
    		for (int i=0; i<allLigands.length; i++) {
    			int ind = pMol.indexOf(allLigands[i]);
    			if(!terminals.get(ind)) {
    				if (i==0) {
    					return getBendingCombinations(center, allLigands);
    				} else {
        				MolAtom at = allLigands[0];
        				allLigands[0] = allLigands[i];
        				allLigands[i] = at;
            			return getBendingCombinations(center, allLigands);
    				}
    			}
    		}
        	// Reached only if every ligand is terminal.
        	return null;
    	} else if (nLigands + 2 == nAllLigands){
    		switch(nLigands) {
    		//Methylene double single: CH2
    		case 1:
    			// Matches the one passed ligand by atom map, swaps it into position 0 and recurses
    			// with all three ligands.
    			for(int i=0; i<allLigands.length; i++) {
	    			//locate the double and move it to the front
	    			if(allLigands[i].getAtomMap() == ligands[0].getAtomMap()) {
	    				if(i==0) {
	    					return getBendingCombinations(center, allLigands);
	    				} else {
	    					MolAtom at = allLigands[0];
	    					allLigands[0] = allLigands[i];
	    					allLigands[i] = at;
	    					return getBendingCombinations(center, allLigands);
	    				}
	    			}
    			}
    			return null;
    			
    			
    		case 2: //Methylene with one double and two single bonds
    		 	GeneralCombinedInternal qch2[] = new GeneralCombinedInternal[4];
    			InternalCoordinate ch2[] = new InternalCoordinate[5];
    			// lig has room for two; the loop expects exactly two of the four ligands to be
    			// non-terminal.
    			MolAtom[] lig = new MolAtom[2]; //the two single ligands
    			{
    				int j = 0;
        			for(int i=0; i<allLigands.length; i++) {
        				//locate the two singles
        				if(!terminals.get(pMol.indexOf(allLigands[i]))) {
        					lig[j] = allLigands[i];
        					j++;
        				}
        			}
    			}

    			// ch2[0] is the angle between the two passed ligands, and ch2[1..4] pair each
    			// non-terminal ligand with each passed ligand; the angle between the two
    			// non-terminal ligands is not included.
    			int indeces[] = {ligands[0].getAtomMap(),  center.getAtomMap(), ligands[1].getAtomMap() };
    			ch2[0] = new InternalBondAngle(getCartesianCoordinates(), indeces);
    			indeces = new int[]{lig[0].getAtomMap(), center.getAtomMap(), ligands[0].getAtomMap()};
    			ch2[1] = new InternalBondAngle(getCartesianCoordinates(), indeces);
    			indeces = new int[]{lig[0].getAtomMap(), center.getAtomMap(), ligands[1].getAtomMap()};
    			ch2[2] = new InternalBondAngle(getCartesianCoordinates(), indeces);
    			indeces = new int[]{lig[1].getAtomMap(), center.getAtomMap(), ligands[0].getAtomMap()};
    			ch2[3] = new InternalBondAngle(getCartesianCoordinates(), indeces);
    			indeces = new int[]{lig[1].getAtomMap(), center.getAtomMap(), ligands[1].getAtomMap()};
    			ch2[4] = new InternalBondAngle(getCartesianCoordinates(), indeces);
    			double[] sch2 = null;
    			// Mode 0 weights the passed-ligand angle 4 against −1 on each of the four mixed
    			// angles, so its coefficients sum to zero; a mode is built only when
    			// JLinAlg.VLength of its coefficients is non-zero, otherwise its slot stays null.
    			for(int k=0; k<4; k++){
    				//CH2 Modes
		    		sch2 = new double[ch2.length];
		    		switch(k) {
		    		case 0:
		    			//symmetric bending
		    			sch2[0] =4;
		    			sch2[1] =-1;
		    			sch2[2] =-1;
		    			sch2[3] =-1;
		    			sch2[4] =-1;
		    			break;
		    		case 1:
		    			//umbrella
		    			sch2[1] = 1;
		    			sch2[2] = 1;
		    			sch2[3] =-1;
		    			sch2[4] =-1;
		    			break;
		    		case 2:
		    			//in-plane lateral
		    			sch2[1] = 1;
		    			sch2[2] =-1;
		    			sch2[3] =-1;
		    			sch2[4] = 1;
		    			break;
		    		case 3:
		    			//in-plane directional
		    			sch2[1] = 1;
		    			sch2[2] =-1;
		    			sch2[3] = 1;
		    			sch2[4] =-1;
		    			break;
	    			default:
	    				System.err.println("Internal error in getCool/CH2.");
	    				break;

		    		}
					if(JLinAlg.VLength(sch2)!=0){
						qch2[k] = new GeneralCombinedInternal(getCartesianCoordinates(), ch2, sch2);
						qch2[k].normalizeCoefficients();

					}
    			}

    		    return qch2;
    		}


    	} //end double environment

        return null;
    }

    /**
     * Returns the ring dihedral and bond angle combinations
     * built with cosine and sine coefficients over the ring positions
     *
     * @param ringAtoms
     * @param doAromatic whether dihedral combinations are included
     * @return ring coordinates
     */
    private InternalCoordinate[] getRingCoordinates(int[] ringAtoms, boolean doAromatic){
        Vector<InternalCoordinate> rq = new Vector<InternalCoordinate>();

        IntVector  iv = new IntVector(); //help vector

        int lDih = 4;

        int l = ringAtoms.length;
        InternalCoordinate[] rdql = new InternalCoordinate[l];
        InternalCoordinate[] rdqal = new InternalCoordinate[l];
        InternalDihedralAngle rdq = null;
        InternalBondAngle rdqa = null;
        // Entry j2 of rdql is the dihedral over ring positions j2..j2+3 and of rdqal the angle
        // over j2..j2+2, wrapping modulo the ring size, so each ring atom starts one of each.
        for(int j2=0; j2<ringAtoms.length; j2++) {

        	iv.clear();

            iv.add(ringAtoms[j2]);
            iv.add(ringAtoms[(j2+1)%l]);
            iv.add(ringAtoms[(j2+2)%l]);
            iv.add(ringAtoms[(j2+3)%l]);
        	int[] idx = iv.toArray();
            int[] idxa = {idx[0], idx[1], idx[2]};
            rdq = new InternalDihedralAngle(getCartesianCoordinates(), idx);
            rdqa = new InternalBondAngle(getCartesianCoordinates(), idxa);
            rdql[j2] = rdq;
            rdqal[j2] = rdqa;

        }

        // m = l/2 bounds how many coefficient rows are made; frequencies start at 2, with a cosine
        // then a sine of the same frequency. For l = 6, m = 3: cosine at frequency 2 gives (1,
        // −0.5, −0.5, 1, −0.5, −0.5), then the sine at frequency 2, then cosine at frequency 3
        // gives (1, −1, 1, −1, 1, −1) and the loop breaks.
        int m = l/2;
        int count = 0;

        double[][] cosines = new double[m][l];
        double[][] sines = new double[m][l];
        // For a three-membered ring m = 1, so the body never runs and an empty array is returned.
        for(int s=1; s<m; s++) {
            for(int k=0; k<l; k++) {
                cosines[count][k] = Math.cos(k*(s+1)*2*Math.PI/l);
            }
            if(doAromatic) {
            	GeneralCombinedInternal r = new GeneralCombinedInternal(getCartesianCoordinates(), rdql, cosines[count]);
            	r.finalize();
            	// A combination is kept only when normalizeCoefficients returns true; the same row
            	// is applied to the angles and, when doAromatic is set, to the dihedrals.
            	if(r.normalizeCoefficients()) rq.add(r);
            }
           	GeneralCombinedInternal r = new GeneralCombinedInternal(getCartesianCoordinates(), rdqal, cosines[count]);
           	r.finalize();
           	if(r.normalizeCoefficients()) rq.add(r);
           	// Stops as soon as m rows exist, so cosines and sines never index past row m − 1; with
           	// l = 5, m = 2 and only the frequency-2 cosine and sine are made.
           	if(++count == m) break;

            for(int k=0; k<l; k++) {
              sines[count][k] = Math.sin(k*(s+1)*2*Math.PI/l);
            }
            if(doAromatic) {
            	r = new GeneralCombinedInternal(getCartesianCoordinates(), rdql, sines[count]);
            	r.finalize();
            	if(r.normalizeCoefficients()) rq.add(r);
            }
        	r = new GeneralCombinedInternal(getCartesianCoordinates(), rdqal, sines[count]);
        	r.finalize();
            if(r.normalizeCoefficients()) rq.add(r);
            
         if(++count == m) break;
        }//for(int s)

        InternalCoordinate[] rqa = new InternalCoordinate[rq.size()];
        rqa = rq.toArray(rqa);
        return rqa;


    }//getRingCoordinates


    /**
     * Removes atom
     *
     * Hides Molecule remove atom method
     *
     * @param at
     */
    private void removeAtom(MolAtom at) {
    	// Removes from pMol only and leaves cTab and grInv as they are; their getters rebuild them
    	// once the atom count no longer matches.
    	pMol.removeAtom(at);
    }

    /**
     * bulk remove atoms
     *
     * @param atoms (BitSet indeces of atoms in mol)
     */
    private void removeAtoms(BitSet atoms, Molecule mol) {
		// All atoms are looked up before any is removed, because each removal shifts the indices
		// of later atoms.
		MolAtom[] ats = new MolAtom[atoms.cardinality()];
		int j=0;
		for (int i = atoms.nextSetBit(0); i >= 0 && i < atoms.length(); i = atoms.nextSetBit(i + 1)) {
			ats[j] = mol.getAtom(i);
			j++;
		}
		removeAtoms(ats, mol);
	}

    /**
     * bulk remove atoms
     *
     * @param ats
     */
    private void removeAtoms(MolAtom[] ats, Molecule mol) {

    	for(int i=0; i<ats.length; i++){
    		mol.removeAtom(ats[i]);
		}

		// Caches are dropped so the next getcTab call rebuilds the table from the reduced molecule
		// before calcTerminals reads it.
		grInv = null;
		cTab = null;

		terminals.clear();

    	this.calcTerminals();
	}

    /**
     * Rebuilds both bitsets from the cached connection table: an atom with exactly one neighbour
     * is terminal and that neighbour becomes a terminal centre, while an isolated atom is neither.
     */
    private void calcTerminals() {
    	this.getcTab();
    	this.terminals = new BitSet();
		this.terminalCenters = new BitSet();
    	for (int i = 0; i < cTab.length; i++) {
        	if (cTab[i].length == 1) {
        		this.terminals.set(i);
        		this.terminalCenters.set(cTab[i][0]);
        	}
        }
    }

    /**
     * Returns the torsion (dihedral with equi probable ligand bend combinations)
     *
     * @param at1
     * @param at2
     * @return the torsion
     */
    private InternalCoordinate getTorsionForBond(MolAtom at1, MolAtom at2) {

    	//organize left and right atoms
    	MolAtom[] left = at1.getLigands();
    	MolAtom[] right = at2.getLigands();
    	// Assumes at1 and at2 are bonded: each side drops its partner, leaving one slot fewer than
    	// its ligand count.
    	int[] iLeft = new int[left.length - 1];
    	int count = 0;
    	for (int i = 0; i < left.length; i++) {
    		if (left[i] == at2) {
    			continue;
    		} else {
    			iLeft[count] = left[i].getAtomMap();
    			count++;
    		}
    	}
    	int[] iRight = new int[right.length - 1];
    	count = 0;
    	for (int j = 0; j < right.length; j++) {
    		if (right[j] == at1) {
    			continue;
    		} else {
    			iRight[count] = right[j].getAtomMap();
    			count++;
    		}
    	}
    	InternalCoordinate q;
    	q = new GeneralCombinedInternal(getCartesianCoordinates());
    	int ic1 = at1.getAtomMap();
    	int lind;
    	int rind;
    	int ic2 = at2.getAtomMap();
    	// One dihedral per pair of outer ligands, stored by left then right ligand, all weighted
    	// 1/count; e.g. two atoms with three other ligands each give nine dihedrals weighted 1/9,
    	// and if either atom has no other ligand the combination is empty.
    	InternalCoordinate t[] = new InternalCoordinate[iLeft.length * iRight.length];
    	for (int i = 0; i < iLeft.length; i++) {
    		lind = iLeft[i];
    		for (int j = 0; j < iRight.length; j++) {
    			rind = iRight[j];
    			int[] indeces = {lind, ic1, ic2, rind};
    			t[i * iRight.length + j] = new InternalDihedralAngle(getCartesianCoordinates(), indeces);
    		}
    	}

    	((GeneralCombinedInternal)q).setComponentInternals(t);
    	double l = t.length;
    	double[] c = new double[t.length];
    	for (int i = 0; i < c.length; i++) {
    		c[i] = 1.0 / l;
    	}
    	((GeneralCombinedInternal)q).setComponentCoefficients(c);

    	return q;
    }

    public static void main(String[] args) {
    	SmilesImporter smilesImporter = new SmilesImporter();

    	try {
            Molecule sMol = smilesImporter.importFromString("CCCCC");
            Hydrogenize.addHAtoms(sMol);
            // Coordinates must exist before generate, whose constructor reads them into the
            // Cartesian array.
            sMol.clean(3, "");
    		NICS nics = NICS.generate(sMol);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}


    }

    /**
     * Removes the legacy of mol modifications:
     * e.g. purge removed atoms
     * @return the graph invariants
     */
    private int[] getGrInv() {
    	// Rebuilt when null or sized for a different atom count, so removals invalidate it without
    	// an explicit reset.
    	if(this.grInv == null || this.grInv.length != this.pMol.getAtomCount()) {
        		this.grInv = new int[this.pMol.getAtomCount()];
        		this.pMol.getGrinv(grInv);
    	}
    	return grInv;
    }

    /**
     * accessor
     * @param grInv
     */
    private void setGrInv(int[] grInv) {
    	this.grInv = grInv;
    }

    /**
     * Purged connection table
     * Removes the legacy of mol modifications:
     * e.g. purge removed atoms
     * @return the purged connection table
     */
    private int[][] getcTab() {
    	// Uses the same count-based refresh; processTerminals also nulls it when it swaps pMol
    	// back to the saved copy.
    	if(this.cTab == null || this.cTab.length != this.pMol.getAtomCount()) {
            this.cTab = this.pMol.getCtab();
    	}
    	return this.cTab;
    }

    /**
     * accessor
     * @param cTab
     */
    private void setcTab(int[][] cTab) {
    	this.cTab = cTab;
    }
    
}//class
