package beldetia.core.builders;

/**
 * Builds a group of atoms shown expanded, which may carry attached data.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface ExpandedAbbreviationBuilder<A, B> {

    /**
     * Data made here is attached to the expanded group.
     */
    AttachedDataBuilder<A> createAttachedDataBuilder();
}
