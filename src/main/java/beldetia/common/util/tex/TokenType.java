package beldetia.common.util.tex;

/**
 * Token types for TeX-like expressions.
 *
 *
 */
public enum TokenType {

	BLOCK_OPEN(false),
	BLOCK_CLOSE(false),
	LITERAL(false),
	CHARGE(false),
	NUMERIC(false),
	ESCAPE(true),
	BOLD(true),
	UNDERLINE(true),
	ITALIC(true),
	SMALL(true),
	SUB(true),
	SUP(true),
	NORMAL(true);

	/**
	 * Modifiers change how the text after them is shown. Both lexers handle ESCAPE and NORMAL
	 * apart from the other modifiers.
	 */
	private boolean isModifier;

	private TokenType(boolean isModifier) {
		this.isModifier = isModifier;
	}

	/**
	 * Mark if the token is a modifier.
	 *
	 * @return true if the token is a modifier
	 */
	public boolean isModifier() {
		return isModifier;
	}
}
