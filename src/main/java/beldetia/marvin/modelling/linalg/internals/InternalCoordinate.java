/*
 * Base for internal coordinates built over a Cartesian array and a list of atom indices;
 * subclasses supply the value, the name and the B-matrix row. The inner BMatrixLine is a sparse
 * row with three entries per listed atom. Its add, dot and scaleAndAdd line up two rows through
 * mergeIndeces, which pairs the positions of shared atoms and marks an atom present in only one
 * list with -1. BBtMul forms the pairwise dot products of such rows as sparse rows. readFromString
 * builds a coordinate from a tab-separated line through the type named in its second field.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.linalg.SparseArray;
import beldetia.marvin.modelling.linalg.SparseMatrixRow;

import java.util.BitSet;
import java.util.Vector;

/**
 * Defines the interface for internal coordinates
 */

public abstract class InternalCoordinate {

	/**
	 * Type stays -1 until setType is called.
	 */
	private double[] cartesianCoordinates = null;
	private int[] indeces = null;
	private int type = -1;
	/**
	 * Stays null until a subclass assigns it; setIndeces checks lengths only once it is set.
	 */
	protected BMatrixLine bMatLine = null;

	// Default constructor is not allowed to be accessible
	@SuppressWarnings("unused")
	private InternalCoordinate() {
	}

	/**
	 * Protected constructor.
	 * @param cartesianCoordinates Cartesian coordinates of the atoms
	 * @param indeces Array of atom indeces
	 */
	protected InternalCoordinate(double[] cartesianCoordinates, int[] indeces)
	{
		this.cartesianCoordinates = cartesianCoordinates;
		this.indeces = indeces;
	}

	// get methods

	public int getType()
	{
		return type;
	}

	protected void setType(int type)
	{
		this.type = type;
	}

	public int[] getAtomIndeces()
	{
		return indeces;
	}

	public abstract double getValue();
	
	/**
	 * Returns the change as given; subclasses can override it.
	 */
	public double checkValueChange(double valueChange) {
		return valueChange;
	}

	// Fill B matrix line
	public abstract BMatrixLine getBMatrixLine();

	public abstract double[] fillBMatrixLine(double[] bMatrix);

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(getName());

		int[] ind = getAtomIndeces();
		for (int i = 0; i < ind.length; ++i) {
			sb.append("\t");
			sb.append(ind[i]);
		}

		return sb.toString();
	}

	public abstract String getName();

	public double[] getCartesianCoordinates() {
		return cartesianCoordinates;
	}

	public void setCartesianCoordinates(double[] cartesianCoordinates) {
		this.cartesianCoordinates = cartesianCoordinates;
	}

	// Merge two indeces arrays
	public static int[][] mergeIndeces(int[] indeces1, int[] indeces2) {
		// Example: {4,7} and {7,9} give {0,-1}, {1,0}, {-1,1}. The unshared 4, the shared 7 at
		// positions 1 and 0, then the unshared 9. Negative indices make BitSet.set throw
		// IndexOutOfBoundsException.
		Vector<int[]> merger = new Vector<int[]>();
		BitSet i1 = new java.util.BitSet();
		BitSet i2 = new java.util.BitSet();
		for(int i=0; i<indeces1.length; i++)
			i1.set(indeces1[i]);
		for(int i=0; i<indeces2.length; i++)
			i2.set(indeces2[i]);
		BitSet i1andi2 = (java.util.BitSet)i1.clone();
		i1andi2.and(i2);
		for(int i=0; i<indeces1.length; i++)
			if(i1andi2.get(indeces1[i])) {
				// find the right atom
				boolean found = false;
				// If an atom appears twice in indeces2, this adds one pair for each match.
				for(int j=0; j<indeces2.length; j++)
					if(indeces2[j]==indeces1[i]){
						int[] ind = new int[2];
						ind[0] = i;
						ind[1] = j;
						merger.addElement(ind);
						found = true;
					}
				if(!found) throw new UnsupportedOperationException("Internal error in mergeIndeces.");
			}
			else {
				int[] ind = new int[2];
				ind[0] = i;
				ind[1] = -1;
				merger.addElement(ind);
			}
		for(int j=0; j<indeces2.length; j++) if(!i1andi2.get(indeces2[j])) {
			int[] ind = new int[2];
			ind[0] = -1;
			ind[1] = j;
			merger.addElement(ind);
		}

		// Null only when both lists are empty.
		if(merger.size()==0) return null;

		int[][] retind = new int[merger.size()][];

		return merger.toArray(retind);
	}

	/**
	 * Element i*3+j belongs to atomIndeces[i], with j from 0 to 2.
	 */
	public class BMatrixLine implements SparseMatrixRow {

		protected int[] atomIndeces = null;
		protected double[] lineElements = null;

		public BMatrixLine(int[] atomIndeces, double[] lineElements) {
			this.atomIndeces = atomIndeces;
			// The row needs exactly three values per atom, so 2 atoms need 6 values.
			if(lineElements.length != atomIndeces.length*3)
				throw new UnsupportedOperationException("Array mismatch in BMatrixLine.");
			this.lineElements = lineElements;
		}

		public double[] getLineArray() {
			return lineElements;
		}

		public int[] getAtomIndeces() {
			return atomIndeces;
		}

		public BMatrixLine add(BMatrixLine b) {
			BMatrixLine c = null;

			// Returns null only when both rows have no atoms; the result lists atoms in merge
			// order.
			int[][] tmpind = mergeIndeces(getAtomIndeces(), b.getAtomIndeces());
			if(tmpind==null) return null;

			int[] indc = new int[tmpind.length];
			double[] valc = new double[tmpind.length*3];
			// The arrays are wrapped first and filled in the loop below through the same
			// references.
			if(c==null) c = new BMatrixLine(indc, valc);

			for(int i=0; i<tmpind.length; i++) {
				int[] is = tmpind[i];
				if(is[0]==-1) {
					indc[i] = b.getAtomIndeces()[is[1]];
					valc[i*3] = b.getLineArray()[is[1]*3];
					valc[i*3+1] = b.getLineArray()[is[1]*3+1];
					valc[i*3+2] = b.getLineArray()[is[1]*3+2];
				}
				else if(is[1]==-1) {
					indc[i] = atomIndeces[is[0]];
					valc[i*3] = lineElements[is[0]*3];
					valc[i*3+1] = lineElements[is[0]*3+1];
					valc[i*3+2] = lineElements[is[0]*3+2];
				}
				else {
					indc[i] = atomIndeces[is[0]];
					valc[i*3] = lineElements[is[0]*3] + b.getLineArray()[is[1]*3];
					valc[i*3+1] = lineElements[is[0]*3+1] + b.getLineArray()[is[1]*3+1];
					valc[i*3+2] = lineElements[is[0]*3+2] + b.getLineArray()[is[1]*3+2];
				}
			}
			return c;
		}

		public double dot(BMatrixLine b) {
			int[][] tmpind = mergeIndeces(getAtomIndeces(), b.getAtomIndeces());
			if(tmpind==null) return 0.0;

			double dot = 0.0;
			for(int i=0; i<tmpind.length; i++) {
				int[] is = tmpind[i];
				// Only atoms found in both rows add to the sum; an atom in one row meets an
				// implied zero.
				if(is[0]>-1 && is[1]>-1) {
					dot+=lineElements[is[0]*3]*b.getLineArray()[is[1]*3];
					dot+=lineElements[is[0]*3+1]*b.getLineArray()[is[1]*3+1];
					dot+=lineElements[is[0]*3+2]*b.getLineArray()[is[1]*3+2];
				}
			}
			return dot;
		}

		// returns this + sc * b as a new line
		public BMatrixLine scaleAndAdd(double sc, BMatrixLine b) {
			BMatrixLine c = null;

			int[][] tmpind = mergeIndeces(getAtomIndeces(), b.getAtomIndeces());
			if(tmpind==null) return null;

			int[] indc = new int[tmpind.length];
			double[] valc = new double[tmpind.length*3];
			if(c==null) c = new BMatrixLine(indc, valc);

			for(int i=0; i<tmpind.length; i++) {
				int[] is = tmpind[i];
				if(is[0]==-1) {
					indc[i] = b.getAtomIndeces()[is[1]];
					// valc starts zero-filled, so += here acts as a plain assignment. Example:
					// sc=2 and a b entry of 0.5 give 1.0.
					valc[i*3] += sc*b.getLineArray()[is[1]*3];
					valc[i*3+1] += sc*b.getLineArray()[is[1]*3+1];
					valc[i*3+2] += sc*b.getLineArray()[is[1]*3+2];
				}
				else if(is[1]==-1) {
					indc[i] = atomIndeces[is[0]];
					valc[i*3] = lineElements[is[0]*3];
					valc[i*3+1] = lineElements[is[0]*3+1];
					valc[i*3+2] = lineElements[is[0]*3+2];
				}
				else {
					indc[i] = atomIndeces[is[0]];
					// For a shared atom, this entry 1.0, b entry 0.5 and sc=2 give 2.0.
					valc[i*3] = lineElements[is[0]*3]+sc*b.getLineArray()[is[1]*3];
					valc[i*3+1] = lineElements[is[0]*3+1]+sc*b.getLineArray()[is[1]*3+1];
					valc[i*3+2] = lineElements[is[0]*3+2]+sc*b.getLineArray()[is[1]*3+2];
				}
			}
			return c;
		}

		//////////// SparseMatrixRow implementation ////////////////

		public int[] getIndeces() {
			return this.getAtomIndeces();
		}

		public double[] getValues() {
			return this.getLineArray();
		}

		public SparseMatrixRow add(SparseMatrixRow b) {
			// A row of any other SparseMatrixRow class throws ClassCastException.
			return this.add((BMatrixLine)b);
		}

		public double dot(SparseMatrixRow b) {
			return this.dot((BMatrixLine)b);
		}

		public double dot(double[] v) {
			int[] atInd = this.getAtomIndeces();
			double[] val = this.getLineArray();
			double ret = 0.0;

			// v is a full Cartesian vector indexed atom*3+j, so atom 5 with j=1 reads v[16]; v
			// must cover the highest atom index.
			for(int i=0; i<atInd.length; i++)
				for(int j=0; j<3; j++)
					ret+=val[i*3+j]*v[atInd[i]*3+j];

			return ret;
		}

		public SparseMatrixRow scaleAndAdd(double sc, SparseMatrixRow b) {
			return this.scaleAndAdd(sc, (BMatrixLine)b);
		}

	} // BMatrixLine class

	protected void setIndeces(int[] indeces)
	{
		// The new indices are stored before the check, so on a mismatch they stay in place and the
		// exception is still thrown.
		this.indeces = indeces;
		if (bMatLine != null) {
			if (indeces.length*3 != bMatLine.lineElements.length) {
				throw new UnsupportedOperationException("Array mismatch.");
			}
		}
	}

	// B times B transposed
	SparseArray[] BBtMul(BMatrixLine[] bMat) {

		// For n rows this makes n*n dot calls, and each one merges index lists.
		SparseArray[] gMat = new SparseArray[bMat.length];

		for(int i=0; i<bMat.length; i++) {
			IntVector gMatLineInd = new IntVector();
			DoubleVector gMatLineArray = new DoubleVector();
			for(int j=0; j<bMat.length; j++) {
				double dot = bMat[i].dot(bMat[j]);
				// Row i keeps only the columns j with a nonzero product, so rows that share no
				// atoms leave gaps.
				if(dot!=0) {
					gMatLineInd.add(j);
					gMatLineArray.add(dot);
				}
			}
			gMat[i] = new SparseArray(gMatLineInd.toArray(), gMatLineArray.toArray());
		}
		return gMat;
	}

	///////////////// static stuff ///////////////////

	public static InternalCoordinate readFromString(String line, double[] coordinates) {
		// The first field is ignored, the second must be an exact constant name or valueOf throws
		// IllegalArgumentException, and every later field is an atom index. A four-field line
		// gives two indices.
		String[] arr = line.split("\t");

		Internals.InternalCoordinateType type = Internals.InternalCoordinateType.valueOf(arr[1]);
		int indexes[] = new int[arr.length-2];
		for (int i=0;i<indexes.length;i++) {
			indexes[i] = Integer.parseInt(arr[i+2]);
		}
		InternalCoordinate in = type.create(coordinates, indexes);
		return in;
	}

}
