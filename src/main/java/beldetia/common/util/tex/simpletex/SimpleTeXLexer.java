/*
 * Reads SimpleTeX input, trimmed, through the shared SimpleTeXTokens list. It turns an escape into
 * literal text: either the next token alone or every token up to the matching closing brace. A
 * style modifier that is not followed by a brace or another modifier applies only to the next
 * character. For this, that character is wrapped in braces in the remaining text.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXLexer;
import beldetia.common.util.tex.TokenType;

class SimpleTeXLexer extends TeXLexer {

	public SimpleTeXLexer(String textToParse) {
		this.input = textToParse.trim();
		this.parsed = input;
		tokens = SimpleTeXTokens.getInstance();
	}

	@Override
	public StringToken nextToken() {
		StringToken next = super.nextToken();
		if (next != null && next.getType() == TokenType.ESCAPE) {
			// The escape token itself is dropped. Its argument is returned as a LITERAL, so the
			// parser never sees it as a command or number.
			return handleEscape();
		} else if (
			next != null
			&& next.getType().isModifier()
			&& next.getType() != TokenType.ESCAPE
			&& next.getType() != TokenType.NORMAL
		) {
			StringToken nextFit = nextFit();
			if (nextFit == null
				|| !(nextFit.getType().isModifier()
				|| nextFit.getType() == TokenType.BLOCK_OPEN)
			) {
				// Example: after "_" with "2O" left, parsed becomes "{2}O", so only the 2 is
				// subscripted. The length check keeps substring from failing when nothing is left.
				if (parsed.length() > 0) {
					this.parsed = "{"
						+ parsed.substring(0, 1) + "}" + parsed.substring(1);
				}
			}
		}
		return next;
	}

	/**
	 * Reads one token after the escape. If it is "{", the text of each token up to the next "}",
	 * or up to the end of input, is joined into one literal.
	 */
	private StringToken handleEscape() {
		StringToken next = super.nextToken();
		if (next.getType() == TokenType.BLOCK_OPEN) {
			next = super.nextToken();
			String value = "";
			while (next != null && next.getType() != TokenType.BLOCK_CLOSE) {
				value += toLiteralToken(next).getValue();
				next = super.nextToken();
			}
			return new StringToken(
				value,
				TokenType.LITERAL
			);
		} else {
			return toLiteralToken(next);
		}
	}

	/**
	 * Prefers the matched input text when there is one and falls back to the token's value, so the
	 * literal carries the characters that were read.
	 */
	private StringToken toLiteralToken(StringToken next) {
		if (next.getMatch() != null) {
			return new StringToken(
				next.getMatch(),
				TokenType.LITERAL
			);
		} else {
			return new StringToken(
				next.getValue(),
				TokenType.LITERAL
			);
		}
	}
}
