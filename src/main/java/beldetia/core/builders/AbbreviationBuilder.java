package beldetia.core.builders;

/**
 * Builds an abbreviation (superatom group) from its atoms and attachment points.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface AbbreviationBuilder<A, B> extends MoleculeBuilder<A, B> {

    /**
     * The label names the whole group; attachment points are added separately.
     */
    void setLabel(String label);

    /** Makes the atom an attachment point of the given order. */
    LeavingGroupBuilder createAttachment(A atom, int order);
}
