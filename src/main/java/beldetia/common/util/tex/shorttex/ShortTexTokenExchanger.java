/*
 * Supplies the ShortTeX spelling of each style and block marker as literal text. These are the
 * sequences that the escaped regular expressions in ShortTeXTokens match, for example backslash
 * with s for subscript.
 */
package beldetia.common.util.tex.shorttex;

import beldetia.common.util.tex.AbstractTokenExchanger;

public class ShortTexTokenExchanger extends AbstractTokenExchanger {

	@Override
	public String getSubTextToken() {
		return "\\s";
	}

	@Override
	public String getBoldTextToken() {
		return "\\b";
	}

	@Override
	public String getUnderlineTextToken() {
		return "\\u";
	}

	@Override
	public String getSuperTextToken() {
		// The uppercase S marks superscript, and the lowercase s above marks subscript.
		return "\\S";
	}

	@Override
	public String getSmallTextToken() {
		return "\\m";
	}

	@Override
	public String getItalicTextToken() {
		return "\\i";
	}

	@Override
	public String getNormalTextToken() {
		return "\\n";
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
