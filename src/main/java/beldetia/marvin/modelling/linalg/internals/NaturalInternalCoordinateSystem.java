package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.SparseCholeskyDecomposition;
import beldetia.marvin.modelling.linalg.internals.Internals.GeneralCombinedInternal;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondLength;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalDihedralAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalOutOfPlaneAngle;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A class which provides means to generate/find/return the coordinates of the Natural Internal System.
 */
public class NaturalInternalCoordinateSystem extends InternalCoordinateSystem {
	
	int[][] ring2bond =null;

	int[][] bond2ring =null;
	int[][] atom2ring=null;
	 /**
     * Contains the connection table in a packed direct form
     */
    Vector<int[]> cBonds=null;
    /**
     * The connection table of the molecule is put in a single vector.
     * cTabIdx is a pointer from atom index to the vector line.
     */
    int[] cTabIdx=new int[getM().getAtomCount()+1];
    
    int[] linCTab=null;
    
    int[] linBTab=null;
    /**
     * Atom indices of each chain
     */
    int[][] chain2atom;
    /**
     * Inverse alg. of chain2atom: atom -> chain indeces
     * -> chains the atom appears in branching points in more chains
     */
    int[][] atom2chain;
    Vector<int[]> chainVec0=null;
    NICSMolecule myMol=null;
	    
    boolean redundancyAllowed=false;
    
	 /**
     * Constructor which sets up the connection and ring data of the molecule.
     * @param M molecule
	 * @throws InvalidAlgorithmParameterException
     */
    public  NaturalInternalCoordinateSystem(Molecule M) throws InvalidAlgorithmParameterException{
    	super(M);
    	setup();
    	myMol = new NICSMolecule(M);
    }
    
    public NaturalInternalCoordinateSystem(Molecule M, int nQs) {
		super(M, nQs);
	}
    
    private void setup() throws InvalidAlgorithmParameterException { 
    	
    	if(getM()==null || getM().isEmpty()) throw new InvalidAlgorithmParameterException("No molecule is given in NaturalInternalCoordinateSystem.setup()");

        int[][] cTab=getM().getCtab();
        for (int i = 0; i < cTab.length; i++) {
            cTabIdx[i+1]=cTabIdx[i]+cTab[i].length;
        }
        linCTab =new int[cTabIdx[getM().getAtomCount()]];

        for (int i = 0; i < cTab.length; i++) {
            for (int j = 0; j <cTab[i].length; j++) {
                linCTab[cTabIdx[i]+j]=cTab[i][j];
           }
        }

        linBTab = new int[linCTab.length];

        MolBond[] bonds=getM().getBondArray();
        cBonds  = new Vector<int[]>();

        for (int i = 0; i <bonds.length; i++) {
        	int a1 = getM().indexOf(bonds[i].getAtom1());
            int a2 = getM().indexOf(bonds[i].getAtom2());
            
				int [] b ={a1,a2};
				cBonds.addElement(b);
				int lIdx = getLinIdx(a1,a2,cTabIdx,linCTab);
				linBTab[lIdx]=i;
				lIdx = getLinIdx(a2,a1,cTabIdx,linCTab);
				linBTab[lIdx]=i;
        }
        Vector<int[]> rings = new Vector<int[]>();
        int[][] csssr=getM().getCSSR();
        Molecule myMol=getM();
        Vector<MolBond> bv = new Vector<MolBond>();
        for (int i = 0; i < bonds.length; i++) {
			bv.addElement(bonds[i]);
		}
		ring2bond =new int[csssr.length][];
		for (int i = 0; i < csssr.length; i++) {
			ring2bond[i] = new int[csssr[i].length];
			for (int j = 0; j < csssr[i].length; j++) {
				MolAtom a1 = myMol.getAtom(csssr[i][j]);
				// use some orientation!
				int j2=j-1;		// rings run in both orientation!!!
				if(j2<0) j2+=csssr[i].length;
				MolAtom a2 = myMol.getAtom(csssr[i][j2]);
				MolBond rb = a1.getBondTo(a2);
				int ib = bv.indexOf(rb);
				ring2bond[i][j] = ib;
			}
		}
		
		bond2ring = new int[bonds.length][];

		int[] nRings = new int[bonds.length];
		for (int i = 0; i < ring2bond.length; i++) {
			for (int j = 0; j < ring2bond[i].length; j++) {
				nRings[ring2bond[i][j]]++;
			}
		}
		for (int i = 0; i < bond2ring.length; i++) {
			bond2ring[i] = new int[nRings[i]];
			nRings[i]=0;
		}
		
		for (int i = 0; i < ring2bond.length; i++) {
			for (int j = 0; j < ring2bond[i].length; j++) {
				int idx = ring2bond[i][j];
				bond2ring[idx][nRings[idx]]=i;
				nRings[ring2bond[i][j]]++;
			}
		}
			
		
		//Atom to Rings. 
		nRings = new int[getM().getAtomCount()];
		for (int i = 0; i < csssr.length; i++) {
			for (int j = 0; j < csssr[i].length; j++) {
				nRings[csssr[i][j]]++;
			}
		}
		atom2ring = new int[myMol.getAtomCount()][];
		for (int i = 0; i < atom2ring.length; i++) {
			atom2ring[i]=new int[nRings[i]];
			nRings[i]=0;
		}
		for (int i = 0; i < csssr.length; i++) {
			for (int j = 0; j < csssr[i].length; j++) {
				int iAt = csssr[i][j];
				atom2ring[iAt][nRings[iAt]] = i;
				nRings[iAt]++;
			}
		}
	    
        BitSet chainAtoms = new BitSet();
    	ChainIterator ci = new ChainIterator(0);
    	chainVec0 = new Vector<int[]>();
		    	
    	for (int i = 0; i < getM().getAtomCount(); i++) {
    		if(ci.numberOfConnectedNonHydrogens(i)==2) {
    			if(!chainAtoms.get(i)) {
    			IntVector cl = new ChainIterator(i).chainList;
    			int[] chain = cl.toArray();
				for (int j2 = 0; j2 < chain.length; j2++) {
	    				chainAtoms.set(chain[j2]);
					}
    			chainVec0.addElement(chain);
    			}
	    		
	    	}
	    }
	    int chainCount=chainVec0.size(); 
   	    chain2atom = new int[chainVec0.size()][];
    	chain2atom = (int[][]) chainVec0.toArray(chain2atom);
    	for (int i = 0; i < chainCount; i++) {
    	
   	    }
    }
    
	/**
	 * Returns the index of atom j connected to atom i if there is any.
	 * In practiice it looks for the index of j in the vector i belongs to.
	 * Index j occurs only once in this list.
	 * 
	 * @param i atom to search connection to
	 * @param j atom to look for in the list
	 * @param pointers to the compressed (linear) connection table
	 * @param linIdx compressed (linear) connection table
	 * @return the linear index, or -1 if there is no connection
	 */
	public static int getLinIdx(int i, int j, int[] pointers, int[] linIdx) {
		int len = pointers[i+1]-pointers[i];
		for (int k = 0; k < len; k++) {
			int idx = pointers[i]+k;
			if(linIdx[idx]==j) return idx;
		}
		return -1;
	}
	/**
	 * Generates the NICS from scratch.
	 * 
	 * @param mol to create NICS for
	 * @return the generated coordinate system
	 * @throws InvalidAlgorithmParameterException
	 */
	public static NaturalInternalCoordinateSystem generate(Molecule mol) throws InvalidAlgorithmParameterException {
		NaturalInternalCoordinateSystem nics = new NaturalInternalCoordinateSystem(mol);
		nics.setup();
		BitSet sr = new BitSet();
		BitSet fb = new BitSet();
		BitSet fr = new BitSet();
		for (int i = 0; i < nics.bond2ring.length; i++) {
			if(nics.bond2ring[i].length==1) {
				int r = nics.bond2ring[i][0];
				sr.set(r);
			}
			if(nics.bond2ring[i].length>1) {
				fb.set(i);
				for (int j = 0; j < nics.bond2ring[i].length; j++) {
					fr.set(nics.bond2ring[i][j]);
				}
			}
		}
		for (int i = sr.nextSetBit(0); i < sr.length() && i >=0;i = sr.nextSetBit(i+1)) {
			// reject rings on shared bonds
			for (int j = 0; j < nics.ring2bond[i].length; j++) {
				if(nics.bond2ring[nics.ring2bond[i][j]].length>1) {
					sr.set(i,false);
				}
				
			}
		}
		int nSr = sr.cardinality();
		if(nSr != nics.ring2bond.length && nics.ring2bond.length>=1) {
			boolean crs=false;
			for (int i = 0; i < nics.atom2ring.length; i++) {
				if(nics.atom2ring[i].length>2) {
					crs=true;
					break;
				}
			}
			if(!crs) {
				InternalCoordinate[] ncs = getCoolInternals(nics.getM(), 2.6179938779914944);
				nics.setInternalCoordinates(ncs);
				nics.setValidDefinition(true);
				return nics;
			}
			NICSMolecule myMol = nics.myMol;
			int[][] eCTab = myMol.getEffectiveCTab();
			for (int i = 0; i < myMol.atNum.length; i++) {
				if(myMol.isHydrogen(i) && myMol.existingAtoms.get(i)) {
					// add the bond length
					int center =	eCTab[i][0];
					int[] indcs = {i,center};
					nics.addInternalCoordinate(new InternalBondLength(nics.getCartesianCoordinates(), indcs));
					// add angles around i
					int nSubst = eCTab[center].length;
					int nNH=myMol.numerOfNonHydrogeneNeighbours(center);
					int nH=nSubst-nNH;
					switch(nH) {
					case 0: break;// nothing to do
					case 1:
						switch(nNH) { // bystander Hs do not influence the result
		                case 0:			// nothing to do ...
		            		break;
		            	case 1: {	// the H angle at a being a substituent to a sp, sp2 carbon or divalent O, N 
		            		int[] indeces ={eCTab[center][0],center,eCTab[center][1]};
		            		nics.addInternalCoordinate( new InternalBondAngle(nics.getCartesianCoordinates(),indeces));
		            		break;
		            	}
		            	case 2:	{ // H_a X_b X_c becomes an out of plane angle, and a difference of 2 X_b - X_c, X_b, X_c bond angles
		            		InternalCoordinate[] angles = new InternalCoordinate[2];
		            		int iHA1 = eCTab[center][0];
		            		int iHA2 = eCTab[center][1];
		            		if(myMol.isHydrogen(iHA1)) iHA1=eCTab[center][2];
		            		if(myMol.isHydrogen(iHA2)) iHA2=eCTab[center][2];
		            		int[] ind1 = {i,center,iHA1};
		            		angles[0]=new InternalBondAngle(nics.getCartesianCoordinates(),ind1);
		            		int[] ind2 = {i,center,iHA2};
		            		angles[1]=new InternalBondAngle(nics.getCartesianCoordinates(),ind2);
		            		double[] coeffs ={-1,1};
		            		GeneralCombinedInternal q=new GeneralCombinedInternal( nics.getCartesianCoordinates());
		            		q.setComponentInternals(angles);
		            		q.setComponentCoefficients(coeffs);
		            		q.normalizeCoefficients();
		            		nics.addInternalCoordinate(q);
		            		// out of plane angle
		            		int[] indices = {iHA1,center, iHA2,i};
		            		nics.addInternalCoordinate( new InternalOutOfPlaneAngle(nics.getCartesianCoordinates(),indices));
		            		break;
		            	}
		            	case 3: { // H_a X_b X_c X_d becomes a two 100% angles of type ( X_b - X_c - X_d), ( X_c - X_b - X_d)
		            			int[] iHA = new int[nNH];
		            			for (int j = 0; j < iHA.length; j++) {
									iHA[j] = eCTab[center][j];
								}
		            			int last = nNH;
			            		 for (int j = 0; j < iHA.length; j++) {
			            			 if (myMol.isHydrogen(iHA[j]))  iHA[j]=eCTab[center][last] ;
			            		 }
			            		InternalCoordinate[] angles = new InternalCoordinate[nNH];
			            		int[][] ind = new int[nNH][3];
			            		for (int j = 0; j < iHA.length; j++) {
									ind[j][0]=i;
									ind[j][1]=center;
									ind[j][2]=iHA[j];
			            		}
			            		for (int j = 0; j < angles.length; j++) {
									angles[j]=new InternalBondAngle(nics.getCartesianCoordinates(),ind[j]);
								}
			            		double[] coeff={1,1,-2};
			            		GeneralCombinedInternal q=new GeneralCombinedInternal( nics.getCartesianCoordinates());
			            		q.setComponentInternals(angles);
			            		q.setComponentCoefficients(coeff);
			            		q.normalizeCoefficients();
			            		nics.addInternalCoordinate(q);
			            		double[] coefficients={1,-1,0};
			            		q=new GeneralCombinedInternal( nics.getCartesianCoordinates());
			            		q.setComponentInternals(angles);
			            		q.setComponentCoefficients(coefficients);
			            		q.normalizeCoefficients();
			            		nics.addInternalCoordinate(q);
			            		
			            		break;
		            	}
		            	default:{ // H_a X_b ... becomes a two 100% angles of type the two most orthogonal angles of the "twisted" angle ( X_b - X_c - X_d)
	            			int[] iHA = new int[nNH];
	            			for (int j = 0; j < iHA.length; j++) {
								iHA[j] = eCTab[center][j];
							}
	            			int last = nNH;
		            		 for (int j = 0; j < iHA.length; j++) {
		            			 if (myMol.isHydrogen(iHA[j]))  iHA[j]=eCTab[center][last] ;
		            		 }
		            		InternalCoordinate[] angles = new InternalCoordinate[nNH];
		            		int[][] ind = new int[nNH][3];
		            		for (int j = 0; j < iHA.length; j++) {
								ind[j][0]=i;
								ind[j][1]=center;
								ind[j][2]=iHA[j];
		            		}
		            		for (int j = 0; j < angles.length; j++) {
								angles[j]=new InternalBondAngle(nics.getCartesianCoordinates(),ind[j]);
								if(angles[j].getValue()>=nics.getLinearBondAngleLimit()) angles[j]=null;
							}
		            		int[] pair = new int[2]; 
		            		double lowestOverlap=Double.MAX_VALUE;
		            		
		            		for (int j = 0; j < angles.length; j++) {
								if(angles[j]==null) continue;
								InternalCoordinate.BMatrixLine bM1 = angles[j].getBMatrixLine();
								for (int j2 = 0; j2 < j; j2++) {
									if(angles[j2]==null) continue;
									InternalCoordinate.BMatrixLine bM2 = angles[j2].getBMatrixLine();
									double o = bM1.dot(bM2);
									if(o<lowestOverlap) {
										lowestOverlap=o;
										pair[0]=j;pair[1]=j2;
									}
									
								}
							}
		            		if(angles[pair[0]]!=null) nics.addInternalCoordinate(angles[pair[0]]);
		            		if(angles[pair[1]]!=null) nics.addInternalCoordinate(angles[pair[1]]);
		            		break;
		            	}
		            	
					}
		            	myMol.removeAtom(i);
					break;
                    case 2:
                        for (int j = 0; j < eCTab[center].length; j++) {
							if(myMol.isHydrogen(eCTab[center][j]) ) {
								int i2 = eCTab[center][j];
								if(i2!=i) {// exclude the last H. It should be calculated afterwards.
								int[] indx = {i2,center};
					    		nics.addInternalCoordinate(new InternalBondLength(nics.getCartesianCoordinates(), indx));
								}
							}
						}
						
						switch(nNH) { // bystander Hs do not influence the result
		            	case 1: { //CH_2 = X planar
		            		int[] iH = new int[nH];
		            		int[] iHA = new int[nNH];
		            		int j2=0;
		            		for (int j = 0; j< iHA.length; j++) {
		            			while(myMol.isHydrogen(eCTab[center][j2])) {
		            				j2++;
		            				if(j2>=eCTab[center].length) break;
		            			}
		            			if(j2>=eCTab[center].length) break;
		            			iHA[j]=eCTab[center][j2];
		            			j2++;
							}
		            		 j2=0;
		            		 for (int j = 0; j < iH.length; j++) {
		            			 while(!myMol.isHydrogen(eCTab[center][j2])) {
		            				 j2++;
		            				 if(j2>=eCTab[center].length) break;
		            			 }
		            			 if(j2>=eCTab[center].length) break;
		            			 iH[j]=eCTab[center][j2];
								 j2++;
							}
		            		InternalCoordinate[] angles = new InternalCoordinate[3];
		            		int[][] ind = new int[3][3];
		            		ind[0][0]=iH[0];
		            		ind[0][1]=center;
		            		ind[0][2]=iH[1];
		            		for (int j = 1; j <= iH.length; j++) {
		            			ind[j][0]=iH[j-1];
		            			ind[j][1]=center;
		            			ind[j][2]=iHA[0];
							}
		            		for (int j = 0; j < angles.length; j++) {
		            			angles[j] = new InternalBondAngle(nics.getCartesianCoordinates(),ind[j]);
		            			if(angles[j].getValue()>=nics.getLinearBondAngleLimit())angles[j]=null;
							}
		            		double[][] coeffs = new double[3][3]; // all but the 1st are 0
		            		coeffs[0][0]=2;
		            		coeffs[0][1]=-1;
		            		coeffs[0][2]=-1;
		            		GeneralCombinedInternal q=new GeneralCombinedInternal( nics.getCartesianCoordinates());
		            		q.setComponentInternals(angles);
		            		q.setComponentCoefficients(coeffs[0]);
		            		q.normalizeCoefficients();
		            		nics.addInternalCoordinate(q);
		            		
		            		coeffs[1][0]=0;
		            		coeffs[1][1]=1;
		            		coeffs[1][2]=-1;
		            		q=new GeneralCombinedInternal( nics.getCartesianCoordinates());
		            		q.setComponentInternals(angles);
		            		q.setComponentCoefficients(coeffs[1]);
		            		q.normalizeCoefficients();
		            		nics.addInternalCoordinate(q);
		            		
		            		// no need to add twisting the other double bond, it comes from the dihedrals later.
		            		
		            		break;
		            	}
		            	case 2: { //CH_2 = increase sp3 character but preserve sp2: C -> Sn4; add HCH angles
		            		int[] iH = new int[nH];
		            		int[] iHA = new int[nNH];
		            		int j2=0;
		            		for (int j = 0; j< iHA.length; j++) {
		            			while(myMol.isHydrogen(eCTab[center][j2])) {
		            				j2++;
		            				if(j2>=eCTab[center].length) break;
		            			}
		            			if(j2>=eCTab[center].length) break;
		            			iHA[j]=eCTab[center][j2];
		            			j2++;
							}
		            		if(j2>eCTab[center].length) throw new RuntimeException("Angle composition failed in NaturalInternalCoordinateSystem");
		            		j2=0;
		            		for (int j = 0; j < iH.length; j++) {
		            			for(; ! myMol.isHydrogen(eCTab[center][j2]) ;j2++) {
		            				if(j2>=eCTab[center].length) break;
		            				}
		            			if(j2>=eCTab[center].length) break;
		            			iH[j]=eCTab[center][j2];
		            			j2++;
							}
		            		if(j2>eCTab[center].length) throw new RuntimeException("Angle composition failed in NaturalInternalCoordinateSystem");
		            		
		            		InternalCoordinate[] angles = new InternalCoordinate[nH*nNH+nH*(nH-1)/2];
		            		int[][] ind = new int[nH*nNH+1][3];
		            		int j3=0;
		            		for (int j = 0; j < iH.length; j++) {
								for (int j4 = 0; j4 < j; j4++) {
		            			ind[j3][0]=iH[j];
		            			ind[j3][1]=center;
		            			ind[j3][2]=iH[j4];
		            			j3++;
								}
								
							}
		            		for (j2 = 0; j2 < iH.length; j2++) {
		            			for (int j = 0; j < iHA.length; j++) {
			            			ind[j3][0]=iH[j2];
			            			ind[j3][1]=center;
			            			ind[j3][2]=iHA[j];
			            			j3++;
								}
							}
		            		for (int j = 0; j < angles.length; j++) {
		            			angles[j] = new InternalBondAngle(nics.getCartesianCoordinates(),ind[j]);
		            			if(angles[j].getValue()>=nics.getLinearBondAngleLimit())angles[j]=null;
							}
		            		for (int j = 0; j < 4; j++) {  //the first element is a concerted stretch of the HCH angles
		            			//TODO compensate for 0-s then combined angle tells HH stretching from the HCH and HCA2 angles; otherwise it might be difficult to differentiate the angles.
		            			double[] coeff =  new double[5];// all but the 1st are 0
								switch (j) {
								case 0: {
									coeff[0]=4;
									break;
								}
								case 1: {
									coeff[1]=1;coeff[2]=1;coeff[3]=-1;coeff[4]=-1;
									break;
								}
								case 2: {
									coeff[1]=1;coeff[2]=-1;coeff[3]=-1;coeff[4]=1;
									break;
								}
								case 3: {
									coeff[1]=1;coeff[2]=-1;coeff[3]=1;coeff[4]=-1;
									break;
								}
								default:
									throw new RuntimeException("Internal error in NatInt/CH2.");
								}
			            		GeneralCombinedInternal q=new GeneralCombinedInternal( nics.getCartesianCoordinates());
			            		q.setComponentInternals(angles);
			            		q.setComponentCoefficients(coeff);
			            		q.normalizeCoefficients();
			            		nics.addInternalCoordinate(q);
							}
		            		break;
		            	}
		            	default: break;
						}
                    
                    int[] eCLine =eCTab[center];
                    for (int j = 0; j < eCLine.length; j++) {
                    	if(myMol.isHydrogen(eCLine[j]))myMol.removeAtom(eCLine[j]);
                    }
                    break;
					default: break;// no need for additional internal coordinates with Hs liking to gas or condenced.
					}
					
				}
			}
			myMol.update();
			 eCTab = (int[][]) myMol.getEffectiveCTab().clone();
			for (int i = 0; i < eCTab.length; i++) {
				if(myMol.existingAtoms.get(i)){
					for (int j = 0; j < eCTab[i].length; j++) {
						int i2= eCTab[i][j];
						if(i2>i) {// avoid duplications
							int[] ind={i,i2};
							nics.addInternalCoordinate(new InternalBondLength(nics.getCartesianCoordinates(),ind));
						}
					}
					
				}
			}
			// grow the angles and dihedrals. The procedure (in the large) grows the chains towards rings and centers from the outside. 
			int nChainCoordinates=1;
			while (nChainCoordinates>0) { // we keep going until the chains are consumed.
				InternalCoordinate[] icq = nics.getAllChainCoordinates(myMol);
				nChainCoordinates=icq.length;
				for (int i = 0; i < icq.length; i++) {
					nics.addInternalCoordinate(icq[i]);
				}
				// the refresh of the vector will provide the new and/or linear chain components of the cycle coordinate.
				boolean foundRing=true;
				int nRingCoordinates=0;
				while(foundRing) {
					nRingCoordinates=0;
					 foundRing=false;
					int[][] chains = new int[myMol.chainVec.size()][];
					for (int i = 0; i < chains.length; i++) {
						chains[i] = ((IntVector)myMol.chainVec.elementAt(i)).toArray();
					}
					for (int i = 0; i < chains.length; i++) {
						int[] chain = chains[i];
						boolean itIsRing=true;
						for (int i1 = 0; i1 < chain.length; i1++) {
							int iAt = chain[i1];
							if(myMol.ringAtoms.get(iAt) && itIsRing){
								itIsRing=true;
								}
							else {
								itIsRing=false;
								break;
							}
						}
						if(itIsRing) {
							foundRing=true;
							// add the definitions, remove the vector and the atoms, etc..
							InternalCoordinate[] rq =nics.getRingCoordinates(chain,true);
							for (int i1 = 0; i1 < rq.length; i1++) {
								nics.addInternalCoordinate(rq[i1]);
								nRingCoordinates++;
							}
							
							// remove the atoms
							for (int i1 = 0; i1 < chain.length; i1++) {
								if(eCTab[chain[i1]]!=null && eCTab[chain[i1]].length==2) myMol.removeAtom(chain[i1]);
							}
							myMol.chainVec.set(i,null);
						}
						
					}
					// remove the rings from here, so the int array refresh remains unaffacted
					for (int i = 0; i < myMol.chainVec.size(); i++) {
						while (myMol.chainVec.elementAt(i)==null) {
							myMol.chainVec.remove(i);
							if(i>= myMol.chainVec.size()) break;
						}
						
					}
					myMol.update();
					if(nChainCoordinates==0 && nRingCoordinates>0) nChainCoordinates = nRingCoordinates; //if rings exist, don't finish before elimiating them
				}
			}
			
			// purge the chains for rings
	        
	        Vector<IntVector> ringVec=myMol.ringVec;
		    for( Iterator iterator = ringVec.iterator(); iterator.hasNext(); ) {
		 		IntVector ringV = (IntVector) iterator.next();
		 		int[] ring = ringV.toArray();
		 		int i=0;
		 		for (i = 0; i < ring.length; i++) {
					if(!myMol.existingAtoms.get(ring[i])) break;
				}
		 		if(i<ring.length) continue;	// not removable
				InternalCoordinate[] rq =nics.getRingCoordinates(ring,false);
				for (i = 0; i < rq.length; i++) {
					nics.addInternalCoordinate(rq[i]);
				}
				iterator.remove();
			}
		    myMol.update();
		    
		    // is there any termini =O or =NH ? Finalize those than.
		    eCTab = myMol.getEffectiveCTab();
		    Vector<IntVector> chainVec = myMol.chainVec;
		    for (int i = 0; i < eCTab.length; i++) {
				if(eCTab[i] !=null && eCTab[i].length==1) {
					int center =eCTab[i][0];  // Looks like a termini. 
					int nT=0;
					for (int j = 0; j < eCTab[center].length; j++) {
						if(eCTab[eCTab[center][j]] != null && eCTab[eCTab[center][j]].length==1) nT++;
					}
					int[] termini = new int[nT];
					 nT=0;
					for (int j = 0; j < eCTab[center].length; j++) {
						if(eCTab[eCTab[center][j]].length==1) {termini[nT]= eCTab[center][j]; nT++;};
					}
					
				}
			}

	        
			nics.setValidDefinition(true);
		}
		else {
			InternalCoordinate[] ncs = getCoolInternals(nics.getM(), 2.6179938779914944);
			nics.setInternalCoordinates(ncs);
		}
		return nics;
	}
	
	/**
	 * 
	 * @return internal coordinate set for the terminal atoms and their centers, not H
	 */
	InternalCoordinate[] getAllChainCoordinates(NICSMolecule myMol) {
		Vector<InternalCoordinate> cq = new Vector<InternalCoordinate>();
		int[][] eCTab = (int[][]) myMol.getEffectiveCTab().clone();
		int[] termini=null;
		boolean foundTerminal=true;
		while (foundTerminal){
			foundTerminal=false;
			Vector<IntVector> chainVec = myMol.chainVec;
			 int[][] chains = new int[chainVec.size()][];
			 for (int i = 0; i < chains.length; i++) {
				chains[i] = chainVec.elementAt(i).toArray();
			}
			 termini = null;
			for (int i = 0; i < eCTab.length; i++) {
				if (eCTab[i] == null)
					continue;
				if (eCTab[i].length == 1) {
					foundTerminal=true;
					int center = eCTab[i][0]; // Looks like a termini; that is no connection beyond H-s. 
					int nT = 0;
					for (int j = 0; j < eCTab[center].length; j++) {
						if(eCTab[eCTab[center][j]] != null)	// not removed before
						if (eCTab[eCTab[center][j]].length == 1)
							nT++;
					}
					termini = new int[nT];
					nT = 0;
					for (int j = 0; j < eCTab[center].length; j++) {
						if(eCTab[eCTab[center][j]] != null)	// not removed before
						if (eCTab[eCTab[center][j]].length == 1) {
							termini[nT] = eCTab[center][j];
							nT++;
						}
					}
					int nNT=eCTab[center].length-nT;// termini are the "neighbours" of this X center.
					int[] atermini = new int[nNT];
					nNT=0;
					for (int j = 0; j < eCTab[center].length; j++) {
						if(eCTab[eCTab[center][j]] != null)   // not removed before
						  if (eCTab[eCTab[center][j]].length > 1) {
							atermini[nNT] = eCTab[center][j];nNT++;
						}
					}
					
					switch (nNT) {
					case 0: switch(nT) {
							case 0:										// first atom
								throw new RuntimeException("Termini error.");
							case 1: 										//.. =O, <-O-> , =NH, <-NH-> , <-N(-)-> where - is X-H 
							break;
							case 2: {										//... <-CH_2-> , =N(H)- <- - - ->
								int[] indx = {termini[0],center,termini[1]};
								InternalCoordinate q = new InternalBondAngle(getCartesianCoordinates(), (int[])indx.clone());
								if(q.getValue() <getLinearBondAngleLimit() ) cq.add(q);
								break;
								}
							case 3: {							// - <- -> C^^(-)-
								InternalCoordinate[] angles = new InternalCoordinate[3];
								int[] indx = new int[3];
								indx[1] = center;
								indx[0] = termini[0];
								indx[2] = termini[1];
								angles[0] = new InternalBondAngle(getCartesianCoordinates(), (int[])indx.clone());
								indx[2] = termini[2];
								angles[1] = new InternalBondAngle(getCartesianCoordinates(), (int[])indx.clone());
								indx[0] = termini[1];
								angles[2] = new InternalBondAngle(getCartesianCoordinates(), (int[])indx.clone());

								double[] coeffs = {-1, -1, 2};
								GeneralCombinedInternal gcq = new GeneralCombinedInternal(
										getCartesianCoordinates(), angles, (double[])coeffs.clone());
								cq.add( gcq);
								
								coeffs[0]=1; coeffs[2]=0;
								gcq=new GeneralCombinedInternal(getCartesianCoordinates(), angles, (double[])coeffs.clone());
								gcq.normalizeCoefficients();
								gcq.finalize();
								cq.add( gcq);
								
								/*
								 * Out of plane angle.
								 */
								indx=new int[4];
								indx[0] = termini[1];
								indx[1] = center;
								indx[2] = termini[2];
								indx[3] = termini[0];
								InternalCoordinate q=new InternalOutOfPlaneAngle(getCartesianCoordinates(), (int[])indx.clone());
								cq.add(q);
								break;
								}
							case 4: {										// C^^(-)<- -> -  terminal "quadruple" angle
								InternalCoordinate[] angles = new InternalCoordinate[6];
								int[] indx = new int[3];
								indx[1] = center;
								int count=0;
								for (int j = 1; j < termini.length; j++) {
									indx[0] = termini[j];
									for (int j2 = 0; j2 < j; j2++) {
										indx[2] = termini[j2];
										angles[count] = new InternalBondAngle(getCartesianCoordinates(), (int[])indx.clone());
										count++;
									}
								}
								double[] coeff=null;
								int nAngles=5;
								for (int k = 0; k < nAngles; k++) {
									coeff=new double[angles.length];
									switch (k) {
									case 0:{
										coeff[0]=-1;coeff[1]=-1;coeff[2]=-1;coeff[3]=1;coeff[4]=1;coeff[5]=1;
										break;
									}
									case 1: {
										coeff[3]=2;coeff[4]=-1;coeff[5]=-1;
										break;
									}
									case 2: {
										coeff[4]=1;coeff[5]=-1;
										break;
									}
									case 3:{
										coeff[0]=2;coeff[1]=-1;coeff[2]=-1;
										break;
									}
									case 4: {
										coeff[1]=1;coeff[2]=-1;
										break;
									}
									default: System.err.println("Internal error in getCool."); break;
									}
									cq.add( new GeneralCombinedInternal(getCartesianCoordinates(), angles, coeff) );
								}
								break;
								}
							default: break;
							}
						break; // tailless
					
					case 1:switch (nT) {		// the case where the center has one terminal and one "neighboring" atom.
							case 1: {			// center has only 2 connections: Beginning of a short tail
								int[] indeces ={termini[0],center,atermini[0]};
			            		cq.add( new InternalBondAngle(getCartesianCoordinates(),indeces));// angle is OK 
					           break;
							}
							case 2: {				// C^^(-)<- -> -<- -> C^^(-)	terminal ends are on the same level
								InternalCoordinate[] angles = new InternalCoordinate[3];
								int[] indx  = new int[3];
								indx[1] = center;
								indx[0] = termini[0];
								indx[2] = termini[1];
								angles[0] = new InternalBondAngle(getCartesianCoordinates(), (int[])indx.clone());
								indx[2] = atermini[0];
								angles[1] = new InternalBondAngle(getCartesianCoordinates(), (int[])indx.clone());
								indx[0] = termini[1];
								angles[2] = new InternalBondAngle(getCartesianCoordinates(), (int[])indx.clone());
								
								double[] coeffs = {2, -1, -1};
								GeneralCombinedInternal gcq = new GeneralCombinedInternal(
										getCartesianCoordinates(), angles, (double[])coeffs.clone());
								gcq.normalizeCoefficients();
								gcq.finalize();
								cq.add( gcq);
								
								coeffs[0]=0; coeffs[2]=1;
								gcq=new GeneralCombinedInternal(getCartesianCoordinates(), angles, (double[])coeffs.clone());
								gcq.normalizeCoefficients();
								gcq.finalize();
								cq.add( gcq);
								
								/*
								 * Out of plane angle.
								 */
								indx=new int[4];
								indx[0] = termini[0];// this is the largest group sits with the 0 S.Str.
								indx[1] = center;
								indx[2] = termini[1];
								indx[3] = atermini[0];
								InternalCoordinate q=new InternalOutOfPlaneAngle(getCartesianCoordinates(), (int[])indx.clone());
								cq.add(q);
								
								break;
							}
							default: break;
							}
					}
				}
				if(termini!=null)
				for (int j = 0; j < termini.length; j++) {
					myMol.removeAtom(termini[j]);
					eCTab = (int[][]) myMol.getEffectiveCTab().clone();
				}
			}
			myMol.update();
			eCTab = (int[][]) myMol.getEffectiveCTab().clone();
		}
			
			
			InternalCoordinate[] icq =new InternalCoordinate[cq.size()];
			cq.toArray(icq);
			return icq;
			
	}
	
	/**
	 * 
	 * @param ringAtoms atoms of the ring in ring order
	 * @param doAromatic whether to add the combined dihedrals too
	 * @return combinations of the ring dihedrals (if doAromatic) and of the ring bond angles.
	 */
	InternalCoordinate[] getRingCoordinates(int[] ringAtoms, boolean doAromatic) {
		Vector<InternalCoordinate> rq=new Vector<InternalCoordinate>();
		
		IntVector iv = new IntVector();
		InternalCoordinate rdq,rdqa;
		int s,lDih=4;
		int l=ringAtoms.length;
		InternalCoordinate[] rdql=new InternalCoordinate[l];
		InternalCoordinate[] rdqal=new InternalCoordinate[l];
		for (int j2 = 0; j2 < ringAtoms.length; j2++) {
			iv.clear();
			iv.add(ringAtoms[j2]);
			int j3=j2+1;
			iv.add(ringAtoms[j3%l]);
			j3++;
			iv.add(ringAtoms[j3%l]);
			j3++;
			iv.add(ringAtoms[j3%l]);
			int idx[] = iv.toArray();
			int idxa[] = { idx[0],idx[1],idx[2]};
			rdq = new InternalDihedralAngle(getCartesianCoordinates(), idx);
			rdqa = new InternalBondAngle(getCartesianCoordinates(), idxa);
			rdql[j2]= rdq; // reordercd so that all they belong to the same phase.
			rdqal[j2]= rdqa;
		}
		// remove redundancy for the two lowest modes
		
		int m = l/2;
		int count=0;
		double[][] c = new double[m][l];
		double[][] si = new double[m][l];
		for (s = 1; s<m; s++) {
			for (int k = 0; k < l; k++) {
				c[count][k] = Math.cos(k * (s+1) * 2 * Math.PI / l);
			}
			if(doAromatic){
				GeneralCombinedInternal r = new GeneralCombinedInternal(getCartesianCoordinates(), rdql,c[count]);
				r.finalize();
				if(r.normalizeCoefficients() ){
					rq.add(r);
				} // preserve phases of 1,3,5- etc. - we know these are all the same
			}
			GeneralCombinedInternal r = new GeneralCombinedInternal(getCartesianCoordinates(), rdqal, c[count]);
			r.finalize();
			if(r.normalizeCoefficients() ){
				rq.add(r);
			} // preserve phases of 1,3,5- etc. - we know these are all the same
			count++;
			if(count==m) break;
			for (int k = 0; k < l; k++) {
				c[count][k] = Math.sin(k * (s+1) * 2 * Math.PI / l);
			}
			if(doAromatic){
				r = new GeneralCombinedInternal(getCartesianCoordinates(), rdql,c[count]);
				r.finalize();
				if(r.normalizeCoefficients() ){
					rq.add(r);
				} // preserve phases of 1,3,5- etc. - we know these are all the same
			}
			r = new GeneralCombinedInternal(getCartesianCoordinates(), rdqal, c[count]);
			r.finalize();
			if(r.normalizeCoefficients() ){
				rq.add(r);
			} // preserve phases of 1,3,5- etc. - we know these are all the same
			count++;
			if(count==m) break;
		}
		
		InternalCoordinate[] rqa= new InternalCoordinate[rq.size()];
		rqa = (InternalCoordinate[]) rq.toArray(rqa);
		return rqa;
	}

	
	
	 
    private class ChainIterator implements Iterator {
    	/**
    	 * The starting point of the iteration
    	 */
		private int startingPoint=-1;
    	private int actualAtom=-1;
    	private IntVector chainList=null;
    	private NICSMolecule mol=null;
    	private int[][] cTab =null;
		private Iterator iter = null;
		protected ChainIterator(int i) {
    		startingPoint=i;
    		mol=myMol;
    		if(myMol==null) {
    			cTab=getM().getCtab();
    			mol=new NICSMolecule(getM());
    		} else {
    			cTab=mol.getEffectiveCTab();
    		}
       		setup();
		}
    	@Override
		public boolean hasNext() {
    		if(actualAtom==-1) {
    			setup();
    			actualAtom=chainList.get(0);
    		}
    		return chainList.size()>1;
		}

		@Override
		public Object next() {
			int ret = actualAtom;
			int act = chainList.indexOf(actualAtom);
			act++;
			if(act<chainList.size()) actualAtom = chainList.get(act);
    		return ret;
		}

		@Override
		public void remove() {
		}
		
		
		private void setup() {
    		// check the starting point
    		if(isHydrogen(startingPoint)){// must not be singly connected at the end
    			startingPoint = cTab[startingPoint][0];
    		}
    		if(chainList==null)chainList=new IntVector();
    		else chainList.clear();
    		chainList.add(startingPoint);
    		int[] nH=connectedNonHydrogens(startingPoint);
    		if(nH.length>0)chainList.add(connectedNonHydrogens(startingPoint)[0]);
    		chainList = getStraightActualChain();
    		if(chainList.size()>1) {
    			startingPoint = chainList.get(chainList.size()-1);
				int next = chainList.get(chainList.size()-2);
				chainList.clear();
				chainList.add(startingPoint);
				chainList.add(next);
	    		chainList = getStraightActualChain();

    		}
    	}
		/**
		 * Determines if the atom at the index is hydrogen or not.
		 * @param i - index of the selected atom
		 * @return true if the atom is hydrogen, false otherwise.
		 */
		public boolean isHydrogen(int i) {
			return mol.atNum[i]==1;
		}
		public int numberOfConnectedNonHydrogens(int center) {
			if(cTab[center]==null) return 0;
			int nCNH=cTab[center].length;
	        for (int i = 0; i < cTab[center].length; i++) {
	            int iAt=cTab[center][i];
	            if(isHydrogen(iAt)) nCNH--;
	        }
       return nCNH;
		}
		/**
		 * 
		 * @param center
		 * @return the connected atoms, excluding H-s
		 */
		public int[] connectedNonHydrogens(int center) {
	        int[] cNH= new int[numberOfConnectedNonHydrogens(center)];
	        int nCNH=0;
	        for (int i = 0; i < cTab[center].length; i++) {
	            int iAt=cTab[center][i];
	            if(!isHydrogen(iAt)) {
	        		cNH[nCNH]=iAt;
	        		nCNH++;
	            }
	        }
	       return cNH;
		}
		

	    /*
	     * Returns an int set of atoms
	     * Corresponding to the Chain rule of the Natural Internal Coordinate value.
	     * 
	     */
	    IntVector getStraightActualChain() {
	        if(chainList.size()<2) return chainList;
	        int at=-1;
	        if(chainList.size()==2) {
	        	at=chainList.get(1);
	        }
	        int actual =at;
	        while(numberOfConnectedNonHydrogens(actual)==2) { 
	        	boolean ring=false;
	            int[] neigh = connectedNonHydrogens(actual);	// more than 2 neighbours are not valid, 
	            int i=0;
	            for (i = 0; i < neigh.length; i++) {
	                at=neigh[i];
	                if(chainList.contains(at)) {
						if(i==neigh.length-1) {		// encountered a ring
							ring=true;
							break;// first try other ring bonds (needed for 2 atoms only)
						}
						else {continue;} // take the other branch form the current node
	                }
	                else {
	                	chainList.add(at);
	                	actual=at; break;
	                }
	            }
	            if(ring) break;
	        }
	        return chainList;
	    }
	    
	 }
	
	public static void main(String[] args) {}
	 /**
	  * Wraps the molecule and keeps track of the atoms removed from its connection lists
	  *
	  */
	 private class NICSMolecule { 
		Molecule nicsMol=null;
    	private Vector<IntVector> ringVec=null;
		private Vector<IntVector> chainVec=null;
		int[][] cTab=null;
		int[][] eCTab = null;
		
		List<IntVector> cList=null;	
		int[] atNum=null;
		private BitSet existingAtoms=null;
		
		private BitSet ringAtoms=null;
		protected NICSMolecule(Molecule m) {
			nicsMol = m;
			atNum= new int[m.getAtomCount()];
			for (int i = 0; i < atNum.length; i++) {
				atNum[i]=m.getAtomicNumber(m.getAtom(i));
			}
		    existingAtoms = new BitSet(nicsMol.getAtomCount());
		    existingAtoms.set(0, nicsMol.getAtomCount(), true);
		    if(chainVec0!=null) setup();
		}
		private void setup() {
			
			cTab=cTab;
			ringVec = new Vector<IntVector>();
			chainVec = new Vector<IntVector>();
			int[][] rings=nicsMol.getCSSR();
			if(nicsMol.getCSSR().length!=nicsMol.getSSSR().length) rings=nicsMol.getSSSR();
			for (int i = 0; i < rings.length; i++) {
				ringVec.add(new IntVector(rings[i]));
			}
			for( Iterator iterator = chainVec0.iterator(); iterator.hasNext(); ) {
				chainVec.add(new IntVector( (int[]) iterator.next()));
			}
			cList= new ArrayList<IntVector>();
			if(cTab==null) cTab=getM().getCtab();
			for (int i = 0; i < cTab.length; i++) {
				IntVector iVec=new IntVector(cTab[i]);
				cList.add(iVec);
		    }
			ringAtoms = new BitSet();
		    for( Iterator iterator = ringVec.iterator(); iterator.hasNext(); ) {
		 		IntVector rv = (IntVector) iterator.next();
		 		int[] r = rv.toArray();
		 		for (int i = 0; i < r.length; i++) {
					ringAtoms.set(r[i]);
				}
		    }
		}
		
		int[][] getEffectiveCTab() {
			if(eCTab!=null) return eCTab;
			eCTab=new int[nicsMol.getAtomCount()][];
			if(eCTab.length!=cList.size()) setup();
			if(eCTab.length!=cList.size()) throw new RuntimeException("Internal error in NICSMolecule.getEffectiveCTab");
		    for (int i = 0; i < eCTab.length; i++) {
		    	if(cList.get(i) != null && cList.get(i).size()!=0) eCTab[i] = cList.get(i).toArray();
		    }
		    return eCTab;
		}
		void removeAtom(int iAt) { 
			
			if(cList.get(iAt)==null ||!existingAtoms.get(iAt)) {
				//no connections (H-). Off the list.
			} else {
			existingAtoms.clear(iAt);
				for (int i = 0; i <eCTab[iAt].length; i++) {
					int ir = eCTab[iAt][i];
					IntVector rV = cList.get(ir);
					if(rV!=null) {
						if( rV.removeElement(iAt) )
						eCTab[ir] = rV.toArray();
						else throw new UnsupportedOperationException("Connection list is corrupt.");
					}
					else eCTab[ir]=null;
				}
			cList.set(iAt,null);
			eCTab[iAt]=null;
			}
			
		}
		
		boolean isHydrogen(int iAt) {
			return atNum[iAt]==1;
		}
		
		int numerOfNonHydrogeneNeighbours(int iAt) {
			if( (iAt<0) || (iAt > getEffectiveCTab().length) || getEffectiveCTab()[iAt]==null) return 0;
			int ret=0;
			for (int i = 0; i < getEffectiveCTab()[iAt].length; i++) {
				if(!isHydrogen(getEffectiveCTab()[iAt][i])) ret++;
			}
			return ret;
		}
		void update() {
			int[][] rings = new int[ringVec.size()][];
			int ir=0;
			IntVector[] ringsV = new IntVector[rings.length];
			for( Iterator iterator = ringVec.iterator(); iterator.hasNext(); ) {
				IntVector iv = (IntVector) iterator.next();
				ringsV[ir] =iv;
				rings[ir] = iv.toArray();
				ir++;
			}
			for (int i = 0; i < rings.length; i++) {
				IntVector iv = ringsV[i];
				int[] atomidcs = rings[i];
				for (int i1 = 0; i1 < atomidcs.length; i1++) {
					if(!existingAtoms.get(atomidcs[i1])) {
						ringVec.remove(ringsV[i]); // selects the right object at the first equality match; if of this type; dirty bu functioning
					    myMol.removeAtom(atomidcs[i1]);
					}
				}
			}
			for( Iterator iterator = ringVec.iterator(); iterator.hasNext(); ) {
				IntVector iv = (IntVector) iterator.next();
				if(iv.size()<3) ringVec.removeElement(iv);
			}
			int[][] chains = new int[chainVec.size()][];
			int ic =0;
			for( Iterator iterator = chainVec.iterator(); iterator.hasNext(); ) {
				IntVector iv = (IntVector) iterator.next();
				chains[ic] = iv.toArray();
			}
			for (int i= 0; i<chains.length; i++) {
				int[] chain=chains[i];
				IntVector iv=chainVec.elementAt(i);
				for (int i1 = 0; i1 < iv.size(); i1++) {
					while(!existingAtoms.get(iv.get(i1)))  {
						iv.remove(i1);
						if(i1>=iv.size()) break;
					}
				}
			}
			for (int i = 0; i<chainVec.size(); i++) {
				while(chainVec.elementAt(i).size()<3)  {
					chainVec.removeElementAt(i);
					if(i>=chainVec.size()) break;
				}
			}
		}
	}

	 
	 public static boolean checkRedundancy(InternalCoordinate[] q)  {
    	 BitSet redundant = new BitSet();
    	 
    	 InternalCoordinateSystem iqs = new InternalCoordinateSystem();
    	 
    	 for (int i = 0; i < q.length; i++) {
		}

    	 for (int i = 0; i < q.length; i++) {// additive procedure
    		 InternalCoordinate[] probe = new InternalCoordinate[i+1-redundant.cardinality()];	// the top element not yet set
    		 int nNR = 0;
			for (int j = 0; j < probe.length; j++) {
				if(!redundant.get(j)) {
					probe[nNR] = q[j];
					nNR++;
				}
			}
    		 InternalCoordinate.BMatrixLine[] bMat = new InternalCoordinate.BMatrixLine[probe.length];
    		 for (int k = 0; k < bMat.length; k++) {
    			 bMat[k] = probe[k].getBMatrixLine();
			}
    		 
    		SparseArray[] gMat = null;
			gMat = InternalCoordinateTools.getSparseBBt(bMat);
			SparseCholeskyDecomposition sCD = new SparseCholeskyDecomposition();
		    sCD.setAMat(gMat);
		    try {
		    	SparseArray[]  gInv = sCD.getInverse();
			} catch (RuntimeException e) {
				redundant.set(i+redundant.cardinality());
				System.err.println("Redundancy found at "+ i);
				System.err.println("The redundant coordinate is:\n" +q[i].toString());
			}
    	 }
    	 return true;
     }
	 
	 /**
	  * Purges the given set of coordinates off the greedy list of redundancies.
	  * 
	  * @param q internal coordinates to check
	  * @return internals with redundant ones removed
	  */
	 public static InternalCoordinate[] purgeRedundants(InternalCoordinate[] q)  {
		 if(q==null || q.length==0) return q;
    	 
    	 BitSet redundant = new BitSet();
    	 InternalCoordinateSystem iqs = new InternalCoordinateSystem();
		 iqs.setCartesianCoordinates(q[0].getCartesianCoordinates());
    	 for (int i = 0; i < q.length; i++) {
			iqs.addInternalCoordinate(q[i]);
		}
    	 q=iqs.getInternalCoordinates();

    	 for (int i = 0; i < q.length; i++) {// additive procedure
    		 InternalCoordinate[] probe = new InternalCoordinate[i+1-redundant.cardinality()];	// the top element not yet set
    		 int nNR = 0;
			for (int j = 0; j <= i; j++) {
				if(!redundant.get(j)) {
					if( j>=probe.length)
						System.err.println("Index is out of bounds.");
					probe[nNR] = q[j];
					nNR++;
				}
			}
			if(nNR != probe.length ) {
				System.err.println("Error in redundancy check. " + i + " nNR:"+ nNR +" probe.length " + probe.length);
				System.exit(-1);;
			}
    		 InternalCoordinate.BMatrixLine[] bMat = new InternalCoordinate.BMatrixLine[probe.length];
    		 for (int k = 0; k < bMat.length; k++) {
    			 bMat[k] = probe[k].getBMatrixLine();
			}
    		 
    		SparseArray[] gMat = null;
			gMat = InternalCoordinateTools.getSparseBBt(bMat);
			SparseCholeskyDecomposition sCD = new SparseCholeskyDecomposition();
		    sCD.setAMat(gMat);
		    try {
		    	SparseArray[]  gInv = sCD.getInverse();
		    	if(gInv == null) redundant.set(i);
			} catch (RuntimeException e) {
				redundant.set(i);
			}
    	 }
    	 InternalCoordinate[] probe = new InternalCoordinate[q.length-redundant.cardinality()];
		 int nNR = 0;
		for (int j = 0; j < q.length; j++) {
			if(!redundant.get(j)) {
				probe[nNR] = q[j];
				nNR++;
			}
		}
		if(nNR != probe.length ) {
			System.err.println("Error in redundancy check. nNR:"+ nNR +" probe.length " + probe.length);
			System.exit(-1);;
		}
		InternalCoordinateSystem nrnics = new InternalCoordinateSystem();
		nrnics.setInternalCoordinates(probe);
		InternalCoordinate.BMatrixLine[] bMat = nrnics.getBMatrix();
		SparseArray[] gMat = null;
		gMat = InternalCoordinateTools.getSparseBBt(bMat);
		SparseCholeskyDecomposition sCD = new SparseCholeskyDecomposition();
	    sCD.setAMat(gMat);
	    try {
	    	SparseArray[]  gInv = sCD.getInverse();
	    	return probe;
		} catch (RuntimeException e) {
			return purgeRedundants(probe);
		}
     }
	 
	 public boolean isRedundancyAllowed() {
			return redundancyAllowed;
		}
		public void setRedundancyAllowed(boolean redundancyAllowed) {
			this.redundancyAllowed = redundancyAllowed;
		}
		@Override
		public void setInternalCoordinates(InternalCoordinate[] internalCoordinates) {
			if(isRedundancyAllowed()) super.setInternalCoordinates(internalCoordinates);
			else {
				for (int i = 0; i < internalCoordinates.length; i++) {
					addInternalCoordinate(internalCoordinates[i]);
				}
			}
		}
		@Override
			public void addInternalCoordinate(InternalCoordinate q) {
			super.addInternalCoordinate(q);
			if(isRedundancyAllowed()) return;
			SparseCholeskyDecomposition sCD = new SparseCholeskyDecomposition();
			sCD.setAMat(InternalCoordinateTools.getSparseBBt(getBMatrix()));
			sCD.decompose();
			if(sCD.getFailingIndex() >= 0) removeInternalCoordinate(q);
		}
 }
