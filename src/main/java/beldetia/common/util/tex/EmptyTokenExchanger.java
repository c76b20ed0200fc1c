package beldetia.common.util.tex;

/**
 * Token exchanger that replaces every styling, block and escape token with
 * an empty string, leaving only the plain text content.
 */
public class EmptyTokenExchanger extends AbstractTokenExchanger {

	@Override
	public String getSubTextToken() {
		return "";
	}

	@Override
	public String getSuperTextToken() {
		return "";
	}

	@Override
	public String getBoldTextToken() {
 		return "";
	}

	@Override
	public String getUnderlineTextToken() {
 		return "";
	}

	@Override
	public String getSmallTextToken() {
 		return "";
	}

	@Override
	public String getItalicTextToken() {
		return "";
	}

	@Override
	public String getNormalTextToken() {
 		return "";
	}

	@Override
	public String getBlockOpenToken() {
 		return "";
	}

	@Override
	public String getBlockCloseToken() {
 		return "";
	}
	
	/**
	 * Overrides the backslash default, so escape tokens vanish too and only literal, charge and
	 * numeric text remains.
	 */
	@Override
	public String getEscapeToken() {
		return "";
	}
	
	
}
