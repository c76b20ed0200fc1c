/*
 * Turns a stored text colour and TextStyleMark into an MTextAttributes for a text box. The style
 * flags are summed into a bit set, a sub-level offset and scale are chosen, and an AWT font is
 * built from the mark's name and size. Without a style mark nothing is built and null is returned.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.utils.text.TextStyleMark;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;

/**
 * MTextBox Info
 */
public class MTextBoxInfo {

	private Color		color			= null;
	private TextStyleMark textStyleMark		= null;

	public void setColor(Color color) {
		this.color = color;
	}

	public void setStyleAndStateInfo(TextStyleMark textStyleMark) {
		this.textStyleMark = textStyleMark;
	}

	/**
	 * 播放MTextBox
	 */
	public MTextAttributes handleTextBox(MTextBox mTextBox) {
		// Bits are summed: bold, italic and a named font give 32 + 64 + 4 = 100, and either
		// sub-level adds 1 + 128 + 512.
		int setbits = 0;
		double dy =0.0, scale = 1.0;
		int style = Font.PLAIN;
		if (textStyleMark == null) {
			return null;
		}
		if (textStyleMark.isBold()) {
			setbits = 32;
			style |= Font.BOLD;
		}
		if (textStyleMark.isUnderLine()) {
		}
		if (textStyleMark.isSublevelScale() || textStyleMark.isSublevelAdy()) {
			setbits += 1;
			setbits += 128;
			setbits += 512;
		}
		if (textStyleMark.getTextFont() != null) {
			setbits += 4;
		}
		if (textStyleMark.getFontSizeValue() != -1) {
			setbits += 16;
		}
		if (textStyleMark.isItalic()) {
			setbits += 64;
			style |= Font.ITALIC;
		}
		int subl = 0;
		if (textStyleMark.isSublevelScale()) {
			subl = -1;
			dy = -0.4;
			scale = 0.7;
		}
		// Checked after the scale case, so when both sub-level flags are set this one wins, giving
		// subl 1, dy about 0.6 and scale 0.7.
		if (textStyleMark.isSublevelAdy()) {
			subl = 1;
			dy = 0.6000000238418579;
			scale = 0.7;
		}
		String fontName = textStyleMark.getTextFont() != null ? textStyleMark.getTextFont().getFontName() : null;
		// Strips trailing semicolons, so a name ending in ';' reaches Font without it.
		while (fontName != null && fontName.endsWith(";")) {
			fontName = textStyleMark.getTextFont().getFontName().substring(0, fontName.length() - 1);
		}
		// Integer division halves the stored size, so 24 gives a 12-point font and the unset value
		// -1 gives size 0.
		java.awt.Font f = new java.awt.Font(fontName, style, textStyleMark.getFontSizeValue() / 2);
		MFont mFont = new MFont(f);
		MTextAttributes attributes = new MTextAttributes(setbits, subl, color, mFont, scale, 0.0, dy);
		return attributes;
	}

}
