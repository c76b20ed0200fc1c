/*
 * Turns each lexer token into output text according to its type. Modifier types map to the
 * per-style strings that a subclass supplies, and literals return their own text. Charges and
 * numbers return the text the lexer matched, and the two block types map to the block strings. Any
 * type not handled by these cases throws.
 */
package beldetia.common.util.tex;

public abstract class AbstractTokenExchanger implements TokenExchanger {
	
	public abstract String getSubTextToken();

	public abstract String getSuperTextToken();

	public abstract String getBoldTextToken();
	
	public abstract String getSmallTextToken();
	
	public abstract String getItalicTextToken();

	public abstract String getUnderlineTextToken();
	
	public abstract String getNormalTextToken();
	
	public abstract String getBlockOpenToken();

	public abstract String getBlockCloseToken();
	
	/**
	 * The default is a single backslash; EmptyTokenExchanger overrides it to return an empty
	 * string.
	 */
	public String getEscapeToken() {
		return "\\";
	}

	@Override
	public final String exchangeToken(StringToken token) {
		if (token.getType().isModifier()) {
			if (token.getType() == TokenType.SUB) {
				return getSubTextToken();
			} else if (token.getType() == TokenType.SUP) {
				return getSuperTextToken();
			} else if (token.getType() == TokenType.SMALL) {
				return getSmallTextToken();	
			} else if (token.getType() == TokenType.BOLD) {
				return getBoldTextToken();
			} else if (token.getType() == TokenType.ITALIC) {
				return getItalicTextToken();
			} else if (token.getType() == TokenType.UNDERLINE) {
				return getUnderlineTextToken();
			} else if (token.getType() == TokenType.NORMAL) {
				return getNormalTextToken();
			} else if (token.getType() == TokenType.ESCAPE) {
				return getEscapeToken();
			}
		} else {
			if (token.getType() == TokenType.LITERAL) {
				return token.getValue();
			} else if (token.getType() == TokenType.CHARGE) {
				return token.getMatch();
			} else if (token.getType() == TokenType.NUMERIC) {
				return token.getMatch();
			} else if (token.getType() == TokenType.BLOCK_OPEN) {
				return getBlockOpenToken();
			} else if (token.getType() == TokenType.BLOCK_CLOSE) {
				return getBlockCloseToken();
			}
		}
		// Reached by any type that no branch names, including a modifier type not listed above.
		throw new RuntimeException("Unknown token is used!: " + token );
	}
	

}
