/*
 * Holds two sets of style fields. The parse-time set (textFont, fontSizeValue and the flag
 * booleans) is filled and copied while text is read. The output set (fontName, fontCoefficient,
 * fontSize, fontNameByteArray) is set only by the three-argument constructor and is compared by
 * isSameFormat. TextUtil reads the first set from each text run and builds marks of the second
 * kind from it.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextStyleMark {
	
	private String fontName;
	private byte[] fontNameByteArray;
	private short fontSize;
	/**
	 * Bit flags as TextUtil builds them: 1 bold, 2 italic, 4 underLine, 8 sublevelAdy, 16
	 * sublevelScale, 32 magneto.
	 */
	private byte fontCoefficient;
	private boolean bold;
	private boolean sublevelScale;
	private TextFont textFont;
	private int fontSizeValue;
	private boolean italic;
	private boolean magneto;
	private boolean underLine;
	private boolean sublevelAdy;

	public TextStyleMark(TextFont textFont) {
		// -1 is the size a mark starts with when it is made from a font.
		fontSizeValue = -1;
		this.textFont = textFont;
	}

	/**
	 * Copies only the parse-time fields. With a null argument every field keeps its Java default,
	 * so fontSizeValue is 0 rather than -1.
	 */
	public TextStyleMark(TextStyleMark textStyleMark){
		if (textStyleMark != null) {
			fontSizeValue = -1;
			this.textFont = textStyleMark.textFont;
			this.fontSizeValue = textStyleMark.fontSizeValue;
			this.bold = textStyleMark.bold;
			this.italic = textStyleMark.italic;
			this.magneto = textStyleMark.magneto;
			this.sublevelAdy = textStyleMark.sublevelAdy;
			this.sublevelScale = textStyleMark.sublevelScale;
			this.underLine = textStyleMark.underLine;
		}
	}

	public TextStyleMark(String fontName,byte fontCoefficient,short fontSize) {
		this.fontName=fontName;
		this.fontCoefficient=fontCoefficient;
		this.fontSize=fontSize;
		// Uses the platform default charset.
		this.fontNameByteArray=fontName.getBytes();
	}
	
	public boolean isSameFormat(String fontName,byte fontCoefficient,short fontSize){
		// Marks made by the other constructors have no fontName, so they never match.
		if (this.fontName!=null) {
		   return this.fontName.equals(fontName)&& this.fontCoefficient == fontCoefficient && this.fontSize == fontSize;
		}else {
		   return false;
		}
	}
	
	public byte getFontCoefficient() {
		return fontCoefficient;
	}

	public String getFontName() {
		return fontName;
	}

	public byte[] getFontNameByteArray() {
		return fontNameByteArray;
	}

	public short getFontSize() {
		return fontSize;
	}

	public boolean isBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public boolean isSublevelScale() {
		return sublevelScale;
	}

	public void setSublevelScale(boolean sublevelScale) {
		this.sublevelScale = sublevelScale;
	}

	public boolean isItalic() {
		return italic;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public TextFont getTextFont() {
		return textFont;
	}

	public void setTextFont(TextFont textFont) {
		this.textFont = textFont;
	}

	public int getFontSizeValue() {
		return fontSizeValue;
	}

	public void setFontSizeValue(int fontSizeValue) {
		this.fontSizeValue = fontSizeValue;
	}

	public boolean isMagneto() {
		return magneto;
	}

	public void setMagneto(boolean magneto) {
		this.magneto = magneto;
	}

	public boolean isUnderLine() {
		return underLine;
	}

	public void setUnderLine(boolean underLine) {
		this.underLine = underLine;
	}

	public boolean isSublevelAdy() {
		return sublevelAdy;
	}

	public void setSublevelAdy(boolean sublevelAdy) {
		this.sublevelAdy = sublevelAdy;
	}

}
