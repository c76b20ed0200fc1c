/*
 * Holds the single shared SimpleTeX token list that SimpleTeXLexer matches against. It has the
 * same number, charge, escape and brace patterns as ShortTeX. Subscript and superscript use "_"
 * and "^", and the other styles use backslash words. fastFitCheck tells the lexer from the first
 * character alone whether any pattern could start there.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXTokens;
import beldetia.common.util.tex.TokenType;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class SimpleTeXTokens implements TeXTokens {

	private static SimpleTeXTokens INSTANCE;

	private List<StringToken> tokens = new LinkedList<StringToken>();

	private SimpleTeXTokens() {
		tokens.add(new StringToken("\\\\", TokenType.ESCAPE));
		// The patterns are regular expressions in Java string form. "\\_" and "\\^" match a
		// literal underscore and caret, and "\\\\bold" matches a backslash followed by bold.
		tokens.add(new StringToken("\\_", TokenType.SUB));
		tokens.add(new StringToken("[0-9]+", TokenType.NUMERIC));
		tokens.add(new StringToken("\\+", TokenType.CHARGE));
		tokens.add(new StringToken("\\+\\+", TokenType.CHARGE));
		tokens.add(new StringToken("[0-9]+\\+", TokenType.CHARGE));
		tokens.add(new StringToken("-", TokenType.CHARGE));
		tokens.add(new StringToken("--", TokenType.CHARGE));
		tokens.add(new StringToken("[0-9]+\\-", TokenType.CHARGE));
		tokens.add(new StringToken("\\^", TokenType.SUP));
		tokens.add(new StringToken("\\{", TokenType.BLOCK_OPEN));
		tokens.add(new StringToken("\\}", TokenType.BLOCK_CLOSE));
		tokens.add(new StringToken("\\\\bold", TokenType.BOLD));
		tokens.add(new StringToken("\\\\italic", TokenType.ITALIC));
		tokens.add(new StringToken("\\\\underline", TokenType.UNDERLINE));
		tokens.add(new StringToken("\\\\small", TokenType.SMALL));
		tokens.add(new StringToken("\\\\normal", TokenType.NORMAL));
		// Sorting by StringToken's natural ordering fixes the order in which patterns are tried,
		// so the add order above does not matter.
		Collections.sort(tokens);
	}

	/**
	 * Built on the first call and reused by each later call, so every SimpleTeXLexer shares one
	 * sorted list.
	 */
	public static SimpleTeXTokens getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SimpleTeXTokens();
		}
		return INSTANCE;
	}

	@Override
	public Iterator<StringToken> iterator() {
		return tokens.iterator();
	}

	/**
	 * Check if the next token might start with the input.
	 *
	 * @param input	current input
	 * @return true if a pattern could match
	 */
	@Override
	public boolean fastFitCheck(String input) {
		// Checks only the first character. Beyond the ShortTeX set it also accepts "^" and "_".
		// For example "_2" gives true, "H2" gives false, and an empty string gives false.
		if (
			!input.isEmpty()
			&& (input.startsWith("\\")
			|| input.startsWith("+")
			|| input.startsWith("-")
			|| input.startsWith("{")
			|| input.startsWith("}")
			|| input.startsWith("^")
			|| input.startsWith("_")
			|| Character.isDigit(input.charAt(0)))
		) {
			return true;
		}
		return false;
	}
}
