/*
 * A SimpleTeX label document: the constructor sets a SimpleTeX token exchanger, getParser gives a
 * parser whose lexer reads the source with the current autoformatting flag, and replaceTokens runs
 * any given exchanger over a new lexer of the source.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.TeXParser;
import beldetia.common.util.tex.TokenExchanger;

/**
 * Document of a SimpleTeX label: {@code _} subscript, {@code ^} superscript,
 * {@code \bold}, {@code \italic}, underline, {@code \small}, {@code \normal}.
 */
public class SimpleTeXDocument extends AbstractTeXDocument {

	private static final long serialVersionUID = 1L;

	public SimpleTeXDocument(String source) {
		super(source);
		tokenExchanger = new SimpleTeXTokenExchanger();
	}

	@Override
	protected TeXParser getParser() {
		// Built anew on each call, so it reads source and autoFormatting as they are at that
		// moment.
		return new SimpleTeXParser(source, autoFormatting);
	}

	@Override
	public String replaceTokens(TokenExchanger tokenExchanger) {
		return replaceTokens(tokenExchanger, new SimpleTeXLexer(source));
	}

	private static class SimpleTeXParser extends TeXParser {
		SimpleTeXParser(String source, boolean autoformat) {
			this.lexer = new SimpleTeXLexer(source);
			this.autoformat = autoformat;
		}
	}
}
