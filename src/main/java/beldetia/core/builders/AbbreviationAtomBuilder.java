package beldetia.core.builders;

/**
 * Builds the atom that stands for a contracted abbreviation.
 *
 * @param <A> the atom class
 */
public interface AbbreviationAtomBuilder<A> {

    /**
     * Call after the setters; returns the new atom.
     */
    A add();

    void setCoordinates(double x, double y);

    void setLeftName(String name);

    void setRightName(String name);
}
