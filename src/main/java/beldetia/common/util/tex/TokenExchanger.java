package beldetia.common.util.tex;

/**
 * Surrogate pattern for tokens to get them from string and vice-versa.
 *
 *
 */
public interface TokenExchanger {

	/**
	 * Read from a {@link StringToken}.
	 *
	 * @param token	token to read
	 * @return token value as string
	 */
	String exchangeToken(StringToken token);
}
