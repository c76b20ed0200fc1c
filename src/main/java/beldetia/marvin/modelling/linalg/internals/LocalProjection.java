/*
 * Groups a molecule's internal coordinates by peeling its bond graph from the terminal atoms
 * inward, then projects a Cartesian velocity vector onto the span of each group's B matrix rows.
 * init builds the groups from the connection table and the system's internals, and the constructor
 * calls it. projectedVelocities builds each group's B matrix, optionally scales it by atomic
 * masses, and passes it to project, which sums B^T (B B^T)^-1 B v over all groups. The groups only
 * reflect the internals that were present when init last ran.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.SparseCholeskyDecomposition;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate.BMatrixLine;
import beldetia.struc.Molecule;

import java.security.InvalidParameterException;
import java.util.BitSet;
import java.util.Vector;

public class LocalProjection {
    
    Molecule mol = null;
    InternalCoordinateSystem ics = null;
    
    
    /**
     * Atoms already peeled; terminal atoms are set before the first pass.
     */
    BitSet processedAtoms = null;
    boolean initialized = false;
    /**
     * After init, element 0 holds the internals of every atom that was never peeled (rings or
     * other cores). It is followed by one group per peeled center, in reverse peeling order.
     */
    InternalCoordinate[][] orderedCoordinates = null;
    
    
    public LocalProjection(Molecule mol, InternalCoordinateSystem ics) {
        this.mol = mol;
        this.ics = ics;
        // The check runs before init, which dereferences both fields.
        if(mol == null || ics == null) throw new InvalidParameterException("Null parameter in LocalProjection");
        
        init();
    }
    
    public boolean init() {
        orderedCoordinates = new InternalCoordinate[mol.getAtomCount()][];
        int order = 0;
        processedAtoms = new BitSet(mol.getAtomCount());
        int[] nNeig = new int[mol.getAtomCount()];
        int[][] cTab = mol.getCtab();
        // Assumes one connection table row per atom, since nNeig and the bitset are sized by the
        // atom count.
        for(int i=0;i<cTab.length;i++) {
            nNeig[i] = cTab[i].length;
            if(nNeig[i]==1) processedAtoms.set(i);
        }
        
        boolean changed;
        do {
            changed = false;
            
            // An atom whose remaining neighbor count is one is peeled. A neighbor brought down to
            // one in this pass is peeled in the same pass if its index is higher. For example, in
            // the chain 0-1-2, atom 0 lowers atom 1 to one, so atom 1 is peeled and grouped at
            // once, and atom 2 then finds no unprocessed neighbor.
            for(int i=0;i<nNeig.length;i++) {
                if(nNeig[i]==1) {
                    nNeig[i]=0;
                    processedAtoms.set(i);
                    // Atoms that started with a single neighbor get no group; their bonds are
                    // matched as an end atom in their neighbor's group. The loop stops once a pass
                    // peels nothing or every atom is processed.
                    if(cTab[i].length>1) {
                        orderedCoordinates[order] =  getInternalsForCenter(i,ics.getInternalCoordinates());
                        order++;
                    } 
                    
                    for(int j=0;j<cTab[i].length;j++) {
                        int ic = cTab[i][j];
                        if(!processedAtoms.get(ic)) {
                            changed = true; nNeig[ic]--;
                            
                        }
                    }
                }
            }
        } while (changed && processedAtoms.cardinality()<mol.getAtomCount());
        
        int orderMem = order;
        
        Vector<InternalCoordinate> qv=  new Vector<InternalCoordinate>();
        
        // Atoms that were never peeled all share one combined group. If every atom was peeled,
        // this group is empty.
        for (int i = 0; i < cTab.length; i++) {
            if(!processedAtoms.get(i)) {
                InternalCoordinate[] icA = getInternalsForCenter(i,ics.getInternalCoordinates());
                for(int j=0;j<icA.length;j++)qv.addElement(icA[j]);
            }
        }
        
        orderedCoordinates[order]  =  new InternalCoordinate[qv.size()];
        qv.toArray(orderedCoordinates[order]);
        // Reverses the list so the core group comes first and the last-peeled center follows it.
        // For the chain above, the result is the empty core group, then atom 1's group.
        InternalCoordinate[][] ocaTmp = new InternalCoordinate[order+1][];
        for(int i=0;i<ocaTmp.length;i++) {
            ocaTmp[i] = orderedCoordinates[order-i];
        }
        
        orderedCoordinates = ocaTmp;
        return true;
    }
    
    /**
     * Keeps source order and selects internals by their central atoms, so a bond between two
     * peeled centers appears in both their groups.
     */
    private InternalCoordinate[] getInternalsForCenter(int center, InternalCoordinate[] source) {
        Vector<InternalCoordinate> intCV = new Vector<InternalCoordinate>();
        
        for(int i=0;i<source.length;i++) {
            // type 8: combined internal coordinate, matched through its components
            if(source[i].getType()==8) {
                CombinedInternalCoordinate ci = (CombinedInternalCoordinate) source[i];
                InternalCoordinate[] ints = ci.getComponentInternals();
                for(int j=0;j<ints.length;j++) {
                    if(isCenterInInternal(center,ints[j])) {
                        intCV.addElement(source[i]);
                        break;
                    };
                }
            } else if(isCenterInInternal(center,source[i])) {
                intCV.addElement(source[i]);
            }
        }
        
        InternalCoordinate[] ret = new InternalCoordinate[intCV.size()];
        intCV.toArray(ret);
        return ret;
    }
    
    /**
     * Type 1 matches either atom, types 2 and 6 their middle atom, and type 3 either of its two
     * middle atoms. Every other type returns false, so it enters no group unless it is a component
     * of a type 8 coordinate.
     */
    private boolean isCenterInInternal(int center, InternalCoordinate q) {
        int[] indxs = q.getAtomIndeces();
        if(q.getType() == 1) {
            if(q.getAtomIndeces()[0]==center || q.getAtomIndeces()[1] == center) return true;
        } else if(q.getType() == 2) {
            if(indxs[1]==center)return true;
        } else if(q.getType() == 6) {
            if(q.getAtomIndeces()[1]==center) return true;
        } else if(q.getType() == 3) {
            if(q.getAtomIndeces()[1]==center || q.getAtomIndeces()[2]==center) return true;
        }
        return false;
    }
    
    
    /**
     * Expects three components per atom, in molecule atom order. With mass weighting, velocities
     * become momenta and each B element is divided by its atom's mass, so B' p = B v. The
     * projected result is then divided by the masses again.
     */
    public double[] projectedVelocities(double[] velocities) {
        double[] p = new double[velocities.length];
        
        BMatrixLine[][] bMat = new BMatrixLine[orderedCoordinates.length][];
        double[] masses = new double[velocities.length];
        
        for(int i=0;i<orderedCoordinates.length;i++) {
            bMat[i] = new BMatrixLine[orderedCoordinates[i].length];
            for(int j=0;j<orderedCoordinates[i].length;j++) {
                bMat[i][j] = orderedCoordinates[i][j].getBMatrixLine();
            }
        }
        
        if(isMassWeighting()) {
            for(int i=0;i<mol.getAtomCount();i++) {
                masses[i*3] = mol.getAtom(i).getMass();
                masses[i*3+1] = mol.getAtom(i).getMass();
                masses[i*3+2] = mol.getAtom(i).getMass();
            }
            for (int i = 0; i < masses.length; i++) {
                p[i] = velocities[i]*masses[i];
            }
            
            for(int i=0;i<bMat.length;i++) {
                for(int j=0;j<bMat[i].length;j++) {
                    int[] indx = bMat[i][j].getAtomIndeces();
                    double[] vals = bMat[i][j].getLineArray();
                    for(int k=0;k<indx.length;k++) {
                        int idx = indx[k];
                        vals[k*3]   /= masses[idx*3]; 
                        // All three components use the x entry, which equals the y and z entries
                        // as filled above.
                        vals[k*3+1] /= masses[idx*3]; 
                        vals[k*3+2] /= masses[idx*3];
                    }
                    bMat[i][j].lineElements = vals;
                }
            }
            
        }
        
        double[] ret = project(bMat,isMassWeighting() ? p : velocities);
        if(isMassWeighting()) {
            for(int i=0;i<ret.length;i++) {
                ret[i] /= masses[i];
            }
        }
        
        
        
        return ret;
    }
    
    /**
     * For each group, forms q = B v, solves (B B^T) x = q through a sparse Cholesky factorization
     * of G, and adds B^T x to the result. Contributions of overlapping groups are simply summed.
     */
    private double[] project(BMatrixLine[][] bMat, double[] velo) {
        double[] ret = new double[velo.length];
        
        double[][] tmp1 = new double[bMat.length][];
        
        for(int i=0;i<bMat.length;i++) {
            // tmp1[i] is null here, so bMul allocates one entry per internal of the group.
            tmp1[i] = InternalCoordinateTools.bMul(bMat[i], velo, tmp1[i]);
        }
        
        double[][] tmpInv = new double[tmp1.length][];
        for(int i=0;i<tmpInv.length;i++) {
            SparseCholeskyDecomposition spD = new SparseCholeskyDecomposition();
            // G is rebuilt and factorized for every group on every call. getSparseBBt throws if a
            // row has a zero self-product.
            spD.setAMat(InternalCoordinateTools.getSparseBBt(bMat[i]));
            tmpInv[i] = spD.backSubstitution(spD.decompose(),tmp1[i]);
        }
        
        // bTMul clears this buffer itself before accumulating.
        double[] veloTmp = new double[mol.getAtomCount()*3];
        for(int i=0;i<tmpInv.length;i++) {
            JLinAlg.VectClear(veloTmp);
            veloTmp = InternalCoordinateTools.bTMul(bMat[i], tmpInv[i], veloTmp);
            for(int j=0;j<veloTmp.length;j++) {
                ret[j]+=veloTmp[j];
            }
        }
        
        return ret;
    }
    
    
    /**
     * On by default.
     */
    private boolean massWeighting = true;
    public boolean isMassWeighting() {
        return massWeighting;
    }

    public void setMassWeighting(boolean massWeighting) {
        this.massWeighting = massWeighting;
    }
	

}
