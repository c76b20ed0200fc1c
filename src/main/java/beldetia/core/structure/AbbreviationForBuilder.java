package beldetia.core.structure;

/**
 * An abbreviation (a residue of a sequence) made by a builder.
 *
 * @param <T> the key of its attachment points
 */
public interface AbbreviationForBuilder<T> {
}
