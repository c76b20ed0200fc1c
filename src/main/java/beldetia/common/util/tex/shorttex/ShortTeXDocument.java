package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXParser;
import beldetia.common.util.tex.TokenExchanger;

/**
 * Document of a ShortTeX label: {@code \s} subscript, {@code \S} superscript,
 * {@code \b}, {@code \i}, {@code \m} (small), {@code \n} (normal); also underline.
 */
public class ShortTeXDocument extends AbstractTeXDocument {

	private static final long serialVersionUID = 1L;

	public ShortTeXDocument(String source) {
		super(source);
		// Set after super(), so the constructor's parse or load runs with the empty exchanger.
		tokenExchanger = new ShortTexTokenExchanger();
	}

	@Override
	protected TeXParser getParser() {
		// Called from the superclass constructor, so it may use only fields the superclass has
		// already set.
		return new ShortTeXParser(source, autoFormatting);
	}

	@Override
	public String replaceTokens(TokenExchanger tokenExchanger) {
		return replaceTokens(tokenExchanger, source);
	}

	/**
	 * Converts a ShortTeX string with the given token exchanger.
	 */
	public static String replaceTokens(TokenExchanger tokenExchanger, String source) {
		return replaceTokens(tokenExchanger, new ShortTeXLexer(source));
	}

	private static class ShortTeXParser extends TeXParser {
		ShortTeXParser(String source, boolean autoformat) {
			this.lexer = new ShortTeXLexer(source);
			this.autoformat = autoformat;
		}
	}
}
