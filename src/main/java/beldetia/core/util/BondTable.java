package beldetia.core.util;

/** Bond indices by atom index pairs (-1: no bond), as built by {@code MoleculeGraph.getBondTable()}. */
public class BondTable {
    private final int[][] matrix;

    /**
     * The array is kept, not copied, so getMatrixArray returns this same array.
     */
    public BondTable(int[][] matrix) { this.matrix = matrix; }

    public int getBondIndex(int a1, int a2) { return matrix[a1][a2]; }

    /** The index matrix itself. */
    public int[][] getMatrixArray() { return matrix; }
}
