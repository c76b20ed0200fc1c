package beldetia.core.structure;

/**
 * A chain of residues being built.
 *
 * @param <M> the molecule class
 * @param <A> the residue class
 */
public interface Sequence<M, A> {

    /** Appends a residue, bonding it to the last one. */
    void add(A residue);

    /** The chain built so far. */
    M getStructure();
}
