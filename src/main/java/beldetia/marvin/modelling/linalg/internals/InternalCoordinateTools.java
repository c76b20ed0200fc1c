package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.EquationSequenceSolver;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate.BMatrixLine;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Tools for handling internal coordinates. The B matrix rows and the vectors
 * indexed by internal coordinates are arranged in internal coordinate order.
 */
public class InternalCoordinateTools {
	/**
	 * The B matrix. Rows are in the order of <code>InternalCoordinateSystem.getInternalCoordinates()</code>
	 */
    private 
    BMatrixLine[]     bMat                       = null;
    
    /**
     * @return Returns the bMat.
     */
    public BMatrixLine[] getBMat() {
        return bMat;
    }
    
    /**
     * @param mat The bMat to set.
     */
    public void setBMat(BMatrixLine[] mat) {
        bMat = mat;
    }
    /**
     * @return Returns the cartesianForces.
     */
    public double[] getCartesianForces() {
        return cartesianForces;
    }
    
    /**
     * @param cartesianForces The cartesianForces to set.
     */
    public void setCartesianForces(double[] cartesianForces) {
        this.cartesianForces = cartesianForces;
    }
    
    /**
     * @return Returns the ics.
     */
    public InternalCoordinateSystem getIcs() {
        return ics;
    }
    
    /**
     * @param ics The ics to set.
     */
    public void setIcs(InternalCoordinateSystem ics) {
        this.ics = ics;
    }
    
    private
    InternalCoordinateSystem        ics                         = null;
    
    /**
	 * Forces in cartesian coordinates.
	 */
	private double[] cartesianForces  = null;
	/**
	 * Forces in internal coordinates.
	 */
    private double[] internalForces   = null;
    
	private static int verboseLevel = 1;
    
    /**
	 * @return Returns the internalForces.
	 */
	public double[] getInternalForces() {
		return internalForces;
	}
	
	/**
	 * @param internalForces The internalForces to set.
	 */
	public void setInternalForces(double[] internalForces) {
		this.internalForces = internalForces;
	}
    
    private
    EquationSequenceSolver          geqs           = null;

    
    /**
     * For an internal coordinate calculates the numeric derivatives by central differences with a constant step size of 10<sup>-6</sup>.
     * The value differences are passed through <code>checkValueChange</code>.
     * 
     * @param q The internal coordinate.
     * @return The numeric B matrix row of <code>q</code>.
     * @see InternalCoordinate#checkValueChange(double)
     */
    public static
    BMatrixLine   getNumericBMatrixRow(InternalCoordinate q) {
        double small = 1e-6;
        int[] indx =  q.getAtomIndeces();
        double[] bLN = new double[3*indx.length];
        double[] c = q.getCartesianCoordinates();
        for(int i=0;i<indx.length;i++) {
            int ij = indx[i]*3;
            for(int j=0;j<3;j++) {
                // Central difference: the coordinate is moved to +1e-6, then to -1e-6, then back
                // to its start. The derivative is (v(x+h) - v(x-h)) / 2h.
                c[ij] += small;
                double v1 = q.getValue();
                c[ij] -= 2*small;
                double v2 = q.getValue();
                // Puts the coordinate back to its starting value, so the next column and later
                // callers see the unperturbed geometry.
                c[ij] += small;
                // The raw value difference goes through checkValueChange before the division by
                // 2e-6.
                double dv = q.checkValueChange(v1-v2)/(2*small);
                bLN[i*3+j] = dv;
                // Steps from x to y to z of the same atom. Atom index 5 uses c[15], c[16] and
                // c[17], and fills bLN[i*3..i*3+2].
                ij++;
            }
        }
        
        BMatrixLine bLine = q.new BMatrixLine(indx,bLN);
        
        return bLine;
    }
    
    /**
     * Calculates the numeric derivaties of all the active internals in a system
     * 
     * @param qSystem An <code>InternalCoordinateSystem</code> already having active internal
     *  coordinates.
     * @return B Matrix in internal coordinate order as in {@link #bMat}
     */
    public static
    BMatrixLine[] getNumericBMatrix(InternalCoordinateSystem qSystem) {
        InternalCoordinate[] q  =   qSystem.getInternalCoordinates();
        BMatrixLine[] bMat      =   new BMatrixLine[q.length];
        for(int i=0;i<bMat.length;i++) {
            bMat[i] = getNumericBMatrixRow(q[i]);
        }
        return bMat;
    }
    
    /**
     * Compares the analytic B matrix of the system with the numeric one and prints the rows that differ.
     * 
     * @param qSystem The internal coordinate system to check.
     * @return <code>true</code> if all rows agree.
     */
    public static
    boolean debugAnalitycBMatrix(InternalCoordinateSystem qSystem) {
        boolean ok      =   true;
        BMatrixLine[] aBMat = qSystem.getBMatrix();
        BMatrixLine[] nBMat = getNumericBMatrix(qSystem);
        InternalCoordinate[] q = qSystem.getInternalCoordinates();
        for(int i=0;i<q.length;i++) {
            double d2Sum = 0;
            // Assumes the analytic and numeric rows share the same atom order and length.
            for(int j=0;j<nBMat[i].lineElements.length;j++) {
                double dd = nBMat[i].lineElements[j] - aBMat[i].lineElements[j];
                d2Sum += dd*dd;
            }
            // The threshold applies to the sum of squared differences over the whole row, not to
            // each element.
            if(d2Sum>0.001) {
                System.err.println(internalCoordinateToString(q[i]));
                int[] indeces = q[i].getAtomIndeces();
                for(int j=0;j<indeces.length;j++) {
                    System.err.print("\t"+indeces[j]+"\t");
                }
                System.err.println();
                for(int l=0;l<3;l++) {
                    for(int j=0;j<indeces.length;j++) {
                        // Each printed line holds one cartesian component. It shows the analytic
                        // then the numeric value for every atom of the internal.
                        System.err.print(debugPrintout.formatNumber(8,3,aBMat[i].lineElements[j*3+l])+
                                        debugPrintout.formatNumber(8,3,nBMat[i].lineElements[j*3+l]));
                    }
                    System.err.println();
                }
                System.err.println();
                ok =   false;
            } else {
                if(getVerboseLevel()>0) System.err.println(internalCoordinateToString(q[i]));
            }
        }
        return ok;
    }
    
    public static
    String internalCoordinateToString(InternalCoordinate q) {
        String dump = "--------------------------------\n";
        double value = q.getValue();
        switch(q.getType()) {
            case 1:
                dump += " Bond strech for";
                break;
            case 2:
                dump += " Bond angle for";
                // Types 2 to 4 are printed in degrees. Bond stretch and unknown types are printed
                // unconverted.
                value *= 180/Math.PI;
                break;
            case 3:
                dump += " Dihedral angle for";
                value *= 180/Math.PI;
                break;
            case 4:
                dump += " Out-of-plane bending for";
                value *= 180/Math.PI;
                break;
            default:
                dump += " Type #"+q.getType()+" internal coordinate for";
        }
        int[] indeces =  q.getAtomIndeces();
        // Needs at least one atom index.
        dump += " "+indeces[0];
        for (int i = 1; i < indeces.length; i++) dump +=  "-"+indeces[i];
        dump += "\tValue: "+debugPrintout.formatNumber(8,3,value);
        return dump;
    }
    
    public static
    void main(String[] args) {
        MolImporter mi = null;
        setVerboseLevel(1);
        try {
            // With no argument, or "-", molecules are read from standard input.
            if(args.length==0||args[0].equals("-")) {
                mi = new MolImporter(System.in);
            } else {
                String fileName = args[0];
                mi = new MolImporter(fileName);
            }
            
            Molecule m = mi.read();
            int counter = 1;
            while(m != null) {
                System.err.println("Processing molecule #"+counter);
                // Molecules with fewer than three dimensions get 3D coordinates first, because
                // internals need 3D positions.
                if(m.getDim()<3) m.clean(3,null);
                InternalCoordinateSystem qs = new InternalCoordinateSystem(m);
                qs.setCosAngleEnabled(true);
                if(!debugAnalitycBMatrix(qs)) {
                	// Molecules whose analytic B matrix fails the check are written as SDF to both
                	// streams.
                	System.out.println(m.toFormat("sdf"));
                    System.err.println(m.toFormat("sdf"));
                }
                m = mi.read();
                counter ++ ;
            }
        } catch (MolFormatException e) {
            // A format or I/O error stops processing of all remaining molecules.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
	/**
	 * @return Returns the verboseLevel.
	 */
	public static int getVerboseLevel() {
		return verboseLevel;
	}
	
	/**
	 * @param verboseLevel The verboseLevel to set.
	 */
	public static void setVerboseLevel(int verboseLevel) {
		InternalCoordinateTools.verboseLevel = verboseLevel;
	}
    
    /**
     * Special matrix multiplication. Computes B*vec and returns the result. If qVec is null an appropriately large vector will allocated.
     * 
     * @param bMat B matrix in the internal coordinate order. Must be calculated new if change is made in the internal coordinate system.
     * @param xVec A vector of cartesian positions or whatever with element order as in molecule.
     * @param qVec The results are calculated into this array and returned. If null a new array will be allocated.
     * @return The products in internal coordinate order.
     */
    public static
    double[] bMul(BMatrixLine[] bMat, double xVec[], double[] qVec) {
        if(qVec==null) qVec = new double[bMat.length];
        
        for(int i=0;i<bMat.length;i++) {
            BMatrixLine bMatrixLine = bMat[i];
            // A passed-in qVec may hold earlier results, so each entry is reset before
            // accumulating.
            qVec[i] = 0;
            for(int j=0;j<bMatrixLine.atomIndeces.length;j++) {
                int jAIndx = bMatrixLine.atomIndeces[j];
                // xVec uses the molecule's atom order, three entries per atom, as in bTMul.
                qVec[i] += bMatrixLine.lineElements[j*3]*xVec[jAIndx*3];
                qVec[i] += bMatrixLine.lineElements[j*3+1]*xVec[jAIndx*3+1];
                qVec[i] += bMatrixLine.lineElements[j*3+2]*xVec[jAIndx*3+2];
            }
        }
        
        return qVec;
    }
    
    /**
     * Multiplies transpose B with the given qVec, that is in internal coordinate order,
     * and stores the result in xVec, in cartesian coordinate order. If xVec is null then null is returned immediately. xVec is cleared first.
     * 
     * @param bMat B matrix. Must be calculated new if change is made in the internal coordinate system.
     * @param qVec A vector in internal coordinate order, e.g. internal forces.
     * @param xVec Cartesian vector to store the products.
     * 
     * @return xVec or null if xVec is null.
     */
    public static
    double[] bTMul(BMatrixLine bMat[], double qVec[], double[] xVec) {
        if (xVec==null) return null;
        // Clearing is needed because internals sharing an atom add into the same three slots.
        JLinAlg.VectClear(xVec);
        for(int i=0;i<bMat.length;i++) {
            BMatrixLine bMatrixLine = bMat[i];
            double[] tmp = JLinAlg.VectScale(bMatrixLine.lineElements, qVec[i]);
            for (int j = 0; j < bMatrixLine.atomIndeces.length; j++) {
                int k = bMatrixLine.atomIndeces[j];
                // Atom k occupies xVec[3k..3k+2]. xVec must be at least 3*(highest atom index)+3
                // long.
                xVec[k*3]+=tmp[j*3];
                xVec[k*3+1]+=tmp[j*3+1];
                xVec[k*3+2]+=tmp[j*3+2];
            }
        }
        return xVec;
    }
    
    public static
    SparseArray[] bTranspose(BMatrixLine bMat[]) {
        int nDim = 0;
        for(int i=0;i<bMat.length;i++) {
            BMatrixLine bMatrixLine = bMat[i];
			int[] ind = bMatrixLine.getAtomIndeces();
        	for(int j=0;j<ind.length;j++) {
            	int k =ind[j]; 
        		// Sizes the transpose to cover the highest atom used. For a highest atom index of
        		// 4, nDim = 15.
        		if(3*k+3>nDim) nDim = 3*k+3;
        	}
        }
        int trL[] = new int[nDim];
        SparseArray[] bTr = new SparseArray[nDim];
        for(int i=0;i<bMat.length;i++) {
            BMatrixLine bMatrixLine = bMat[i];
			int[] indx = bMatrixLine.getAtomIndeces();
            for(int j=0;j<indx.length;j++) {
                int k = indx[j];
                trL[k*3]++;trL[k*3+1]++;trL[k*3+2]++;
            }
        }
        int[][] bTrIndx = new int[nDim][];
        double[][] bTrVal = new double[nDim][];
        for(int i=0;i<bTrIndx.length;i++) {
            bTrIndx[i] = new int[trL[i]];
            bTrVal[i] = new double[trL[i]];
            // trL first holds the entry count for each cartesian row. It is reset here and reused
            // as the fill position.
            trL[i] = 0;
        }
        
        for(int i=0;i<bMat.length;i++) {
            BMatrixLine bMatrixLine = bMat[i];
			int[] ind = bMatrixLine.getAtomIndeces();
			double[] val = bMatrixLine.getLineArray();
            for(int j=0;j<ind.length;j++) {
                int k =ind[j]; 
                for(int l=0;l<3;l++) {
                    int r = k*3+l;
                    // Rows are visited in increasing i, so each cartesian row lists its internal
                    // coordinate indices in ascending order.
                    bTrIndx[r][trL[r]] = i;
                    bTrVal[r][trL[r]] = val[j*3+l];
                    trL[r]++;
                }
            }
        }
        
        // Cartesian rows of atoms that no internal touches get empty arrays.
        for(int i=0;i<bTr.length;i++) {
            bTr[i] = new SparseArray(bTrIndx[i],bTrVal[i]);
        }
        return bTr;
    }
    
    /**
     * Multiplies two rows of the B matrix together
     * 
     * @param bMat B matrix
     * @param i Index of first internal vector.
     * @param j Index of second internal vector.
     * @return Product of vectors.
     */
    public static
    double bijMul(BMatrixLine[] bMat, int i, int j) {
        BMatrixLine iLine = bMat[i];
        BMatrixLine jLine = bMat[j];
        double res = 0;
        int  i1 = 0, j1 = 0;
        // Walks both rows' atom index lists as a sorted merge, so both lists must be in ascending
        // order with no repeats. Otherwise shared atoms are skipped and the product comes out too
        // small.
        while (i1<iLine.atomIndeces.length&&j1<jLine.atomIndeces.length) {
            if(iLine.atomIndeces[i1]==jLine.atomIndeces[j1]) {
                
                res += iLine.lineElements[i1*3]   * jLine.lineElements[j1*3];
                res += iLine.lineElements[i1*3+1] * jLine.lineElements[j1*3+1];
                res += iLine.lineElements[i1*3+2] * jLine.lineElements[j1*3+2];
            }
            if(iLine.atomIndeces[i1]<jLine.atomIndeces[j1]) {
                i1 = Math.min(i1+1,iLine.atomIndeces.length);
            } else {
                j1 = Math.min(j1+1,jLine.atomIndeces.length);
            }
        }
            
        return res;
    }
    
    /**
     * Assembles the G or metric matrix B*tB. Matrix G has an element when internal
     * coordinates have common atom/atoms.
     * 
     * @param bMat B matrix
     * @return Sparse G matrix.
     */
    public static
    SparseArray[] getSparseBBt(BMatrixLine bMat[]) {
        
        SparseArray[] gMat = new SparseArray[bMat.length];
        int nAtom = 0;
        for(int i=0;i<bMat.length;i++) {
            BMatrixLine lin = bMat[i];
            for(int j=0;j<lin.atomIndeces.length;j++) {
                if(lin.atomIndeces[j]>=nAtom) {
                    // Tracks the largest atom index. The increment after the loop turns it into an
                    // array size.
                    nAtom = lin.atomIndeces[j];
                }
            }
        }
        nAtom++;
        IntVector[] revIndx = new IntVector[nAtom];
        for(int i=0;i<bMat.length;i++) {
            BMatrixLine lin = bMat[i];
			int[] aIndx = lin.getAtomIndeces();
            for (int j = 0; j < aIndx.length; j++) {
				if (revIndx[aIndx[j]] == null) revIndx[aIndx[j]] = new IntVector();
                revIndx[aIndx[j]].add(i);
            }
        }
        
        IntVector ijIdx = new IntVector();
        DoubleVector vv = new DoubleVector();
        IntVector   iv = new IntVector();
        
        for(int i=0;i<bMat.length;i++) {
            ijIdx.clear();
            BMatrixLine lin = bMat[i];
        	int[] indx = lin.getAtomIndeces();
        	for(int j=0;j<indx.length;j++) {
        	    int ia = indx[j];
        	    // revIndx[ia] is never null here, because atom ia occurs in row i and was
        	    // registered above.
        	    for(int k=0;k<revIndx[ia].size();k++) {
        	        int iq = revIndx[ia].get(k);
        	        if(!ijIdx.contains(iq)) ijIdx.add(iq);
        	    }
        	}
        	
        	// Sorting gives each SparseArray its column indices in ascending order.
        	iv.clear();vv.clear();ijIdx.sort();
        	for(int j=0;j<ijIdx.size();j++) {
        	    int jq = ijIdx.get(j);
        	    // Only columns jq >= i are kept, which is the upper triangle including the
        	    // diagonal.
        	    if(jq>=i) {
        	        double v = bijMul(bMat,i,jq);
        	        if(Math.abs(v)>1.0e-8) {
        	            iv.add(jq); vv.add(v);
        	        }
        	    }
        	}
        	
        	double[] val = vv.toArray();
        	int[] idx = iv.toArray(); 
        	gMat[i] = new SparseArray(idx,val);
        	
        }
        
        IntVector[] indV = new IntVector[bMat.length];
        DoubleVector[] dV  = new DoubleVector[bMat.length];
        
        
        // Rebuilds each row against every B row, covering both triangles, and replaces the row
        // stored in gMat by the loop above. Products of 1e-8 or less are dropped.
        for(int i=0;i<bMat.length;i++) {
            BMatrixLine lin = bMat[i];
            for(int j=0;j<bMat.length;j++) {
                double prod = lin.dot(bMat[j]);
                if(Math.abs(prod)>1e-8) {
                    if(indV[i]==null) {
                        indV[i] = new IntVector();
                        dV[i]  = new DoubleVector();
                    }
                    indV[i].add(j); dV [i].add(prod);
                } else if(i==j)  {
                    System.err.println("Error in matrix G at "+i);
                    ErrPrint.errPrint(lin.getAtomIndeces());
                    ErrPrint.errPrint(lin.getLineArray());
                }
            }
            // A row with no product above 1e-8 cannot form a SparseArray, so it is treated as
            // fatal.
            if(indV[i]==null) throw new RuntimeException("Error in matrix G at "+i);
            gMat[i] = new SparseArray(indV[i].toArray(),dV[i].toArray());
        }
        
        return gMat;
    }

}
