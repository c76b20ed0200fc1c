/*
 * Builds a CXN force field for a molecule with derivatives requested and van der Waals pairs
 * excluded, using component types whose energy routine is empty. Each component exposes
 * getBMatrixRow(). That method zeroes the component's gradient, runs calcFF(), and copies three
 * gradient entries per atom of the component into a fixed-size row. The constructor sorts the
 * components produced by init() into typed arrays, and the getters hand these back cast to the
 * B-matrix types.
 */
package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

public class BMatrix extends CXNForceField {
    
    /**
     * Typed views of ffComp, filled by the constructor in ffComp order.
     */
    FFBond[] bonds;
    FFAngle[] angles;
    FFInversion[] inversions;
    FFDihedral[] dihedrals;
    
    public BMatrix(Molecule m) {
        super(null);
        // Set before init(m) is called.
        this.wishDerivates = true;
        init(m);
       
        // The first pass counts each kind so the arrays can be sized exactly; components of any
        // other kind land in no array.
        int bondC=0, angleC=0, dihedC=0, invC=0;
        for (int i=0;i<this.ffComp.size();i++) {
            Object o = ffComp.get(i);
            if (o instanceof FFBond) {
                bondC++;
            } else if (o instanceof FFAngle) {
                angleC++;
            } else if (o instanceof FFDihedral) {
                dihedC++;
            } else if (o instanceof FFInversion) {
                invC++;
            } 
        }
        this.bonds = new FFBond[bondC];
        this.angles = new FFAngle[angleC];
        this.dihedrals = new FFDihedral[dihedC];
        this.inversions = new FFInversion[invC];

        // The counters are reset and reused as write positions for the second pass.
        bondC=0;angleC=0;dihedC=0;invC=0;
        for (int i=0;i<this.ffComp.size();i++) {
            Object o = ffComp.get(i);
            if (o instanceof FFBond) {
                FFBond b = (FFBond)this.ffComp.get(i);
                this.bonds[bondC++] = b;
            } else if (o instanceof FFAngle) {
                FFAngle b = (FFAngle)this.ffComp.get(i);
                this.angles[angleC++] = b;
            } else if (o instanceof FFDihedral) {
                FFDihedral b = (FFDihedral)this.ffComp.get(i);
                this.dihedrals[dihedC++] = b;
            } else if (o instanceof FFInversion) {
                FFInversion b = (FFInversion)this.ffComp.get(i);
                this.inversions[invC++] = b;
            } 
        }        
    }
    
    @Override
    protected boolean isAcceptableVdw(int a1, int a2) {
        // No atom pair is accepted for van der Waals terms, and vdwWeightOf gives 0 for every
        // pair.
        return false;
    }

    @Override
    protected FFAtom createFFAtom(int atomSeqInMol) {
        return new FFAtom(atomSeqInMol);
    }

    @Override
    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
       // The type argument is ignored; the bond always passes 1 as its type to FFBond.
       return new BMatrixBond(a1,a2,bondSeqInMol); 
    }

    @Override
    protected FFVector createFFLongRange() {
        return new BMatrixLongRange();
    }

    @Override
    protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
        return new BMatrixAngle(b1, b2);
    }

    @Override
    protected FFDihedral createFFDihedral(FFAngle an1, FFAngle an2) throws FFComponentException {
        return new BMatrixDihedral(an1,an2);
    }

    /**
     * Left empty, so dihedrals get no factor computed here.
     */
    @Override
    protected void calcFactorForDihedral(FFDihedral d) {
    }

    @Override
    protected FFInversion createFFInversion(FFAngle an1, FFAngle an2, FFAngle an3) throws FFComponentException {
        return new BMatrixInversion(an1, an2, an3);
    }

    protected double vdwWeightOf(int a1, int a2) {
        return 0.0;
    }
    
    public interface InternalCoordinate {
        public double[] getBMatrixRow();
    }
    
    public class BMatrixAngle extends FFAngle implements InternalCoordinate {
        /**
         * Nine entries: three atoms times x, y, z.
         */
        double[] bMatrixComponent = new double[9];    
        public BMatrixAngle(FFBond b1, FFBond b2) throws FFComponentException {
            super(b1,b2);
        }
        protected void calc_E_dE() {
        }
        public double[] getBMatrixRow() {
            // Cleared before calcFF() so the copied values come only from this call.
            for (int i=0;i<gradient.length;i++) {
                gradient[i] = 0.0;
            }
            calcFF();
            // getPos() is used as the atom's offset into gradient; e.g. if getA2().getPos() is 6,
            // gradient[6..8] go to row slots 3..5.
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            // The same array is returned on every call, so the next call overwrites it; callers
            // that keep rows must copy them.
            return bMatrixComponent;
        }

        public double getEqulibriumAngle() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
    
    public class BMatrixBond extends FFBond implements InternalCoordinate  {
        /**
         * Six entries: two atoms times x, y, z.
         */
        double[] bMatrixComponent = new double[6];    
        public BMatrixBond(FFAtom a1, FFAtom a2, int bondSeq) {
            super(a1, a2, 1, bondSeq);
        }
        protected void calc_E_dE() {
        }
        public double[] getBMatrixRow() {
            for (int i=0;i<gradient.length;i++) {
                gradient[i] = 0.0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, a1.getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, a2.getPos(), 3, 3);
            return bMatrixComponent;
        }
    }
    
    public class BMatrixDihedral extends FFDihedral implements InternalCoordinate  {
        /**
         * Twelve entries: four atoms times x, y, z.
         */
        double[] bMatrixComponent = new double[12];    
        public BMatrixDihedral(FFAngle a1, FFAngle a2) throws FFComponentException {
            super(a1, a2);
        }
         protected void calc_E_dE() {
        }

        public double[] getBMatrixRow() {
            for (int i=0;i<gradient.length;i++) {
                gradient[i] = 0.0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            arrayCopy(gradient, bMatrixComponent, getA4().getPos(), 9, 3);
            return bMatrixComponent;
        }
    }
    
    public class BMatrixInversion extends FFInversion implements InternalCoordinate  {
        /**
         * Twelve entries, filled from the four atoms given by getA1() through getA4().
         */
        double[] bMatrixComponent = new double[12];    
        public BMatrixInversion(FFAngle a1, FFAngle a2, FFAngle a3) throws FFComponentException {
            super(a1, a2, a3);
        }
         protected void calc_E_dE() {
        }
        public double[] getBMatrixRow() {
            for (int i=0;i<gradient.length;i++) {
                gradient[i] = 0.0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, getA1().getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, getA2().getPos(), 3, 3);
            arrayCopy(gradient, bMatrixComponent, getA3().getPos(), 6, 3);
            arrayCopy(gradient, bMatrixComponent, getA4().getPos(), 9, 3);
            return bMatrixComponent;
        }
    }
    
    /**
     * A two-atom component whose row has six entries.
     */
    public class BMatrixLongRange extends FFVector implements InternalCoordinate {
        double[] bMatrixComponent = new double[6]; 
        public BMatrixLongRange() {
            super();
        }
        protected void calc_E_dE() {
        }
        public double[] getBMatrixRow() {
            for (int i=0;i<gradient.length;i++) {
                gradient[i] = 0.0;
            }
            calcFF();
            arrayCopy(gradient, bMatrixComponent, a1.getPos(), 0, 3);
            arrayCopy(gradient, bMatrixComponent, a2.getPos(), 3, 3);
            return bMatrixComponent;
        }
    }
    
    /**
     * Copies count elements one by one from from[fromPos...] to to[toPos...], relying on Java's
     * array bounds checks.
     */
    private static void arrayCopy(double[] from, double[] to, int fromPos, int toPos, int count) {
        for (int i=0;i<count;i++) {
            to[toPos+i] = from[fromPos+i];
        }
        
    }
    
    /**
     * Unlike the other getters, this flushes each angle before returning it; a component that is
     * not a BMatrixAngle would raise ClassCastException at the cast.
     */
    public BMatrixAngle[] getAngles() {
        BMatrixAngle[] ret = new BMatrixAngle[angles.length];
        for (int i=0;i<ret.length;i++) {
            angles[i].flush();
            ret[i] = (BMatrixAngle)angles[i];
        }
        return ret;
    }
    
    /**
     * Returns a new array holding the same bond objects.
     */
    public BMatrixBond[] getBonds() {
        
        BMatrixBond[] ret = new BMatrixBond[bonds.length];
        for (int i=0;i<ret.length;i++) {
            ret[i] = (BMatrixBond)bonds[i];
        }
        return ret;
    }
    
    public BMatrixDihedral[] getDihedrals() {
        BMatrixDihedral[] ret = new BMatrixDihedral[dihedrals.length];
        for (int i=0;i<ret.length;i++) {
            ret[i] = (BMatrixDihedral)dihedrals[i];
        }
        return ret;
    }
    
    public BMatrixInversion[] getInversions() {
        BMatrixInversion[] ret = new BMatrixInversion[inversions.length];
        for (int i=0;i<ret.length;i++) {
            ret[i] = (BMatrixInversion)inversions[i];
        }
        return ret;
    }
    
    /**
     * Always throws.
     */
    public BMatrixLongRange[] getLongRange() {
        throw new UnsupportedOperationException("Not yet implemeted");
    }
    
    /**
     * Flushes each bond before recomputing its geometry.
     */
    public void calcBondGeom() {
        for (int i=0;i<bonds.length;i++) {
            bonds[i].flush();
            bonds[i].calcGeom();
        }
    }
    
    /**
     * Always throws.
     */
    public double getEqulibriumBondLength(int atom1, int atom2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
