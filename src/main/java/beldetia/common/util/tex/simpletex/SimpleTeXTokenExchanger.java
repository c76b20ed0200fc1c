/*
 * Supplies the SimpleTeX spelling of each style and block marker as literal text. Subscript and
 * superscript are single characters, and the other styles are backslash words, which
 * SimpleTeXTokens matches with escaped patterns.
 */
package beldetia.common.util.tex.simpletex;

import beldetia.common.util.tex.AbstractTokenExchanger;

public class SimpleTeXTokenExchanger extends AbstractTokenExchanger {

	@Override
	public String getSubTextToken() {
		// An underscore marks subscript and a caret marks superscript, as in "H_2" or "x^2".
		return "_";
	}

	@Override
	public String getSuperTextToken() {
		return "^";
	}

	@Override
	public String getBoldTextToken() {
		return "\\bold";
	}

	@Override
	public String getUnderlineTextToken() {
		return "\\underline";
	}

	@Override
	public String getSmallTextToken() {
		return "\\small";
	}

	@Override
	public String getItalicTextToken() {
		return "\\italic";
	}

	@Override
	public String getNormalTextToken() {
		return "\\normal";
	}

	@Override
	public String getBlockOpenToken() {
		return "{";
	}

	@Override
	public String getBlockCloseToken() {
		return "}";
	}
}
