package beldetia.core.builders;

/**
 * Builds an amino acid residue abbreviation.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface AminoAcidBuilder<A, B> extends AbbreviationBuilder<A, B> {

    /**
     * The one-letter and three-letter codes are set separately; neither is derived from the other
     * here.
     */
    void setOneLetterName(String name);

    void setThreeLetterName(String name);
}
