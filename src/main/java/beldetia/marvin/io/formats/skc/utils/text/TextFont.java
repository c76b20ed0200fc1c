package beldetia.marvin.io.formats.skc.utils.text;

/**
 * A font of the font table of an RTF text: its name (its character set is not used).
 */
public class TextFont {

	private final String fontName;

	/**
	 * charset is accepted but not stored.
	 */
	public TextFont(String fontName, int charset) {
		this.fontName = fontName;
	}

	public String getFontName() {
		return fontName;
	}
}
