/*
 * Checks sparse vector arithmetic, a sparse Cholesky inverse and an equation solver on small
 * hand-made cases.
 */
package beldetia.marvin.modelling.linalg;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SparseLinAlgTest {

    @Test
    void sparseSumsKeepTailElements() {
        SparseArray a = new SparseArray(new int[] {0, 2}, new double[] {1, 2});
        SparseArray b = new SparseArray(new int[] {1, 5}, new double[] {3, 4});
        // add merges the two index lists into one sorted list and keeps entries that appear in
        // only one operand.
        SparseMatrixRow sum = a.add(b);
        assertArrayEquals(new int[] {0, 1, 2, 5}, sum.getIndeces());
        assertArrayEquals(new double[] {1, 3, 2, 4}, sum.getValues(), 1e-12);
        // scaleAndAdd(f, other) returns this plus f times other: a doubled is 2 at 0 and 4 at 2,
        // merged with b's 3 at 1 and 4 at 5.
        SparseMatrixRow scaled = b.scaleAndAdd(2, a);
        assertArrayEquals(new int[] {0, 1, 2, 5}, scaled.getIndeces());
        assertArrayEquals(new double[] {2, 3, 4, 4}, scaled.getValues(), 1e-12);
        // Null index and value arrays act as an empty vector.
        SparseArray none = new SparseArray(null, null);
        assertArrayEquals(new int[] {1, 5}, none.add(b).getIndeces());
        assertArrayEquals(new double[] {6, 8}, none.scaleAndAdd(2, b).getValues(), 1e-12);
    }

    @Test
    void choleskyInverseRejectsSingularAndFollowsNewMatrix() {
        SparseCholeskyDecomposition sCD = new SparseCholeskyDecomposition();
        // Rows [1,1] and [1,1] are singular: after the first pivot the second diagonal element is
        // 1 − 1 = 0, so the inverse is null and index 1 fails.
        sCD.setAMat(new SparseArray[] {
                new SparseArray(new int[] {0, 1}, new double[] {1, 1}),
                new SparseArray(new int[] {0, 1}, new double[] {1, 1})});
        assertNull(sCD.getInverse());
        assertEquals(1, sCD.getFailingIndex());
        assertNotNull(sCD.decompose());

        sCD.setAMat(new SparseArray[] {
                new SparseArray(new int[] {0}, new double[] {2}),
                new SparseArray(new int[] {1}, new double[] {4})});
        assertEquals(0.5, sCD.getInverse()[0].getElement(0), 1e-12);
        // A second matrix checks that the inverse follows setAMat: diag(4, 8) gives 0.25 and
        // 0.125, not the earlier 0.5.
        sCD.setAMat(new SparseArray[] {
                new SparseArray(new int[] {0}, new double[] {4}),
                new SparseArray(new int[] {1}, new double[] {8})});
        SparseArray[] inv = sCD.getInverse();
        assertEquals(0.25, inv[0].getElement(0), 1e-12);
        assertEquals(0.125, inv[1].getElement(1), 1e-12);
    }

    @Test
    void solverReturnsZeroForZeroRightHandSide() {
        EquationSequenceSolver solver = new EquationSequenceSolver();
        double[] x = solver.solve(new JLinAlg.Matrix(new double[][] {{2, 1}, {1, 3}}), new double[2]);
        assertArrayEquals(new double[] {0, 0}, x, 0);
    }
}
