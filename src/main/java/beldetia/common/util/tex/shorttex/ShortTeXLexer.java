/*
 * Reads ShortTeX input, trimmed, through the shared ShortTeXTokens list. When a style modifier is
 * not followed by another modifier or an opening brace, the whole remaining text is wrapped in
 * braces, so the style runs to the end.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenType;

class ShortTeXLexer extends TeXLexer {

	public ShortTeXLexer(String textToParse) {
		this.input = textToParse.trim();
		this.parsed = input;
		tokens = ShortTeXTokens.getInstance();
	}

	@Override
	public StringToken nextToken() {
		StringToken next = super.nextToken();
		if (
			next != null 
			&& next.getType().isModifier()
			&& next.getType() != TokenType.ESCAPE
			&& next.getType() != TokenType.NORMAL
		) {
			// Escape and normal are excluded above because they do not start a styled region that
			// needs a closing brace.
			StringToken nextFit = nextFit();
			if (nextFit == null
				|| !(nextFit.getType().isModifier()
				|| nextFit.getType() == TokenType.BLOCK_OPEN)
			) {
				// Example: after "\b" with "Na+" left, parsed becomes "{Na+}", and the parser's
				// closing brace then ends the bold.
				this.parsed = "{" + parsed + "}";
			}
		}
		return next;
	}
}
