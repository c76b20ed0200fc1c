/*
 * Models molecular internal coordinates over one flat Cartesian array, in which atom k holds x, y
 * and z at offsets 3k to 3k+2. The coordinates are single Cartesian components, bond lengths, bond
 * angles and their cosines, dihedrals, out-of-plane angles, and linear combinations of these. Each
 * class reads its atom tuple to give a value and a derivative row with three slots per atom, in
 * the order of its own index array. fillBMatrixLine writes that row into a BMatrixLine the object
 * keeps, and getBMatrixLine refills and returns it. The linear bends, the improper dihedral and
 * GeneralCombinedInternal get their rows from component coordinates and add coefficient-weighted
 * entries into the slots of the matching atoms. The enum builds a class from a type name, and the
 * static helpers b, bu, o and ou supply the shared bond vectors and cross products.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.linalg.JLinAlg;

import java.util.Vector;

/**
 * Groups the type codes, the coordinate classes and the vector helpers; it holds no instance state
 * of its own.
 */
public class Internals
{
    /**
     * Codes passed to setType; the three Cartesian axis codes are 17, 18 and 19, so subtracting
     * INTERNALTYPE_CARTESIAN_X gives the axis offset 0, 1 or 2 that InternalCartesian uses.
     */
    public static final int INTERNALTYPE_CARTESIAN = 0;
    public static final int INTERNALTYPE_CARTESIAN_X = INTERNALTYPE_CARTESIAN + 17;
    public static final int INTERNALTYPE_CARTESIAN_Y = INTERNALTYPE_CARTESIAN + 18;
    public static final int INTERNALTYPE_CARTESIAN_Z = INTERNALTYPE_CARTESIAN + 19;
    public static final int INTERNALTYPE_BONDLENGTH = 1;
    public static final int INTERNALTYPE_BONDANGLE = 2;
    public static final int INTERNALTYPE_DIHEDRAL = 3;
    public static final int INTERNALTYPE_OUTOFPLANE = 4;
    public static final int INTERNALTYPE_IMPROPERDIHEDRAL = 5;
    public static final int INTERNALTYPE_COSANGLE = 6;
    /**
     * GeneralCombinedInternal compares component types against this code to spot nested
     * combinations in getValue and toString.
     */
    public static final int INTERNALTYPE_COMBINED = 8;
    public static final int INTERNALTYPE_LINEARBEND_I = 9;
    public static final int INTERNALTYPE_LINEARBEND_II = 10;

	/**
	 * Maps a type name to the class it builds; create passes the coordinate array and tuple
	 * straight to that constructor, so the tuple must be long enough: BondLength reads two atoms,
	 * the angle types three, and Dihedral, OutOfPlane, Improper and both linear bends four. There
	 * is no Cartesian entry.
	 */
	public enum InternalCoordinateType {
		BondLength {
			public InternalBondLength create(double[] cartesianCoordinates, int[] indeces) {
				return new InternalBondLength(cartesianCoordinates, indeces);
			}
		},
		BondAngle {
			public InternalBondAngle create(double[] cartesianCoordinates, int[] indeces) {
				return new InternalBondAngle(cartesianCoordinates, indeces);
			}
		},
		Dihedral {
			public InternalDihedralAngle create(double[] cartesianCoordinates, int[] indeces) {
				return new InternalDihedralAngle(cartesianCoordinates, indeces);
			}
		},
		OutOfPlane {
			public InternalOutOfPlaneAngle create(double[] cartesianCoordinates, int[] indeces) {
				return new InternalOutOfPlaneAngle(cartesianCoordinates, indeces);
			}
		},
		Improper {
			public InternalImproperDihedral create(double[] cartesianCoordinates, int[] indeces) {
				return new InternalImproperDihedral(cartesianCoordinates, indeces);
			}
		},
		CosAngle {
			public InternalCosAngle create(double[] cartesianCoordinates, int[] indeces) {
				return new InternalCosAngle(cartesianCoordinates, indeces);
			}
		},
		Combination {
			public GeneralCombinedInternal create(double[] cartesianCoordinates, int[] indeces) {
				return new GeneralCombinedInternal(cartesianCoordinates, indeces);
			}
		},
		LinearBend1 {
			public InternalLinearBendI create(double[] cartesianCoordinates, int[] indeces) {
				return new InternalLinearBendI(cartesianCoordinates, indeces);
			}
		},
		LinearBend2 {
			public InternalLinearBendII create(double[] cartesianCoordinates, int[] indeces) {
				return new InternalLinearBendII(cartesianCoordinates, indeces);
			}
		};
		
		abstract public InternalCoordinate create(double[] cartesianCoordinates, int[] indeces);
	}

	/**
	 * A single x, y or z component of one atom, so its derivative row covers one atom and three
	 * slots.
	 */
	public static class InternalCartesian extends InternalCoordinate {
		
		/**
		 * Calls super.setType directly, which bypasses the axis check of this class and leaves the
		 * generic code 0; fillBMatrixLine throws for that code.
		 */
		protected InternalCartesian(final double[] cartesianCoordinates, final int[] indeces) {
			super(cartesianCoordinates, indeces);
			super.setType(INTERNALTYPE_CARTESIAN);
			bMatLine = new BMatrixLine(indeces, new double[3]);
		}
		
		/**
		 * The superclass gets a null tuple and the one-atom array is set afterwards; setType
		 * throws UnsupportedOperationException for any code other than the three axis codes.
		 */
		public InternalCartesian(final double[] cartesianCoordinates, final int index, final int type) {
			super(cartesianCoordinates, null);
			final int[] indeces = {index};
			setIndeces(indeces);
			setType(type);
			bMatLine = new BMatrixLine(indeces, new double[3]);
		}
		
		public void setType(final int type) {
			if((type != INTERNALTYPE_CARTESIAN_X) && (type != INTERNALTYPE_CARTESIAN_Y) && (type != INTERNALTYPE_CARTESIAN_Z))
				throw new UnsupportedOperationException("Invalid coordinate type.");
			super.setType(type);
		}
		
		/**
		 * The row is the unit vector along the chosen axis: for INTERNALTYPE_CARTESIAN_Y, j = 18 -
		 * 17 = 1 and the slots become 0, 1, 0. The generic code 0 would give j = -17, which is why
		 * it is rejected first.
		 */
		public double[] fillBMatrixLine(final double[] matrixLine) {
			if(getType() == INTERNALTYPE_CARTESIAN)
				throw new UnsupportedOperationException("Invalid coordinate type");
			
			final int j = getType() - INTERNALTYPE_CARTESIAN_X;
			for(int i = 0; i < matrixLine.length; i++) {
				matrixLine[i] = 0.0;
				if(i == j)
					matrixLine[j] = 1.0;
			}
			
			return matrixLine;
		}
		
		/**
		 * Reads the component straight from the array; for atom 4 and the Z code the offset is 4*3
		 * + 2 = 14.
		 */
		public double getValue() {
			final int j = getType() - INTERNALTYPE_CARTESIAN_X;
			return getCartesianCoordinates()[getAtomIndeces()[0] * 3 + j];
		}
		
		public BMatrixLine getBMatrixLine() {
			fillBMatrixLine(bMatLine.lineElements);
			return bMatLine;
		}
		
		/**
		 * Appends the axis offset, so the Z code yields "Cartesian2".
		 */
		public String getName() {
			return "Cartesian" + (getType() - INTERNALTYPE_CARTESIAN_X);
		}
	}

    /**
     * Distance between the first two atoms of the tuple.
     */
    public static class InternalBondLength extends InternalCoordinate {
	
	public InternalBondLength(double[] cartesianCoordinates, int[] indeces) {
	    super(cartesianCoordinates, indeces);
	    setType(INTERNALTYPE_BONDLENGTH);
	    // Three slots per atom. Every getBMatrixLine call refills and returns this same
	    // BMatrixLine, so a caller holding it sees its numbers change on the next call; the other
	    // classes here follow the same pattern.
	    bMatLine=new BMatrixLine(indeces, new double[indeces.length*3]);
	}
	
	public double[] fillBMatrixLine(double[] matrixLine) {
	    // Both following steps read matrixLine as an operand before writing it, so it must start
	    // at zero for the first atom to get +dUnit and the second -dUnit.
	    JLinAlg.VectClear(matrixLine);
	    // Unit vector along the difference of the two positions; the distance changes with one
	    // atom along this vector and with the other along its negative. Example: positions
	    // differing by (3, 4, 0) give a value of 5 and row entries of ±0.6, ±0.8 and 0.
	    double[] dUnit=JLinAlg.VectUnit(3,JLinAlg.vectSubtract(3,getCartesianCoordinates(),getAtomIndeces()[0]*3,getCartesianCoordinates(),getAtomIndeces()[1]*3),0,null);
	    JLinAlg.VectAdd(3,dUnit,0,matrixLine,0,matrixLine,0); //skip dUnit_neg
	    JLinAlg.vectSubtract(3,matrixLine,3,dUnit,0,matrixLine,3);
	    return matrixLine;
	}

	public BMatrixLine getBMatrixLine() {
	    fillBMatrixLine(bMatLine.lineElements);
	    return bMatLine;
	}

	/**
	 * Euclidean length of the same difference vector.
	 */
	public double getValue() {
	    return JLinAlg.VLength(JLinAlg.vectSubtract(3,getCartesianCoordinates(), getAtomIndeces()[0]*3, getCartesianCoordinates(), getAtomIndeces()[1]*3));  
	}
	
	public String getName() {
	    return InternalCoordinateType.BondLength.toString();
	}
    }
    
    /**
     * Cosine of the angle at the second atom between its bonds to the first and third atoms, with
     * the derivatives written out in full coordinates.
     */
    public static class InternalCosAngle extends InternalCoordinate {
	
	public InternalCosAngle(double[] cartesianCoordinates, int[] indeces) {
	    super(cartesianCoordinates,indeces);
	    setType(INTERNALTYPE_COSANGLE);
	    bMatLine=new BMatrixLine(indeces, new double[indeces.length*3]);
	}
	
	public double[] fillBMatrixLine(double[] matrixLine) {
	    double[] coords=this.getCartesianCoordinates();
	    int a1=this.getAtomIndeces()[0];
	    int a2=this.getAtomIndeces()[1];
	    int a3=this.getAtomIndeces()[2];
	    double x1=coords[a1*3];
	    double y1=coords[a1*3+1];
	    double z1=coords[a1*3+2];
	    double x2=coords[a2*3];
	    double y2=coords[a2*3+1];
	    double z2=coords[a2*3+2];
	    double x3=coords[a3*3];
	    double y3=coords[a3*3+1];
	    double z3=coords[a3*3+2];
		// Each squared-length term expands to (x1-x2)^2 + (y1-y2)^2 + (z1-z2)^2, so the -0.5
		// powers are 1/|r1-r2| and 1/|r3-r2|, and (2*x1-2*x2)/2 is x1-x2. dx1 is the derivative of
		// dot/(|r1-r2||r3-r2|) by x1, and both bond lengths must be nonzero for the powers to stay
		// finite.
		final double dx1 = (x3 - x2) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -1.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) * (2 * x1 - 2 * x2) / 2;
		final double dy1 = (y3 - y2) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -1.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) * (2 * y1 - 2 * y2) / 2;
		final double dz1 = (z3 - z2) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -1.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) * (2 * z1 - 2 * z2) / 2;
		// Derivatives for the central atom. The value depends only on position differences, so on
		// each axis the three derivatives add to zero. Example: centre at the origin, first atom
		// at (1,0,0) and third at (0,1,0) give dot 0, both lengths 1, and the row (0,1,0, -1,-1,0,
		// 1,0,0).
		final double dx2 = (-x3 + 2 * x2 - x1) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -1.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) * (-2 * x1 + 2 * x2) / 2 -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -1.5) * (-2 * x3 + 2 * x2) / 2;
		final double dy2 = (-y3 + 2 * y2 - y1) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -1.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) * (-2 * y1 + 2 * y2) / 2 -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -1.5) * (-2 * y3 + 2 * y2) / 2;
		final double dz2 = (-z3 + 2 * z2 - z1) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -1.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) * (-2 * z1 + 2 * z2) / 2 -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -1.5) * (-2 * z3 + 2 * z2) / 2;
		// Mirror of the first-atom terms with atoms 1 and 3 exchanged.
		final double dx3 = (x1 - x2) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -1.5) * (2 * x3 - 2 * x2) / 2;
		final double dy3 = (y1 - y2) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -1.5) * (2 * y3 - 2 * y2) / 2;
		final double dz3 = (z1 - z2) *
				Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
				Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -0.5) -
				((x1 - x2) * (x3 - x2) + (y1 - y2) * (y3 - y2) + (z1 - z2) * (z3 - z2)) *
						Math.pow(x1 * x1 - 2 * x1 * x2 + x2 * x2 + y1 * y1 - 2 * y1 * y2 + y2 * y2 + z1 * z1 - 2 * z1 * z2 + z2 * z2, -0.5) *
						Math.pow(x3 * x3 - 2 * x3 * x2 + x2 * x2 + y3 * y3 - 2 * y3 * y2 + y2 * y2 + z3 * z3 - 2 * z3 * z2 + z2 * z2, -1.5) * (2 * z3 - 2 * z2) / 2;
	    // Slots follow the tuple order (first, central, third atom), three each.
	    matrixLine[0]=dx1;
	    matrixLine[1]=dy1;
	    matrixLine[2]=dz1;
	    matrixLine[3]=dx2;
	    matrixLine[4]=dy2;
	    matrixLine[5]=dz2;
	    matrixLine[6]=dx3;
	    matrixLine[7]=dy3;
	    matrixLine[8]=dz3;
	    return matrixLine;
	}

	public BMatrixLine getBMatrixLine() {
	    fillBMatrixLine(bMatLine.lineElements);
	    return bMatLine;
	}

	public double getValue() {
	    double[] coords=this.getCartesianCoordinates();
	    int a1=this.getAtomIndeces()[0];
	    int a2=this.getAtomIndeces()[1];
	    int a3=this.getAtomIndeces()[2];

	    // Unit vectors from the central atom via bu, which leaves a zero-length bond as a zero
	    // vector and so gives a cosine of 0 in that case.
	    double[] u1=Internals.bu(a2, a1, coords, new double[3]);
	    double[] u2=Internals.bu(a2, a3, coords, new double[3]);
	    double cos=JLinAlg.VDot(u1,u2);
	    // Rounding can push the dot product of two unit vectors slightly outside [-1, 1]; the
	    // clamp keeps the result a valid cosine.
	    cos=Math.max(-1,Math.min(1,cos));
	    return cos;  
	}

	public String getName() {
	    return InternalCoordinateType.CosAngle.toString();
	}
    }

    /**
     * Angle at the second atom, in radians from 0 to π.
     */
    public static class InternalBondAngle extends InternalCoordinate {
	
	public InternalBondAngle(double[] cartesianCoordinates, int[] indeces) {
	    super(cartesianCoordinates, indeces);
	    setType(INTERNALTYPE_BONDANGLE);
	    bMatLine=new BMatrixLine(indeces, new double[indeces.length*3]);
	}
	
	/**
	 * Derivatives come from the unit normal w of the plane of both bonds: the first atom gets (v1
	 * x w)/|v1|^2 and the third (w x v2)/|v2|^2. Example: centre at the origin, first atom
	 * (1,0,0), third (0,1,0): w = (0,0,1), first-atom slots (0,-1,0), third (-1,0,0), centre
	 * (1,1,0). Moving either outer atom along its slots widens the right angle.
	 */
	public double[] fillBMatrixLine(double[] matrixLine) {
	    double[] coords=this.getCartesianCoordinates();
	    int a1=this.getAtomIndeces()[0];
	    int a2=this.getAtomIndeces()[1];
	    int a3=this.getAtomIndeces()[2];

	    double[] v1=Internals.b(a2, a1, coords, new double[3]);
	    double[] v2=Internals.b(a2, a3, coords, new double[3]);
	    // For three collinear atoms the cross product is zero, ou leaves it unscaled, and every
	    // slot of the row ends up zero.
	    double[] w=Internals.ou(v1, v2, new double[3]);
	    double v1v1 = JLinAlg.VDot(v1, v1);
	    double v2v2 = JLinAlg.VDot(v2, v2);
	    double[] der=Internals.o(v1, w, new double[3]);

	    matrixLine[0] = der[0]/v1v1;
	    matrixLine[1] = der[1]/v1v1;
	    matrixLine[2] = der[2]/v1v1;

	    // der is no longer needed once the first-atom slots are written, and o may write into it
	    // because it is neither w nor v2.
	    der=Internals.o(w, v2, der);//reuse der vector
	    matrixLine[6] = der[0]/v2v2;
	    matrixLine[7] = der[1]/v2v2;
	    matrixLine[8] = der[2]/v2v2;

	    matrixLine[3] = -matrixLine[0]-matrixLine[6];//atom2 is between atom1 and atom3, thus the sum of the atom1 and atom3 derivatives equal to the negative of atom2
	    matrixLine[4] = -matrixLine[1]-matrixLine[7];
	    matrixLine[5] = -matrixLine[2]-matrixLine[8];
	    return matrixLine;
	}


	public BMatrixLine getBMatrixLine() {
	    fillBMatrixLine(bMatLine.lineElements);
	    return bMatLine;
	}


	public double getValue() {
	    double[] coords=this.getCartesianCoordinates();
	    int a1=this.getAtomIndeces()[0];
	    int a2=this.getAtomIndeces()[1];
	    int a3=this.getAtomIndeces()[2];

	    double[] u1=Internals.bu(a2, a1, coords, new double[3]);
	    double[] u2=Internals.bu(a2, a3, coords, new double[3]);
	    double cos=JLinAlg.VDot(u1,u2);
	    cos=Math.max(-1,Math.min(1,cos));
	    // acos of the clamped cosine, so the result lies in [0, π]; the example above gives π/2.
	    return Math.acos(cos);  
	}

	public String getName() {
	    return InternalCoordinateType.BondAngle.toString();
	}
    }
    
    /**
     * Sum of the angles (first, second, fourth) and (third, second, fourth) of a four-atom tuple,
     * with the two angle rows merged into one twelve-slot row.
     */
    public static class InternalLinearBendI extends InternalCoordinate implements CombinedInternalCoordinate {
	private InternalCoordinate[] ic=null;
	private double[] c=null;

	public InternalLinearBendI(double[] cartesianCoordinates, int[] indeces) {
	    super(cartesianCoordinates, indeces);
	    setType(INTERNALTYPE_LINEARBEND_I);
	    bMatLine=new BMatrixLine(indeces, new double[indeces.length*3]);
	    // This local array shadows the field of the same name; the field receives it only through
	    // setComponentInternals below.
	    InternalCoordinate[] ic=new InternalBondAngle[2];
	    // For the tuple (p, q, r, s) the components are the angles p-q-s and r-q-s, both centred
	    // on q.
	    int[] ind1=new int[3];
	    ind1[0]=indeces[0];
	    ind1[1]=indeces[1];
	    ind1[2]=indeces[3];
	    ic[0]=new InternalBondAngle(cartesianCoordinates, ind1);

	    int[] ind2=new int[3];
	    ind2[0]=indeces[2];
	    ind2[1]=indeces[1];
	    ind2[2]=indeces[3];
	    ic[1]=new InternalBondAngle(cartesianCoordinates, ind2);

	    // Both weights are 1, so the value is the plain sum until the weights are replaced or
	    // normalized.
	    double[] c={1.0,1.0};
	    setComponentInternals(ic);
	    setComponentCoefficients(c);
	}

	public void setType(int type) {
	    super.setType(type);
	}

	/**
	 * Component rows list their atoms as (outer, q, s), while the merged row lists p, q, r, s.
	 * Slots for p come only from the first angle and slots for r only from the second, while q and
	 * s add both.
	 */
	public double[] fillBMatrixLine(double[] matrixLine) {
	    BMatrixLine b1=getComponentInternals()[0].getBMatrixLine();
	    BMatrixLine b2=getComponentInternals()[1].getBMatrixLine();
	    double[] c=getComponentCoefficients();
	    matrixLine[0]=c[0]*b1.lineElements[0];
	    matrixLine[1]=c[0]*b1.lineElements[1];
	    matrixLine[2]=c[0]*b1.lineElements[2];

	    // Atom q sits at slots 3 to 5 in both components.
	    matrixLine[3]=c[0]*b1.lineElements[3]+c[1]*b2.lineElements[3];
	    matrixLine[4]=c[0]*b1.lineElements[4]+c[1]*b2.lineElements[4];
	    matrixLine[5]=c[0]*b1.lineElements[5]+c[1]*b2.lineElements[5];

	    matrixLine[6]=c[1]*b2.lineElements[0];
	    matrixLine[7]=c[1]*b2.lineElements[1];
	    matrixLine[8]=c[1]*b2.lineElements[2];

	    // Atom s comes from slots 6 to 8 of both components.
	    matrixLine[9]= c[0]*b1.lineElements[6]+c[1]*b2.lineElements[6];
	    matrixLine[10]=c[0]*b1.lineElements[7]+c[1]*b2.lineElements[7];
	    matrixLine[11]=c[0]*b1.lineElements[8]+c[1]*b2.lineElements[8];	


	    return matrixLine;
	}

	public BMatrixLine getBMatrixLine() {
	    fillBMatrixLine(bMatLine.lineElements);
	    return bMatLine;
	}

	/**
	 * Weighted sum of the two angle values, each recomputed from the current coordinates.
	 */
	public double getValue() {
	    double[] c=getComponentCoefficients();
	    return c[0]*getComponentInternals()[0].getValue()+c[1]*getComponentInternals()[1].getValue();
	}

	public double[] getComponentCoefficients() {
	    return c;
	}

	public InternalCoordinate[] getComponentInternals() {
	    return ic;
	}

	public void setComponentCoefficients(double[] componentCoefficients) {
	    this.c=componentCoefficients;
	}

	/**
	 * Rescales the stored weight array in place, so later values and rows use the new weights; the
	 * constructor's 1 and 1 each become 1/√2, about 0.7071.
	 */
	public boolean normalizeCoefficients() {
	    return JLinAlg.VectNormalize(c.length, c, 0, c, 0);
	}

	public void setComponentInternals(InternalCoordinate[] componentInternals) {
	    this.ic=componentInternals;
	}

	public String getName() {
	    return InternalCoordinateType.LinearBend1.toString();
	}
    }


    /**
     * Half the difference of two dihedrals over the same four atoms, with their rows merged into
     * one twelve-slot row.
     */
    public static class InternalLinearBendII extends InternalCoordinate implements CombinedInternalCoordinate {
	private InternalCoordinate[] ic=null;
	private double[] c=null;

	public InternalLinearBendII(double[] cartesianCoordinates, int[] indeces) {
	    super(cartesianCoordinates, indeces);
	    setType(INTERNALTYPE_LINEARBEND_II);
	    bMatLine=new BMatrixLine(indeces, new double[indeces.length*3]);
	    ic=new InternalCoordinate[2];
	    // For the tuple (p, q, r, s) the first dihedral runs p-q-s-r and the second r-q-s-p, so
	    // both share the central bond q-s and swap their end atoms.
	    int[] ind1=new int[4];
	    ind1[0]=indeces[0];
	    ind1[1]=indeces[1];
	    ind1[2]=indeces[3];
	    ind1[3]=indeces[2];
	    ic[0]=new InternalDihedralAngle(cartesianCoordinates, ind1);

	    int[] ind2=new int[4];
	    ind2[0]=indeces[2];
	    ind2[1]=indeces[1];
	    ind2[2]=indeces[3];
	    ind2[3]=indeces[0];
	    ic[1]=new InternalDihedralAngle(cartesianCoordinates, ind2);

	    // Weights are assigned to the field directly, so the value is half the first dihedral
	    // minus half the second.
	    c=new double[2];
	    c[0]= 0.5;
	    c[1]=-0.5;
	}
	
	public void setType(int type) {
	    super.setType(type);
	}

	/**
	 * Component slots follow their own tuples: the first lists p, q, s, r and the second r, q, s,
	 * p, at offsets 0, 3, 6 and 9. Each merged slot adds the matching atom from both: p from
	 * offsets 0 and 9, q from 3 in both, r from 9 and 0, s from 6 in both.
	 */
	public double[] fillBMatrixLine(double[] matrixLine) {
	    BMatrixLine b1=getComponentInternals()[0].getBMatrixLine();
	    BMatrixLine b2=getComponentInternals()[1].getBMatrixLine();
	    double[] c=getComponentCoefficients();
	    matrixLine[0]=c[0]*b1.lineElements[0]+c[1]*b2.lineElements[9];
	    matrixLine[1]=c[0]*b1.lineElements[1]+c[1]*b2.lineElements[10];
	    matrixLine[2]=c[0]*b1.lineElements[2]+c[1]*b2.lineElements[11];

	    matrixLine[3]= c[0]*b1.lineElements[3]+c[1]*b2.lineElements[3];
	    matrixLine[4]= c[0]*b1.lineElements[4]+c[1]*b2.lineElements[4];
	    matrixLine[5]= c[0]*b1.lineElements[5]+c[1]*b2.lineElements[5];

	    matrixLine[6]= c[0]*b1.lineElements[9]  +c[1]*b2.lineElements[0];
	    matrixLine[7]= c[0]*b1.lineElements[10]+c[1]*b2.lineElements[1];
	    matrixLine[8]= c[0]*b1.lineElements[11]+c[1]*b2.lineElements[2];

	    matrixLine[9]= c[0]*b1.lineElements[6]+c[1]*b2.lineElements[6];
	    matrixLine[10]=c[0]*b1.lineElements[7]+c[1]*b2.lineElements[7];
	    matrixLine[11]=c[0]*b1.lineElements[8]+c[1]*b2.lineElements[8];

	    return matrixLine;
	}

	public BMatrixLine getBMatrixLine() {
	    fillBMatrixLine(bMatLine.lineElements);
	    return bMatLine;
	}

	/**
	 * Weighted sum of the two dihedral values at the current coordinates.
	 */
	public double getValue() {
	    double[] c=getComponentCoefficients();
	    return c[0]*getComponentInternals()[0].getValue()+c[1]*getComponentInternals()[1].getValue();
	}

	public double[] getComponentCoefficients() {
	    return c;
	}

	public InternalCoordinate[] getComponentInternals() {
	    return ic;
	}

	public void setComponentCoefficients(double[] componentCoefficients) {
	    this.c=componentCoefficients;
	}

	public boolean normalizeCoefficients() {
	    return JLinAlg.VectNormalize(c.length, c, 0, c, 0);
	}

	public void setComponentInternals(InternalCoordinate[] componentInternals) {
	    this.ic=componentInternals;
	}

	public String getName() {
	    return InternalCoordinateType.LinearBend2.toString();
	}
    }


    /**
     * Linear combination of arbitrary component coordinates, whose atom tuple is the sorted union
     * of its own tuple and every component's atoms. It is either built up with add and then
     * finalized, or handed complete arrays by a constructor. Finalizing fixes the atom list, the
     * slot map and the row buffer, after which add and both component setters throw. Most
     * accessors finalize first, so the first read also finalizes.
     */
    public static class GeneralCombinedInternal extends InternalCoordinate implements CombinedInternalCoordinate {
	private InternalCoordinate[] ic=null;
	private double[] c=null;
	/**
	 * reverseIndeces[i][j] is the position of component i's atom j in this object's sorted atom
	 * list, used to scatter component rows into the merged row.
	 */
	private int[][] reverseIndeces=null;
	/**
	 * Collects components passed to add; init creates it only when no component array was given.
	 */
	private Vector<InternalCoordinate> internalVec=null;
	/**
	 * Atom indices in first-seen order: the constructor tuple, if any, then each new component
	 * atom.
	 */
	private IntVector indexVec=null;
	/**
	 * Collects weights passed to add; init creates it only when no weight array was given.
	 */
	private DoubleVector coeffVec=null;
	/**
	 * Set once the atom list and slot map exist; from then on add, setComponentCoefficients and
	 * setComponentInternals throw.
	 */
	private boolean finalized=false;

	/**
	 * ctor for the most general case, with only the cartesian coordinates. After initialization one has to specify the components (coefficients and internals pairs) in order to be able to use it. 
	 * Updating the internal coordinates with a new set of cartesians happens automatically, but after modifying the components, the control for validation is in your hands and must call finalize. 
	 * These steps ensures the synchronized update of the indeces array and the reverse indeces matrix
	 * @param cartesianCoordinates
	 */
	public GeneralCombinedInternal(final double[] cartesianCoordinates) {
		super(cartesianCoordinates, null);
		setType(INTERNALTYPE_COMBINED);
		if(ic != null)
			System.err.println("Internal error in Combined");
		init();
	}

	/**
	 * ctor for the normal case, when a valid tuple is given by atomIndeces. After initialization one has the option to add additional components (coefficients and internals pairs), 
	 * but after modifying an already existing component member, the control for validation is in your hands and must call finalize. 
	 * Updating the internal coordinates with a new set of cartesians happens automatically
	 * These steps ensures the synchronized update of the indeces array and the reverse indeces matrix
	 * @param cartesianCoordinates
	 * @param indeces
	 */
	public GeneralCombinedInternal(final double[] cartesianCoordinates, final int[] indeces) {
		super(cartesianCoordinates, indeces);
		setType(INTERNALTYPE_COMBINED);
		init();
	}
	
	/**
	 * ctor for the case when a valid set of internal-coefficient pairs are given. The object is finalized on construction.
	 * Updating the internal coordinates with a new set of cartesians happens automatically
	 * 
	 * @param cartesianCoordinates
	 * @param ic
	 * @param c
	 */
	public GeneralCombinedInternal(final double[] cartesianCoordinates, final InternalCoordinate[] ic, final double[] c) {
		super(cartesianCoordinates, null);
		// The arrays are kept as given, not copied, and init finalizes at once.
		this.ic = ic;
		this.c = c;
		setType(INTERNALTYPE_COMBINED);
		init();
	}
	
	/**
	 * ctor for the case when a valid set of internal-coefficient pairs are given. The object is finalized on construction.
	 * Updating the internal coordinates with a new set of cartesians happens automatically
	 * 
	 * @param cartesianCoordinates
	 * @param ic
	 * @param c
	 * @param indeces
	 */
	public GeneralCombinedInternal(final double[] cartesianCoordinates, final InternalCoordinate[] ic, final double[] c, final int[] indeces) {
		super(cartesianCoordinates,indeces);
		this.ic = ic;
		this.c = c;
		setType(INTERNALTYPE_COMBINED);
		init();
	}

	/**
	 * lists the components with their coefficients, followed by the value
	 */
	@Override
	public String toString() {
		// Throws when weights and components differ in number. Nested combinations print only as
		// "COMBINATION" with their weight, and the last line holds the current value.
		final StringBuilder out = new StringBuilder();
		out.append(InternalCoordinateType.Combination.toString() + ":");
		final InternalCoordinate []q = getComponentInternals();
		final double []c = getComponentCoefficients();
		if(c.length != q.length)
			throw new UnsupportedOperationException("Length mismatch in toString");
		for(int i=0;i<q.length;i++) {
			if(q[i].getType() == INTERNALTYPE_COMBINED)
				out.append("\n" + c[i] + " COMBINATION");
			else
				out.append("\n" + c[i] + "\t" + q[i].toString());
		}
		out.append("\n" + "Value:" + "\t" + getValue());
		return out.toString();
	}
	
	/**
	 * works only before the object is finalized
	 * @param internalCoordinate
	 * @param coefficient
	 */
	public void add(final InternalCoordinate internalCoordinate, final double coefficient) {
		// Appends a component and its weight in parallel; the pairs become arrays at finalize, and
		// a component added twice is kept as two entries.
		if(finalized)
			throw new UnsupportedOperationException("This combined internal has already been finalized...");
		else {
			internalVec.add(internalCoordinate);
			coeffVec.add(coefficient);
		}
	}

	/*
	 * ctor subfunctionality
	 */
	private void init() {
		// A given component array means the object is complete, so it is finalized and its slot
		// map built now; otherwise the builder is created for add.
		if(ic != null)
			finalized = true;
		else
			internalVec = new Vector<InternalCoordinate>();
		if(c == null)
			coeffVec = new DoubleVector();
		// Seeding with the constructor tuple keeps those atoms in the merged list even when no
		// component uses them.
		final int[] indeces = getAtomIndeces();
		if(indeces != null)
			indexVec = new IntVector(indeces);
		else
			indexVec = new IntVector();
		
		if(ic != null)
			setupIndeces();
	}
	
	/**
	 * only works once if the object was not already finalized
	 */
	public void finalize() {
		// Builds the slot map only on the first call, and later calls do nothing, so the atom list
		// is fixed by the components present at that moment.
		if(!finalized)
			setupIndeces();
		finalized = true;
	}

	/**
	 * Turns collected components into an array unless one was supplied, merges all atom indices,
	 * sorts them, remaps the slot table to the sorted order and sizes the row buffer to match.
	 */
	private void setupIndeces() {
		if(ic == null) {
			ic = new InternalCoordinate[internalVec.size()];
			internalVec.toArray(ic);
		}
		else {
			for(int i = 0; i < ic.length; i++) {
				
			}
		}
		
		reverseIndeces = new int[ic.length][];
		for(int i = 0; i < ic.length; i++) {
			final int [] indx = ic[i].getAtomIndeces();
			reverseIndeces[i] = new int[indx.length];
			for(int j = 0; j < indx.length; j++) {
				// indexOf finds an atom already listed, so an atom shared by several components
				// gets one slot and their derivatives add up there. Example: components on atoms
				// (5,2,7) and (2,9) with no tuple give the list 5, 2, 7, 9 and slots {0,1,2} and
				// {1,3}.
				int pos = indexVec.indexOf(indx[j]);
				if(pos == -1) {
					pos = indexVec.size();
					indexVec.add(indx[j]);
				}
				reverseIndeces[i][j] = pos;
			}
		}
		// After sorting, the example list reads 2, 5, 7, 9 and the slots become {1,0,2} and {0,3};
		// the sorted list becomes this object's atom tuple.
		int [] indx = indexVec.toArray();
		final IndxSort is = new IndxSort(indx, reverseIndeces);
		reverseIndeces = is.getReverseIndeces();
		setIndeces(indx = is.getIndx());
		finalized = true;
		// Weights from add are used only when no weight array was set.
		if((c == null) && (coeffVec != null))
			c = coeffVec.toArray();
		// Three slots per merged atom, which makes 12 for the four atoms of the example.
		bMatLine = new BMatrixLine(getAtomIndeces(), new double[getAtomIndeces().length * 3]);
	}
	
	/**
	 * Sorts an atom index array through the isGreater and swap callbacks of JLinAlg.quickSort
	 * while tracking where each entry came from. It then rewrites the slot table in place so that
	 * every slot still points to the same atom.
	 */
	private class IndxSort implements JLinAlg.Sortable {
		int[] sortedIndxforIndx = null;
		int[] indx = null;
		int [][]reverseIndeces = null;
		public int[][] getReverseIndeces() {
			return reverseIndeces;
		}
		public int[] getIndx() {
			return indx;
		}
		
		IndxSort(final int []indx, final int [][]reverseIndeces) {
			sortedIndxforIndx = new int[indx.length];
			this.indx = indx;
			this.reverseIndeces = reverseIndeces;
			for(int i = 0; i < sortedIndxforIndx.length; i++)
				sortedIndxforIndx[i] = i;
			
			// ri maps an old position to its new one. sortedIndxforIndx starts as the identity and
			// is swapped alongside indx, so it maps a new position back to the old one. In the
			// example both end as 1, 0, 2, 3.
			final int[] ri = new int[sortedIndxforIndx.length];
			JLinAlg.quickSort(0, indx.length - 1, this);
			for(int i = 0; i < sortedIndxforIndx.length; i++)
				ri[sortedIndxforIndx[i]] = i;
			for(int i = 0; i < reverseIndeces.length; i++)
				for(int j = 0; j < reverseIndeces[i].length; j++)
					reverseIndeces[i][j] = ri[reverseIndeces[i][j]];
		}
		
		@Override
		public boolean isGreater(int i, int j) {
			return indx[i] > indx[j];
		}

		@Override
		public void swap(int i, int j) {
			// Swaps the index and its origin together so the two arrays stay aligned.
			int ti = indx[i];
			indx[i] = indx[j];
			indx[j] = ti;
			ti = sortedIndxforIndx[i];
			sortedIndxforIndx[i] = sortedIndxforIndx[j];
			sortedIndxforIndx[j] = ti;
		}
	}

	public void setType(int type) {
	    super.setType(type);
	}

	@Override
	public void setCartesianCoordinates(final double[] cartesianCoordinates) {
		// Hands the new coordinates to each component, and values and rows come from the
		// components. Reading the component array finalizes this object.
		final InternalCoordinate []ci = getComponentInternals();
		for(int i = 0; i < ci.length; i++)
			ci[i].setCartesianCoordinates(cartesianCoordinates);
	}

	/**
	 * Scatters each component row into the merged row: slot j of component i goes to merged atom
	 * reverseIndeces[i][j], weighted by c[i]. The clear is needed because every slot accumulates
	 * with +=.
	 */
	public double[] fillBMatrixLine(double[] matrixLine) {
		finalize();
		JLinAlg.VectClear(matrixLine);
		for(int i = 0; i < getComponentInternals().length; i++) {
			final InternalCoordinate ic = getComponentInternals()[i];
			final double []compBMLine = ic.getBMatrixLine().getLineArray();
			int[] idx = ic.getAtomIndeces();
			for(int j = 0; j < idx.length; j++) {
				// In the example, atom 2 is slot 1 of the first component and slot 0 of the
				// second, and both land in merged slot 0, offsets 0 to 2.
				final int iidx = reverseIndeces[i][j];
				matrixLine[iidx * 3] += c[i] * compBMLine[j * 3];
				matrixLine[iidx * 3 + 1] += c[i] * compBMLine[j * 3 + 1];
				matrixLine[iidx * 3 + 2] += c[i] * compBMLine[j * 3 + 2];
			}
		}
	    return matrixLine;
	}

	public BMatrixLine getBMatrixLine() {
		// setupIndeces allocates bMatLine to fit the merged atom list, so finalizing must come
		// before the buffer is filled.
		finalize();
		fillBMatrixLine(bMatLine.lineElements);
	    return bMatLine;
	}

	/**
	 * Components typed INTERNALTYPE_COMBINED add nothing to this sum; every other component
	 * contributes its weight times its value.
	 */
	public double getValue() {
		finalize();
		double val = 0.0;
		for(int i = 0; i < getComponentInternals().length; i++)
			if(getComponentInternals()[i].getType() != INTERNALTYPE_COMBINED)
				val += c[i] * getComponentInternals()[i].getValue();
		return val;
	}

	public double[] getComponentCoefficients() {
		finalize();
		return c;
	}

	public InternalCoordinate[] getComponentInternals() {
		finalize();
	    return ic;
	}

	/**
	 * Throws once finalized. Otherwise it stores the weights and then finalizes, so components
	 * must be set or added before this call.
	 */
	public void setComponentCoefficients(final double[] componentCoefficients) {
		if(finalized)
			throw new UnsupportedOperationException("This combined internal has already been finalized...");
		else
			this.c = componentCoefficients;
		finalize();
	}

	/**
	 * Scales the weights in place and reports false when their length is still below 1 - 1e-8
	 * afterwards.
	 */
	public boolean normalizeCoefficients() {
		JLinAlg.VectNormalize(c.length, c, 0, c, 0);
		if(JLinAlg.VLength(c) < (1.0 - 1e-8))
			return false;
        return true;
	}

	/**
	 * Throws once finalized; it does not finalize itself, and a set array takes precedence over
	 * components collected by add.
	 */
	public void setComponentInternals(final InternalCoordinate[] componentInternals) {
		if(finalized)
			throw new UnsupportedOperationException("This combined internal has already been finalized...");
		else
			this.ic = componentInternals;
	}
	
	public String getName() {
		return InternalCoordinateType.Combination.toString();
	}
    }

    /**
     * Signed torsion angle of a four-atom chain about its central bond, in radians between -π and
     * π.
     */
    public static class InternalDihedralAngle extends InternalCoordinate {
	public InternalDihedralAngle(double[] cartesianCoordinates, int[] indeces) {
	    super(cartesianCoordinates, indeces);
	    setType(INTERNALTYPE_DIHEDRAL);
	    bMatLine=new BMatrixLine(indeces, new double[indeces.length*3]);
	}
	
	// derivatives of the dihedral angle with respect to the coordinates of the four atoms
	public double[] fillBMatrixLine(double[] matrixLine) {
	    double[] coords=this.getCartesianCoordinates();
	    int a1=this.getAtomIndeces()[0];
	    int a2=this.getAtomIndeces()[1];
	    int a3=this.getAtomIndeces()[2];
	    int a4=this.getAtomIndeces()[3];

	    // Bond vectors along the chain; the central one is normalized and its length kept in lb23.
	    // lb23 and the squared lengths of w1 and w2 divide below, so the central bond needs a
	    // length and neither end triple may be collinear.
	    final double []b12=Internals.b(a1, a2, coords, new double[3]);
	    double []ub23=Internals.b(a2, a3, coords, new double[3]);
	    double lb23=JLinAlg.VLength(ub23);
	    ub23=JLinAlg.VectScale(ub23,1.0/lb23,ub23);
	    final double []b34= Internals.b(a3, a4, coords, new double[3]);

	    double [] w1=Internals.o(b12, ub23, new double[3]);
	    double l2w1=JLinAlg.VDot(w1,w1);

	    // First atom: -w1/|w1|^2, where w1 is the first bond crossed with the unit central bond.
	    JLinAlg.VectScale(3, w1, 0, -1 / l2w1, matrixLine, 0);
	    double [] w2=Internals.o(ub23, b34, new double[3]);
	    double l2w2=JLinAlg.VDot(w2,w2);

	    // Fourth atom: w2/|w2|^2 into slots 9 to 11.
	    JLinAlg.VectScale(3, w2, 0, 1 / l2w2, matrixLine, 9);
	    // Second atom: -sc1 times the first-atom slots plus sc2 times the fourth-atom slots. sc1
	    // and sc2 come from the projections of the end bonds on the central bond, relative to its
	    // length.
	    double sc1=(lb23+JLinAlg.VDot(b12, ub23)) / lb23;
	    JLinAlg.VectScale(3, matrixLine, 0, -sc1, matrixLine, 3);
	    double sc2=JLinAlg.VDot(b34,ub23)/lb23;

	    // Adds sc2 times slots 9 to 11 onto slots 3 to 5, so it must follow both end-atom blocks.
	    JLinAlg.VectScaleAndAdd(3, matrixLine, 3, sc2, matrixLine, 9, matrixLine, 3);
	    // Third atom from the per-axis zero sum that a rigid shift requires, which needs the other
	    // three blocks filled first.
	    matrixLine[6]=-matrixLine[0] - matrixLine[3] -matrixLine[9];
	    matrixLine[7]=-matrixLine[1] - matrixLine[4] -matrixLine[10];
	    matrixLine[8]=-matrixLine[2] - matrixLine[5] -matrixLine[11];
	    return matrixLine;
	}


	public BMatrixLine getBMatrixLine() {
	    fillBMatrixLine(bMatLine.lineElements);
	    return bMatLine;
	}


	/**
	 * With the second atom at the origin, the third at (0,0,1) and the first at (1,0,0), a fourth
	 * atom at (1,0,1) gives 0 and one at (-1,0,1) gives π.
	 */
	public double getValue() {
	    double[] coords=this.getCartesianCoordinates();
	    int a1=this.getAtomIndeces()[0];
	    int a2=this.getAtomIndeces()[1];
	    int a3=this.getAtomIndeces()[2];
	    int a4=this.getAtomIndeces()[3];
	    final double []b12=Internals.b(a1, a2, coords, new double[3]);
	    double []ub23=Internals.bu(a2, a3, coords, new double[3]);
	    final double []b34= Internals.b(a3, a4, coords, new double[3]);


	    final double [] wu1 =Internals.ou(b12, ub23, new double[3]);
	    final double [] wu2 =Internals.ou(ub23,b34, new double[3]);
	    final double x=JLinAlg.VDot(wu1,wu2);//cosine
	    final double y=JLinAlg.VDot(Internals.o(wu1, wu2, new double[3]),ub23);//sine

	    // atan2 keeps the sign of the sine, so mirror-image chains get angles of opposite sign.
	    return Math.atan2(Math.min(1,Math.max(-1,y)),Math.min(1,Math.max(-1,x)));
	}

	@Override
	public double checkValueChange(final double valueChange) {
		final double pi = Math.PI;
		double vch = valueChange;
		while(vch > pi)
			vch -= 2.0 * pi;
		while(vch < -pi)
			vch += 2.0 * pi;
		return vch;
	}		

	public String getName() {
	    return InternalCoordinateType.Dihedral.toString();
	}
    }


    /**
     * Signed angle, from -π/2 to π/2, by which the fourth atom's bond from the central second atom
     * leaves the plane of the other two bonds.
     */
    public static class InternalOutOfPlaneAngle extends InternalCoordinate {
	public InternalOutOfPlaneAngle(double[] cartesianCoordinates, int[] indeces) {
	    super(cartesianCoordinates, indeces);
	    setType(INTERNALTYPE_OUTOFPLANE);
	    bMatLine=new BMatrixLine(indeces, new double[indeces.length*3]);
	}
	// derivatives of the angle between bond a2->a4 and the plane of a1, a2, a3
	public double[] fillBMatrixLine(double[] matrixLine) {
	    double[] coords=this.getCartesianCoordinates();
	    int a1=this.getAtomIndeces()[0];
	    int a2=this.getAtomIndeces()[1];
	    int a3=this.getAtomIndeces()[2];
	    int a4=this.getAtomIndeces()[3];

	    //a1,a3 and a4 must be connected to a2

	    final double []b21=Internals.b(a2, a1, coords, new double[3]);//a2->a1 or a2->a3
	    final double lb21=JLinAlg.VLength(b21);
	    // Unit bond vectors are kept beside the raw ones, whose lengths divide the formulas below.
	    final double []bu21=JLinAlg.VectScale(b21,1.0/lb21,new double[3]);

	    final double []b23=Internals.b(a2, a3, coords, new double[3]);//a2->a1 or a2->a3
	    final double lb23=JLinAlg.VLength(b23);
	    final double []bu23=JLinAlg.VectScale(b23,1.0/lb23,new double[3]);


	    // Unit normal of the plane, with lw1 kept: lw1/(lb21*lb23) is the sine of the in-plane
	    // angle, which must be nonzero.
	    double []wu1=Internals.o(b21, b23, new double[3]);
	    final double lw1=JLinAlg.VLength(wu1);
	    JLinAlg.VectScale(wu1, 1.0 / lw1, wu1);

	    final double []b24=Internals.b(a2,a4, coords, new double[3]);//a2->a4
	    final double lb24=JLinAlg.VLength(b24);
	    double sin=JLinAlg.VDot(b24, wu1)/lb24;//sin(theta)
	    sin=Math.max(-1,Math.min(1,sin));
	    // At exactly sin = 1 the cosine below would be zero and divide, so the row is cleared
	    // instead.
	    if(sin == 1.0) {
	    	JLinAlg.VectClear(12, matrixLine, 0);
	    	return matrixLine;
	    }
	    // Fourth atom: wu1 - sin*b24/lb24, then divided by cos*lb24, which turns the derivative of
	    // the sine into that of the angle.
	    JLinAlg.VectScaleAndAdd(3, wu1, 0, -sin / lb24, b24, 0, matrixLine, 9);
	    double cos=Math.sqrt(1-sin*sin);
	    JLinAlg.VectScale(3, matrixLine, 9, 1.0 / (cos * lb24), matrixLine, 9);

	    // Sine and cosine of the in-plane angle a1-a2-a3.
	    double sinPhi1 = lw1 / (lb21 * lb23);
	    double cosPhi1 = JLinAlg.VDot(b21, b23) / (lb21 * lb23);
	    double[] w34=Internals.o(b23,b24, new double[3]);
	    // sc1 scales the cross products for the first and third atoms. sc2 adds the term from
	    // tilting the plane, along bu21 - cosPhi1*bu23 for the first atom.
	    double sc1=1/(lb21*lb23*lb24*cos*sinPhi1);
	    JLinAlg.VectScale(3, w34, 0, sc1, matrixLine, 0);
	    double []wx=JLinAlg.VectScaleAndAdd(bu21, -cosPhi1, bu23, new double[3]);
	    double sc2=-sin/(lb21*cos*sinPhi1*sinPhi1);
	    JLinAlg.VectScaleAndAdd(3, matrixLine, 0, sc2, wx, 0 , matrixLine, 0);
	    double []w14=Internals.o(b24, b21, new double[3]);
	    JLinAlg.VectScale(3, w14, 0, sc1, matrixLine, 6);
	    // wx is overwritten with bu23 - cosPhi1*bu21 for the third atom, after its first-atom use
	    // is finished.
	    wx=JLinAlg.VectScaleAndAdd(bu23, -cosPhi1, bu21, wx);
	    sc2=-sin/(lb23*cos*sinPhi1*sinPhi1);
	    JLinAlg.VectScaleAndAdd(3, matrixLine, 6, sc2, wx, 0 , matrixLine, 6);

	    // Second atom from the per-axis zero sum, computed after the other three blocks.
	    matrixLine[3]=-matrixLine[0] - matrixLine[6] -matrixLine[9];
	    matrixLine[4]=-matrixLine[1] - matrixLine[7] -matrixLine[10];
	    matrixLine[5]=-matrixLine[2] - matrixLine[8] -matrixLine[11];
	    return matrixLine;
	}


	public BMatrixLine getBMatrixLine() {
	    fillBMatrixLine(bMatLine.lineElements);
	    // Throws when tuple and row buffer disagree in size, since three slots per atom are
	    // required.
	    if(bMatLine.atomIndeces.length*3 != bMatLine.lineElements.length)
			throw new UnsupportedOperationException("Array mismatch.");
	    
	    return bMatLine;
	}


	/**
	 * With the second atom at the origin, the first at (1,0,0), the third at (0,1,0) and the
	 * fourth at (1,0,1), wu1 = (0,0,1), sin = 1/√2 and the angle is π/4.
	 */
	public double getValue() {
	    double[] coords=this.getCartesianCoordinates();
	    int a1=this.getAtomIndeces()[0];
	    int a2=this.getAtomIndeces()[1];
	    int a3=this.getAtomIndeces()[2];
	    int a4=this.getAtomIndeces()[3];

	    //a1,a3 and a4 must be connected to a2

	    final double []b21=Internals.b(a2, a1, coords, new double[3]);//a2->a1 or a2->a3
	    final double []b23=Internals.b(a2, a3, coords, new double[3]);//a2->a1 or a2->a3
	    final double []wu1=Internals.ou(b21, b23, new double[3]);

	    final double []b24=Internals.b(a2,a4, coords, new double[3]);//a2->a4
	    final double lb24=JLinAlg.VLength(b24);
	    double sin=JLinAlg.VDot(b24, wu1)/lb24;//sin(theta)
	    sin=Math.max(-1,Math.min(1,sin));
	    // asin of the clamped sine, from -π/2 to π/2; a degenerate plane gives a zero normal from
	    // ou, and so a value of 0.
	    return Math.asin(sin);  
	}

	public String getName() {
	    return InternalCoordinateType.OutOfPlane.toString();
	}
    }

    /**
     * π minus half the first dihedral plus half the second, both built from the same four atoms
     * with the tuple's second atom placed third.
     */
    public static class InternalImproperDihedral extends InternalCoordinate implements CombinedInternalCoordinate {
	private InternalCoordinate[] ic=null;
	private double[] c=null;

	public InternalImproperDihedral(double[] cartesianCoordinates, int[] indeces) {
	    super(cartesianCoordinates, indeces);
	    setType(INTERNALTYPE_IMPROPERDIHEDRAL);
	    bMatLine=new BMatrixLine(indeces, new double[indeces.length*3]);
	    // For the tuple (p, q, r, s) the dihedrals run p-r-q-s and r-p-q-s, sharing the bond to q
	    // and the last atom s.
	    int[] ind1=new int[4];
	    InternalCoordinate[] dihedrals=new InternalCoordinate[2];
	    double[] coefficients=new double[2];
	    coefficients[0]=-0.5;
	    coefficients[1]= 0.5;
	    ind1[0]=indeces[0];
	    ind1[1]=indeces[2];
	    ind1[2]=indeces[1];
	    ind1[3]=indeces[3];
	    dihedrals[0]=new InternalDihedralAngle(cartesianCoordinates, ind1);

	    int[] ind2=new int[4];
	    ind2[0]=indeces[2];
	    ind2[1]=indeces[0];
	    ind2[2]=indeces[1];
	    ind2[3]=indeces[3];
	    dihedrals[1]=new InternalDihedralAngle(cartesianCoordinates, ind2);

	    setComponentInternals(dihedrals);
	    setComponentCoefficients(coefficients);
	}
	
	public void setType(int type) {
	    super.setType(type);
	}

	/**
	 * Component slots are p, r, q, s for the first and r, p, q, s for the second, at offsets 0, 3,
	 * 6 and 9. Merged p takes offsets 0 and 3, q offset 6 of both, r offsets 3 and 0, and s offset
	 * 9 of both.
	 */
	public double[] fillBMatrixLine(double[] matrixLine) {
	    BMatrixLine b1=getComponentInternals()[0].getBMatrixLine();
	    BMatrixLine b2=getComponentInternals()[1].getBMatrixLine();
	    double[] c=getComponentCoefficients();
	    matrixLine[0]=c[0]*b1.lineElements[0]+c[1]*b2.lineElements[3];
	    matrixLine[1]=c[0]*b1.lineElements[1]+c[1]*b2.lineElements[4];
	    matrixLine[2]=c[0]*b1.lineElements[2]+c[1]*b2.lineElements[5];

	    matrixLine[3]= c[0]*b1.lineElements[6]+c[1]*b2.lineElements[6];
	    matrixLine[4]= c[0]*b1.lineElements[7]+c[1]*b2.lineElements[7];
	    matrixLine[5]= c[0]*b1.lineElements[8]+c[1]*b2.lineElements[8];

	    matrixLine[6]= c[0]*b1.lineElements[3]  +c[1]*b2.lineElements[0];
	    matrixLine[7]= c[0]*b1.lineElements[4]+c[1]*b2.lineElements[1];
	    matrixLine[8]= c[0]*b1.lineElements[5]+c[1]*b2.lineElements[2];

	    matrixLine[9]= c[0]*b1.lineElements[9]+c[1]*b2.lineElements[9];
	    matrixLine[10]=c[0]*b1.lineElements[10]+c[1]*b2.lineElements[10];
	    matrixLine[11]=c[0]*b1.lineElements[11]+c[1]*b2.lineElements[11];

	    return matrixLine;
	}

	public BMatrixLine getBMatrixLine() {
	    fillBMatrixLine(bMatLine.lineElements);
	    return bMatLine;
	}

	/**
	 * The constant π shifts the value but has no derivative, so the row is unaffected.
	 */
	public double getValue() {
	    double[] c=getComponentCoefficients();
	    return Math.PI+c[0]*getComponentInternals()[0].getValue()+c[1]*getComponentInternals()[1].getValue();
	}

	public double[] getComponentCoefficients() {
	    return c;
	}

	public InternalCoordinate[] getComponentInternals() {
	    return ic;
	}

	public void setComponentCoefficients(double[] componentCoefficients) {
	    this.c=componentCoefficients;
	}

	public void setComponentInternals(InternalCoordinate[] componentInternals) {
	    this.ic=componentInternals;
	}

	/**
	 * Scales the weights in place and reports true whatever length results.
	 */
	public boolean normalizeCoefficients() {
	    JLinAlg.VectNormalize(c.length, c, 0, c, 0);
	    return true;
	}
	
	public String getName() {
	    return InternalCoordinateType.Improper.toString();
	}
    }

    // difference of the coordinates of atom a2 and atom a1, stored in v
    public static double[] b(int a1, int a2, double[] coords, double[] v) {
	// Atom k starts at offset 3k, so the operands are the x slots of the two atoms, and the result
	// goes into v.
	return JLinAlg.vectSubtract(3, coords, a2*3, coords, a1*3, v, 0);
    }

    // same as b, scaled to unit length unless it has zero length
    public static double[] bu(int a1, int a2, double[] coords, double[] v) {
	v=b(a1, a2, coords, v);
	double vLen=JLinAlg.VLength(v);
	// The check leaves coincident atoms as a zero vector instead of dividing by zero.
	if(vLen > 0.0)
	    v=JLinAlg.VectScale(v, 1.0/vLen, v);
	return v;
    }

    // cross product v1 x v2, stored in v3
    public static double[] o(double[] v1, double[] v2, double[] v3) {
	// v3 must be a different array from v1 and v2, because v3[0] is written before the lines below
	// read v1[0] and v2[0].
	v3[0]=v1[1]*v2[2]-v1[2]*v2[1];
	v3[1]=v1[2]*v2[0]-v1[0]*v2[2];
	v3[2]=v1[0]*v2[1]-v1[1]*v2[0];
	return v3;
    }

    // same as o, scaled to unit length unless it has zero length
    public static double[] ou(double[] v1, double[] v2, double[] v3) {
	v3=o(v1, v2, v3);
	double v3Len=JLinAlg.VLength(v3);
	// For parallel inputs the product is zero and stays zero, so callers get a zero normal.
	if(v3Len > 0.0)
	    v3=JLinAlg.VectScale(v3, 1.0/v3Len, v3);
	return v3;
    }

}
