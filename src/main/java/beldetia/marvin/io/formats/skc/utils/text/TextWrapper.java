/*
 * Applies one RTF control word to the shared TextData. The line-end words par and line pass a
 * newline to it. Every other word edits its current TextStyleMark in place, so the change lasts
 * for the text parsed after this word.
 */
package beldetia.marvin.io.formats.skc.utils.text;

/**
 * An RTF control word (symbol name and numeric parameter): it changes the current style of
 * the text or, for a line end, adds a line break.
 */
public class TextWrapper extends TextBaseParser {

	private final String symbolName;
	private final String parameter;

	public TextWrapper(TextData context, String symbolName, String parameter) {
		super(context, null);
		this.symbolName = symbolName;
		this.parameter = parameter;
	}

	public String getSymbolName() {
		return symbolName;
	}

	public String getparameter() {
		return parameter;
	}

	@Override
	boolean parse() {
		// Both par and line ask for the same newline, and the answer from isCanAddTextBaseData
		// becomes the result of parse.
		if (symbolName.equals("par") || symbolName.equals("line")) {
			return textData.isCanAddTextBaseData("\n");
		}
		TextStyleMark style = textData.getTextStyleMark();
		if (style == null) {
			return true;
		}
		// A missing parameter, or any value but 0, switches a toggle on: \b sets bold and \b0
		// clears it.
		boolean on = parameter == null || parameter.isEmpty() || !parameter.equals("0");
		switch (symbolName) {
			case "b":
				style.setBold(on);
				break;
			case "i":
				style.setItalic(on);
				break;
			case "ul":
				style.setUnderLine(on);
				break;
			case "ulnone":
				style.setUnderLine(false);
				break;
			// Superscript and subscript exclude each other, so setting one flag clears the other.
			case "super":
				style.setSublevelAdy(true);
				style.setSublevelScale(false);
				break;
			case "sub":
				style.setSublevelScale(true);
				style.setSublevelAdy(false);
				break;
			case "nosupersub":
				style.setSublevelAdy(false);
				style.setSublevelScale(false);
				break;
			case "plain":
				style.setBold(false);
				style.setItalic(false);
				style.setUnderLine(false);
				style.setSublevelAdy(false);
				style.setSublevelScale(false);
				break;
			case "fs":
				// fs needs a numeric parameter; a null or non-numeric one makes parseInt throw
				// NumberFormatException.
				style.setFontSizeValue(Integer.parseInt(parameter));
				break;
			case "f":
				// Fonts are keyed as "f" plus the number, so \f2 looks up "f2"; an unknown number
				// leaves the font as it was.
				if (textData.getFextFontMap().containsKey("f" + parameter)) {
					style.setTextFont(textData.getFextFontMap().get("f" + parameter));
				}
				break;
			default: // other control words do not change the text
		}
		return true;
	}
}
