/*
 * Leaf token holding one decoded text run; parse appends it to the shared TextData with a copy of
 * the current style.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextContent extends TextBaseParser {

	private String textContent;
	
	public TextContent(TextData textData, String textContent) {
		super(textData, null);
		this.textContent = textContent;
	}
	
	@Override
	public boolean parse(){
		return this.textData.isCanAddTextBaseData(this.textContent);
	}
	public String getTextContent() {
		return textContent;
	}
}
