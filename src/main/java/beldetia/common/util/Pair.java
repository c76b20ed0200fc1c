/*
 * A pair of two values with value equality.
 */
package beldetia.common.util;

import java.util.Objects;

/** An immutable pair of two values. */
public class Pair<A, B> {
    private final A left;
    private final B right;

    public Pair(A left, B right) { this.left = left; this.right = right; }

    public B right() { return right; }

    @Override
    public boolean equals(Object o) {
        // Both values are compared with Objects.equals, so null values are allowed. Because of
        // erasure, the type parameters play no part in the comparison.
        return o instanceof Pair && Objects.equals(left, ((Pair<?, ?>) o).left) && Objects.equals(right, ((Pair<?, ?>) o).right);
    }

    /**
     * Hashes the same two values that equals compares, so equal pairs get equal hashes.
     */
    @Override
    public int hashCode() { return Objects.hash(left, right); }

    @Override
    public String toString() { return "(" + left + ", " + right + ")"; }
}
