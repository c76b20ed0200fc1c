package beldetia.marvin.io.formats.skc.utils.text;

/**
 * A font of the font table of an RTF text: its name and character set.
 */
public class TextFont {

	private final String fontName;
	private final int charset;

	public TextFont(String fontName, int charset) {
		this.fontName = fontName;
		this.charset = charset;
	}

	public String getFontName() {
		return fontName;
	}

	public int getCharset() {
		return charset;
	}
}
