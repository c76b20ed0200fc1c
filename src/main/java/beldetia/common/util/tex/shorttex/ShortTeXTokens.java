/*
 * Holds the single shared ShortTeX token list that ShortTeXLexer matches against. Each entry pairs
 * a regular expression with the type it produces: numbers, charges, braces, and backslash commands
 * of one letter. fastFitCheck lets the lexer rule out a token start from the first character
 * alone.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.StringToken;
import beldetia.common.util.tex.TeXTokens;
import beldetia.common.util.tex.TokenType;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class ShortTeXTokens implements TeXTokens {

	private static ShortTeXTokens INSTANCE;

	private List<StringToken> tokens = new LinkedList<StringToken>();

	/**
	 * The patterns are regular expressions in Java string form, so "\\\\" matches one backslash
	 * and "\\\\s" matches a backslash followed by s.
	 */
	private ShortTeXTokens() {
		tokens.add(new StringToken("\\\\", TokenType.ESCAPE));
		tokens.add(new StringToken("\\\\s", TokenType.SUB));
		tokens.add(new StringToken("[0-9]+", TokenType.NUMERIC));
		tokens.add(new StringToken("\\+", TokenType.CHARGE));
		// Several charge forms overlap, such as "+" and "++" or "[0-9]+" and "[0-9]+\\+". The list
		// is sorted below by StringToken's natural ordering, so the order of these add calls does
		// not set the order in which patterns are tried.
		tokens.add(new StringToken("\\+\\+", TokenType.CHARGE));
		tokens.add(new StringToken("[0-9]+\\+", TokenType.CHARGE));
		tokens.add(new StringToken("-", TokenType.CHARGE));
		tokens.add(new StringToken("--", TokenType.CHARGE));
		tokens.add(new StringToken("[0-9]+\\-", TokenType.CHARGE));
		tokens.add(new StringToken("\\\\S", TokenType.SUP));
		tokens.add(new StringToken("\\{", TokenType.BLOCK_OPEN));
		tokens.add(new StringToken("\\}", TokenType.BLOCK_CLOSE));
		tokens.add(new StringToken("\\\\b", TokenType.BOLD));
		tokens.add(new StringToken("\\\\i", TokenType.ITALIC));
		tokens.add(new StringToken("\\\\u", TokenType.UNDERLINE));
		tokens.add(new StringToken("\\\\m", TokenType.SMALL));
		tokens.add(new StringToken("\\\\n", TokenType.NORMAL));
		Collections.sort(tokens);
	}

	/**
	 * Built on the first call and shared by every later caller, so the list is built and sorted
	 * only once.
	 */
	public static ShortTeXTokens getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ShortTeXTokens();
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
		// Only the first character is checked: a backslash, plus, minus, either brace or a digit
		// can begin a pattern. For example "2+" gives true, "Na" gives false, and an empty string
		// gives false.
		if (
			!input.isEmpty()
			&& (input.startsWith("\\")
			|| input.startsWith("+")
			|| input.startsWith("-")
			|| input.startsWith("{")
			|| input.startsWith("}")
			|| Character.isDigit(input.charAt(0)))
		) {
			return true;
		}
		return false;
	}
}
