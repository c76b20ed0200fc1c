package beldetia.marvin.modelling.linalg;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;

/**
 * Creates An*n Cholesky decomposition of a sparse symmetric matrix A.
 * 
 *  A = An*n * An*n
 * 
 * 
 */

public class SparseCholeskyDecomposition{

    /**
     * Original matrix, represented sparsely.
     */
    private SparseArray aMat[] = null;

    /**
     * Lower triangular matrix, transposed, sparsely.
     */
    private SparseArray ltMat[] = null;

    /**
     * Right hand side vector for linear system.
     */
    private double[] y = null;

    /**
     * Result of backsubstitution (vector)
     */
    private double[] x = null;

    /**
     * 
     * In case the Cholesky decomposition is terminated prematurely, this index indicates the failing index.
     * 
     */
    private int failingIndex = -1;

    /**
     * <pre>
     * Let A.x = y linear system with A a sparse symmetric matrix. Then 
     * A = L * L', with L n*n, and (RHS) y  
     * consequently: A.x = y  <->  L . (L' * x) = y
     * 
     * Define L' * x = z
     * 
     * Then we are solving
     * 
     * L . z = y
     * 
     * For that:
     * 
     * 1st step:
     * Decompose A into L.
     * 2nd step:
     * Forward substitution. z_i for L . z = y
     * 3rd step:
     * Backward substitution. x_i for L' * x = z
     * 
     * </pre>
     */

    /**
     * Decomposes aMat using Cholesky lower triangular matrix.
     * Result is transposed lower triangular matrix ltMat.
     * 
     * @return transposed lower triangular matrix ltMat
     */
    public SparseArray[] decompose(){

        // Without a matrix nothing is computed, and ltMat and failingIndex stay as they were.
        IntVector iv = new IntVector();
        DoubleVector dv = new DoubleVector();

        if(aMat == null){

            // It makes no sense to decompose now
            return(null);
        }

        // A row array of matching size is reused. Every row is rewritten below before it is read,
        // because sProd only reads rows above the current one.
        if((ltMat == null) || (ltMat.length != aMat.length)){
            ltMat = new SparseArray[aMat.length];
        }

        // Reset so that a failure from an earlier decomposition does not outlive this run.
        failingIndex = -1;
        IntVector ispV[] = new IntVector[aMat.length];

        for(int i = 0; i < aMat.length; i++){
            iv = new IntVector();
            dv = new DoubleVector();
            double spij, div = 1.0;
            // Row i of L' holds columns j >= i: L'_ij = (a_ij - sum over k<i of L'_ki L'_kj) /
            // L'_ii. Example: a_00 = 4 and a_01 = 6 give L'_00 = 2 and L'_01 = 3. j starts at i,
            // so the diagonal is handled before the entries that divide by it.
            for(int j = i; j < aMat.length; j++){
                // Performing scalar product, squaring not yet
                spij = sProd(0, i - 1, i, j, ltMat);
                double v = aMat[i].getElement(j);
                v = v - spij;
                // A diagonal value at or below 1e-8 counts as not positive definite. It is then
                // neither rooted nor stored.
                if((i == j) && (v > 1e-8)){
                    v = Math.sqrt(v);
                    div = v;
                    iv.add(j);
                    dv.add(v);
                }else if((i != j) && (Math.abs(v) > 1e-8)){
                    // Off-diagonal values with magnitude at or below 1e-8 are dropped to keep the
                    // row sparse. If this row's diagonal failed, div is still 1.0 and the value is
                    // stored undivided.
                    iv.add(j);
                    dv.add(v / div);
                }else if((i == j) && (failingIndex < 0)){
                    // Not positive definite: remembering the first failing index
                    failingIndex = i;
                }
            }
            // now Certain indeces are non-zero, storing.
            int indx[] = new int[iv.size()];
            indx = iv.toArray();
            double values[] = dv.toArray();
            // Indices were added in increasing j, so a stored diagonal is always the first entry
            // of the row. The backward substitutions read it as getValues()[0].
            ltMat[i] = new SparseArray(indx, values);
        }
        return(ltMat);
    }

    /**
     * L . z = y
     * 
     * 2nd step:
     * Forward substitution. z for L . z = y
     * (L . z is a lower triangular matrix, parsed by rows,
     * therefore a forward substitution is needed)
     * 
     * Therefore, we need the explicitly non-transposed lower triangulart matrix
     * 
     * @return x
     */
    public double[] backSubstitution(SparseArray ltMat[], double y[]){

        // The forward pass needs L by rows, so L' is transposed once per call.
        SparseArray lMat[] = SparseArray.transpose(ltMat);

        double x[] = new double[ltMat.length];

        // On a size mismatch an all-zero vector is returned, not null.
        if(lMat.length != x.length){
            System.err.println("Size mismatch...");
            JLinAlg.VectClear(x);
            return(x);
        }

        // We have now the transpose
        for(int i = 0; i < lMat.length; i++){
            double xi;
            // x is still zero from position i on, so the dot product only collects the already
            // solved z_k with k < i.
            xi = lMat[i].dot(x);
            int l = lMat[i].getIndeces().length;

            // The last stored entry of row i of L is taken as the diagonal. Without an entry at
            // column i, z_i is set to 0 instead of dividing.
            if(lMat[i].getIndeces()[l - 1] == i){

                xi = (y[i] - xi) / lMat[i].getValues()[lMat[i].getValues().length - 1];
                x[i] = xi;
            }else{
                // the i. row (lMat[j]) contains no element in the j. position.
                // cannot divide by 0
                x[i] = 0.0;
            }
        }

        // z is kept as the right-hand side of the backward pass. x is cleared so that this pass
        // starts from zero again.
        double xy[] = (double[])x.clone();
        JLinAlg.VectClear(x);

        for(int i = ltMat.length - 1; i >= 0; i--){
            double xi;
            // Solved from the last row up. Only x_k with k > i are nonzero yet, so the dot product
            // sums the already solved unknowns.
            xi = ltMat[i].dot(x);
            // The diagonal is read as the first value of row i of L'. A residual of at most 1e-8
            // also gives x_i = 0 without dividing.
            if((ltMat[i].getValues().length > 0) && (Math.abs(xy[i] - xi) > 1e-8) && (Math.abs(ltMat[i].getValues()[0]) > 1e-8)){
                xi = (xy[i] - xi) / ltMat[i].getValues()[0];
            }else{
                // the i. row (ltMat[j]) contains 0 element at position 0
                // cannnot divide by that
                xi = 0.0;
            }
            x[i] = xi;
        }

        return(x);
    }

    /**
     * Trying a second backsubstitution possibility.
     */

    public double[] backSub(SparseArray ltMat[], double y[]){

        SparseArray lMat[] = SparseArray.transpose(ltMat);

        double x[] = new double[ltMat.length];

        if(lMat.length != x.length){
            System.err.println("Size mismatch...");
            JLinAlg.VectClear(x);
            return(x);
        }

        // We have now the transpose
        for(int i = 0; i < lMat.length; i++){
            double xi;
            xi = lMat[i].dot(x);
            // The last stored value of row i is used as the diagonal without checking its column.
            xi = (y[i] - xi) / lMat[i].getValues()[lMat[i].getValues().length - 1];
            x[i] = xi;
        }

        double xy[] = (double[])x.clone();
        JLinAlg.VectClear(x);

        for(int i = ltMat.length - 1; i >= 0; i--){
            double xi;
            xi = ltMat[i].dot(x);
            if((ltMat[i].getValues().length > 0) && (Math.abs(xy[i] - xi) > 1e-8) && (Math.abs(ltMat[i].getValues()[0]) > 1e-8)){
                xi = (xy[i] - xi) / ltMat[i].getValues()[0];
            }else{
                // the i. row (ltMat[j]) contains 0 element at position 0
                // cannnot divide by that
                xi = 0.0;
                // Only a missing or tiny diagonal throws. A residual of at most 1e-8 with a usable
                // diagonal just gives 0.
                if((ltMat[i].getValues().length == 0) || (Math.abs(ltMat[i].getValues()[0]) <= 1e-8)){
                    System.err.println("Division by zero (#1) in backsubstitution. i: " + i + " l: " + ltMat[i].getValues().length);
                    throw new RuntimeException("Division by zero (#1) in backsubstitution.");
                }
            }

            x[i] = xi;

        }
        return(x);
    }

    /**
     * Solve n times the linear system:
     * 
     * L . L' x = y by doing iteratively n times forward and 
     * then backward substitution with the unit vector for y.
     * 
     * @return A transposed, inverse, sparsely represented.
     */

    public SparseArray[] getInverse0(){

        if(aMat == null){
            return(null);
        }

        // Decomposes only when no factor is held. setAMat clears ltMat, so a new matrix always
        // gets a new factor.
        if(ltMat == null){
            // Doing it
            ltMat = decompose();
        }
        // null when the decomposition met a diagonal at or below 1e-8.
        if(failingIndex >= 0){
            return(null);
        }

        SparseArray lMat[] = SparseArray.transpose(ltMat);

        SparseArray sy = new SparseArray(null, null);
        SparseArray lIt[] = new SparseArray[aMat.length];
        SparseArray aInverse[] = new SparseArray[aMat.length];

        // The index array is reused. Its single entry is moved to i on every pass, which gives the
        // unit vector e_i.
        int syIndx[] = {0};
        double syVal[] = {1.};
        sy.setIndeces(syIndx);
        sy.setValues(syVal);

        for(int i = 0; i < aMat.length; i++){
            // Unit vector in i. position:
            syIndx[0] = i;
            sy.setIndeces(syIndx);
            // Doing the backsubstitution step: solving linear system:
            // L . z = y
            // y is the ith unit vector
            // the result is stored in a vector
            SparseArray sx = new SparseArray(null, null);

            // Sparse forward substitution L z = e_i. Entries with magnitude at or below 1e-8 are
            // left out of sx.
            for(int j = 0; j < lMat.length; j++){

                double xi;
                xi = lMat[j].dot(sx);
                xi = (sy.getElement(j) - xi) / lMat[j].getValues()[lMat[j].getValues().length - 1];

                if(Math.abs(xi) > 1e-8){
                    sx.addIndexAndValue(j, xi);
                }

            }
            lIt[i] = sx;
        }

        SparseArray I1[] = SparseArray.sparseMMtMultiply(lMat, lIt);

        for(int j = 0; j < I1.length; j++){
        }

        // Backward substitution L' x = z for each column, with lIt[i] as the right-hand side.
        for(int i = 0; i < aMat.length; i++){
            sy = lIt[i];

            SparseArray sx = new SparseArray(null, null);

            for(int j = ltMat.length - 1; j >= 0; j--){
                double xi;
                xi = ltMat[j].dot(sx);
                if((ltMat[j].getValues().length > 0) && (Math.abs(sy.getElement(j) - xi) > 1e-8) && (Math.abs(ltMat[j].getValues()[0]) > 1e-8)){
                    xi = (sy.getElement(j) - xi) / ltMat[j].getValues()[0];
                }else{
                    xi = 0.0;
                    // the j. row (ltMat[j]) contains 0 element at position 0
                    // cannnot divide by that
                    if(Math.abs(ltMat[j].getValues()[0]) <= 1e-8){
                        throw new RuntimeException("Division by zero (#2) in getInverse.");
                    }
                }
                if(Math.abs(xi) > 1e-8){
                    sx.addIndexAndValue(j, xi);
                }
            }

            // Column i of A^-1. As A is symmetric, it is also row i.
            aInverse[i] = sx;
        }

        SparseArray unit[] = SparseArray.sparseMMtMultiply(aInverse, aMat);

        System.err.println("aMat:");
        for(int j = 0; j < aMat.length; j++){
            System.err.println(aMat[j].out());
        }

        System.err.println("aInverse?");
        for(int j = 0; j < aInverse.length; j++){
            System.err.println(aInverse[j].out());
        }

        System.err.println("Unitary?");
        for(int j = 0; j < unit.length; j++){
            System.err.println(unit[j].out());
        }

        return(aInverse);

    }

    public SparseArray[] getInverse(){

        if(aMat == null){
            return(null);
        }

        if(ltMat == null){
            // Doing it
            ltMat = decompose();
        }
        if(failingIndex >= 0){
            return(null);
        }

        SparseArray inverse[] = new SparseArray[aMat.length];

        // y is one reused unit vector. y[i] is set to 1 before the solve and back to 0 after it,
        // e.g. n = 3, i = 1 gives y = (0, 1, 0).
        double y[] = new double[aMat.length];
        double x[] = new double[aMat.length];

        for(int i = 0; i < y.length; i++){
            y[i] = 1.;
            x = backSubstitution(ltMat, y);
            if(x == null){
                return(null);
            }
            y[i] = 0.;
            // The solution for e_i is column i of A^-1, which for a symmetric A is also row i.
            inverse[i] = SparseArray.create(x, 0.0);
        }

        SparseArray lMat[] = SparseArray.transpose(ltMat);
        SparseArray.sparseMMtMultiply(lMat, lMat);
        SparseArray.sparseMMtMultiply(inverse, aMat);

        return(inverse);
    }

    /**
     * 
     * Computes the scalar product of two sparse vectors from starting index kStart onto endIndex.
     * 
     * 
     * 
     * @param kStart
     *            vector index start range (included)
     * @param kEnd
     *            vector index end range (included)
     * @param spVec
     *            vector of sparse vectors
     * @return sum (k=kStart to kEnd)( spVec[k][i] * spVec[k][j])
     */
    private double sProd(int kStart, int kEnd, int i, int j, SparseArray spVec[]){
        // With kStart > kEnd the loop does not run and 0 is returned, as for row 0 in decompose.
        double sp = 0.0;
        for(int k = kStart; k <= kEnd; k++){
            // Rows kStart..kEnd must be non-null.
            sp = sp + (spVec[k].getElement(i) * spVec[k].getElement(j));
        }
        return(sp);
    }

    public SparseMatrixRow[] getAMat(){
        return(aMat);
    }

    public void setAMat(SparseArray[] aMat){
        // Clearing ltMat forces getInverse to decompose the new matrix. failingIndex is only reset
        // by decompose.
        this.aMat = aMat;
        this.ltMat = null;
    }

    public SparseMatrixRow[] getLtMat(){
        return(ltMat);
    }

    public int getFailingIndex(){
        return(failingIndex);
    }


}
