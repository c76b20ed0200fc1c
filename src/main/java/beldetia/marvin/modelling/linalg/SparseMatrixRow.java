package beldetia.marvin.modelling.linalg;

/**
 * A sparse matrix row: the column indices and the values stored at them.
 */
public interface SparseMatrixRow {
    /**
     * Index and value arrays are parallel, except that BMatrixLine stores three values per index.
     */
    int[] getIndeces();

    double[] getValues();

    SparseMatrixRow add(SparseMatrixRow b);

    double dot(SparseMatrixRow b);

    double dot(double[] v);

    SparseMatrixRow scaleAndAdd(double sc, SparseMatrixRow b);
}
