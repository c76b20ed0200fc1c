package beldetia.common.util.tex;

/**
 * A styled document parsed from a TeX-like markup.
 */
public interface TeXDocument {

	String replaceTokens(TokenExchanger tokenExchanger);

	boolean isFormatted();

	boolean isDefaultEscaped();

	String getDeFormattedContent();

	void disableAutoFormatting();

	void enableAutoFormatting();
}
