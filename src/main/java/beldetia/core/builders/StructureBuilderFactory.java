package beldetia.core.builders;

/**
 * Creates the builders of the structures a reader fills.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface StructureBuilderFactory<A, B> {

    /**
     * There is one create method per kind of structure a reader may meet.
     */
    MoleculeBuilder<A, B> createMoleculeBuilder();

    ReactionBuilder<A, B> createReactionBuilder();

    MarkushStructureBuilder<A, B> createMarkushStructureBuilder();

    AbbreviationBuilder<A, B> createAbbreviationBuilder();

    AminoAcidBuilder<A, B> createAminoAcidBuilder();
}
