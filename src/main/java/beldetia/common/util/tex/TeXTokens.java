package beldetia.common.util.tex;

/**
 * The token patterns of a TeX-like markup.
 */
public interface TeXTokens extends Iterable<StringToken> {

	/**
	 * Check if the next token might start with the input.
	 *
	 * @param input	current input
	 * @return true if a pattern could match
	 */
	boolean fastFitCheck(String input);
}
