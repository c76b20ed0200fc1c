package beldetia.core.builders;

/**
 * Builds an S-group of the molecule.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface SgroupBuilder<A, B> extends ExpandedAbbreviationBuilder<A, B> {

    /**
     * Adds the S-group being built to its molecule.
     */
    void add();

    /**
     * Makes the atom a member of the S-group.
     */
    void addAtom(A atom);

    void setSubscript(String subscript);

    /**
     * Sets the central atom of a multicenter S-group; with null a new one is made at the
     * center of the member atoms.
     *
     * @return the central atom
     */
    A setCentralAtom(A atom);
}
