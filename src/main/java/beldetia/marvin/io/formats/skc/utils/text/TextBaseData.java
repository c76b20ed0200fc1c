package beldetia.marvin.io.formats.skc.utils.text;

/**
 * A run of text with the style it is written in.
 */
public class TextBaseData {

	private final String textContent;
	private final TextStyleMark textStyleMark;

	/**
	 * The style mark is kept by reference, so later changes to that mark show through here.
	 */
	public TextBaseData(String textContent, TextStyleMark textStyleMark) {
		this.textContent = textContent;
		this.textStyleMark = textStyleMark;
	}

	public String getTextContent() {
		return textContent;
	}

	public TextStyleMark getTextStyleMark() {
		return textStyleMark;
	}
}
