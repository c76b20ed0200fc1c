package beldetia.marvin.modelling.linalg;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class SparseArray implements SparseMatrixRow{

    private int   indeces[] = null;
    private double  values[] = null;

    private IntVector iv = null;
    private DoubleVector dv = null;


    /**
     * 
     * @param ind   array of indeces of non-zero elements
     * @param val   values of corresponding elements
     */
    public SparseArray(int ind[], double val[]){
      indeces = ind;
      values = val;
    }

    public void setIndeces(int ind[]){
        indeces = ind;
    }

    public void setValues(double val[]){
        values = val;
    }

    public void addIndexAndValue(int index, double value){
        if(iv == null){
            if(indeces != null){
                iv = new IntVector(indeces);
                dv = new DoubleVector(values);
            }else{
                iv = new IntVector();
                dv = new DoubleVector();
            }

        }

        iv.add(index);
        dv.add(value);
    }

    public int[] getIndeces() {
        if(iv != null){
            indeces = iv.toArray();
            iv = null;
            values = dv.toArray();
            dv = null;
        }
        return(indeces);
    }

    public double[] getValues() {
        if(iv != null){
            indeces = iv.toArray();
            iv = null;
            values = dv.toArray();
            dv = null;
        }
        return values;
    }

    public SparseMatrixRow add(SparseMatrixRow b){
        SparseArray c = null;

        int tmpind[][] = mergeIndeces(getIndeces(), b.getIndeces());
        if(tmpind == null) return(null);
        int indc[] = new int[tmpind.length];
        double valc[] = new double[tmpind.length];
        if(c == null){
            c = new SparseArray(indc, valc);
        }
        for(int i = 0; i < tmpind.length; i++){
            int ind[] = tmpind[i];
            if(ind[0] == -1){
                indc[i] = (b.getIndeces())[ind[1]];
                valc[i] = valc[i] + ((b.getValues())[ind[1]] );
            }else if(ind[1] == -1){
                indc[i] = indeces[ind[0]];
                valc[i] = values[ind[0]];
            }else{
                indc[i] = indeces[ind[0]];
                valc[i] = values[ind[0]] + ((b.getValues())[ind[1]] );
            }
        }
        return(c);
    }

    /** Get a merged index list of two index vector.
     * To feed add, dot, scaleAndAdd etc.
     *
     * One index in both lists -> semaphore array: int[2] {i, i}
     * One index in first list, not in 2nd -> semaphore array: int[2] {i, -1}
     * One index in 2nd list, not in first -> semaphore array: int[2] {-1, i}
     *
     * Remaining indeces of one list are appended once the other list is exhausted.
     */

    public static int[][] mergeIndeces(int indeces1[], int indeces2[]){

        if(indeces1 == null) indeces1 = new int[0];
        if(indeces2 == null) indeces2 = new int[0];

        Vector merger = new Vector();
        int i = 0;
        int j = 0;
        while((j < indeces1.length) && (i < indeces2.length)){
            int ind[] = null;
            // it matters, what is the relation of 2 current indeces
            if(indeces2[i] == indeces1[j]){
                // We have to put this to the list;
                ind = new int[2];
                ind[0] = j;
                ind[1] = i;
                merger.addElement(ind);
                i++;
                j++;
            }else if(indeces2[i] < indeces1[j]){
                // We insert index from array2;
                ind = new int[2];
                ind[0] = -1;
                ind[1] = i;
                merger.addElement(ind);
                i++;
            }else{
                // What is on 2nd array is larger,
                // so we just add the index from the first array
                ind = new int[2];
                ind[0] = j;
                ind[1] = -1;
                merger.addElement(ind);
                j++;
            }
        }
        while(j < indeces1.length){
            merger.addElement(new int[]{j, -1});
            j++;
        }
        while(i < indeces2.length){
            merger.addElement(new int[]{-1, i});
            i++;
        }
        if(merger.size() == 0){
            return(null);
        }
        int[][] retind = new int[merger.size()][];
        return((int[][])merger.toArray(retind));
    }

    /** Calculates the dot product of 2 SparseArray-s
     * @param b SparseMatrixRow
     * @return a dot b
     */
    public double dot(SparseMatrixRow b){
        int tmpind[][] = mergeIndeces(getIndeces(), b.getIndeces());
        if(tmpind == null) return(0.0);
        double dot = 0;
        for(int i = 0; i < tmpind.length; i++){
            int ind[] = tmpind[i];
            // we have common index
            if((ind[0] > -1) && (ind[1] > -1)){
                dot += values[ind[0]] * (b.getValues())[ind[1]];
            }
        }
        return(dot);
    }

    /**
     * computes the dot product of sparse vector and a normal one
     *
     * @param v
     * @return <sparse this, v>
     */

    public double dot(double v[]){
        double s = 0;

        if(getIndeces() == null || indeces.length <= 0){
            return(0.0);
        }

        if(indeces.length != values.length){
            throw new RuntimeException("Size mismatch in SparseArray: " + indeces.length + " <> " + values.length);
        }
        for(int i = 0; i < indeces.length; i++){
            s += ( v[indeces[i]] * values[i] );
        }

        return(s);
    }

    /** Computes this + sc * b.
     * @param sc scaling factor for SparseArray b
     * @param b
     * @return c = this + sc * b
     */

    public SparseMatrixRow scaleAndAdd(double sc, SparseMatrixRow b){
        SparseArray c = null;

        int tmpind[][] = mergeIndeces(getIndeces(), b.getIndeces());
        if(tmpind == null) return(null);

        int indc[] = new int[tmpind.length];
        double valc[] = new double[tmpind.length];
        if(c == null){
            c = new SparseArray(indc, valc);
        }
        for(int i = 0; i < tmpind.length; i++){
            int ind[] = tmpind[i];
            if(ind[0] == -1){
                indc[i] = (b.getIndeces())[ind[1]];
                valc[i] += ( sc * (b.getValues())[ind[1]] );
            }else if(ind[1] == -1){
                indc[i] = indeces[ind[0]];
                valc[i] = values[ind[0]];
            }else{
                indc[i] = indeces[ind[0]];
                valc[i] = values[ind[0]] + ( sc * (b.getValues())[ind[1]] );
            }
        }
        return(c);
    }

    /** Computes: y = A.x for matrix A.
     *
     * @param spM
     *            sparse matrix, with SparseArray representation of the matrix
     * @param v
     *            input array
     * @param res
     *            result array, or null (res will be created),
     *            currently no check for compatibility of vectors.
     * @return A . x = y
     */
    public static double[] spMVMul(SparseMatrixRow spM[], double v[], double res[]){
        if(res == null){
            res = new double[spM.length];
        }
        for(int i = 0; i < spM.length; i++){
            res[i] = spM[i].dot(v);
        }
        return(res);
    }

    public double getElement(int i){
        double e = 0.0;
        int indx[] = getIndeces();
        int l = indx.length;
        if(l == 0){
            return(e);
        }
        if((i < indx[0]) && (i > indx[l - 1])){
            return(e);
        }
        for(int j = 0; j < indx.length; j++){
            if(indx[j] == i){
                return(getValues()[j]);
            }
        }
        return(e);
    }

    /**
     * @return A clone of this SparseMatrixRow.
     */
    public SparseArray clone(){
        SparseArray sa = new SparseArray(getIndeces(), getValues());
        return(sa);
    }

    public String out(){
        String ret = "";
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(3);
        nf.setMinimumIntegerDigits(1);
        nf.setGroupingUsed(false);

        for(int i = 0; i < indeces.length; i++){
            ret += " ";
            ret += nf.format(indeces[i]);
        }
        ret += "\n";
        for(int i = 0; i < values.length; i++){
            ret += " ";
            ret += nf.format(values[i]);
        }
        return(ret);
    }

    /** Creates a transpose of a sparse matrix
     *
     * @param spM
     *            input spare matrix to transpose
     * @return
     *            sparse transpose array of SparseMatrixRow
     */

    public static SparseArray[] transpose(SparseMatrixRow spM[]){
        SparseArray spMt[] = null;
        int m = 0;
        // Getting the size of the matrix...
        for(int i = 0; i < spM.length; i++){
            int idx[] = spM[i].getIndeces();
            for(int j = 0; j < idx.length; j++){
                int k = idx[j];
                if(k > m){
                    m = k;
                }
            }
        }
        m++;
        spMt = new SparseArray[m];
        IntVector iv[] = new IntVector[m];
        DoubleVector dv[] = new DoubleVector[m];

        for(int i = 0; i < spM.length; i++){
            int idx[] = spM[i].getIndeces();
            double v[] = spM[i].getValues();
            for(int j = 0; j < idx.length; j++){
                int k = idx[j];
                double val = v[j];
                if(iv[k] == null){
                    iv[k] = new IntVector();
                    dv[k] = new DoubleVector();
                }
                iv[k].add(i);
                dv[k].add(val);
            }
        }

        // remaining the empty rows
        for(int i = 0; i < spMt.length; i++){
            if(iv[i] == null){
                iv[i] = new IntVector();
            }
            if(dv[i] == null){
                dv[i] = new DoubleVector();
            }
            spMt[i] = new SparseArray(iv[i].toArray(), dv[i].toArray());
        }

        return(spMt);
    }

    /**
     *
     * Creates sparse array from input vector. Keeps only those elems, whose absolute value is larger then zeroLimit.
     *
     * @param a vector to extract elements from.
     * @param zeroLimit elements not larger than this in absolute value are dropped
     * @return SparseArray representing the vector
     */

    public static SparseArray create(double a[], double zeroLimit){
        IntVector sAI = new IntVector();
        DoubleVector sAV = new DoubleVector();
        for(int i = 0; i < a.length; i++){
            if(Math.abs(a[i]) > zeroLimit){
                sAI.add(i);
                sAV.add(a[i]);
            }
        }
        SparseArray sA = new SparseArray(sAI.toArray(), sAV.toArray());
        return(sA);
    }

    /**
     *
     * Matrix-matrix umltiply. C = A * B'
     *
     * @param aMat left matrix (represented as a vector of row SparseArrays)
     * @param bMat right matrix (represented as a vector row SparseArrays)
     * @return C = A * B'
     */

    public static SparseArray[] sparseMMtMultiply(SparseMatrixRow aMat[], SparseMatrixRow bMat[]){
        SparseArray[] resMat = new SparseArray[aMat.length];
        IntVector iv[] = new IntVector[aMat.length];
        DoubleVector dv[] = new DoubleVector[aMat.length];

        for(int i = 0; i < aMat.length; i++){
            for(int j = 0; j < bMat.length; j++){
                double v = aMat[i].dot(bMat[j]);
                if(Math.abs(v) > 1e-8){
                    if(iv[i] == null){
                        iv[i] = new IntVector();
                        dv[i] = new DoubleVector();
                    }
                    iv[i].add(j);
                    dv[i].add(v);
                }
            }
            // possible that there are no elements
            if(iv[i] == null){
                iv[i] = new IntVector();
            }
            if(dv[i] == null){
                dv[i] = new DoubleVector();
            }
            resMat[i] = new SparseArray(iv[i].toArray(), dv[i].toArray());
        }
        return(resMat);
    }

}
