/*
 * Handles one brace group. Its first token decides whether the group is skipped, read as a font
 * table, or parsed as ordinary content. Font entries go into the shared TextData's font map, and
 * the first entry also becomes the default font key that later text styles use.
 */
package beldetia.marvin.io.formats.skc.utils.text;

public class TextChecker extends TextBaseParser {

	public TextChecker(TextData context, String body) {
		super(context, body);
	}
	
	@Override
	public boolean parse(){
		//skip some data
		TextBaseParser rc = super.getChildTextBaseParser(); 
		// Groups opened by these control words, including star destinations, return true without
		// reading the rest of their body, so their text never reaches TextData.
		if(rc instanceof TextWrapper){
			TextWrapper temp = (TextWrapper) rc;
			if (temp.getSymbolName().equals("footnote")||temp.getSymbolName().equals("header")
					||temp.getSymbolName().equals("footer")||temp.getSymbolName().equals("pict")
					||temp.getSymbolName().equals("info")||temp.getSymbolName().equals("stylesheet")
					||temp.getSymbolName().equals("colortbl")||temp.getSymbolName().equals("*")) {
				return true;
			}else if (temp.getSymbolName().equals("fonttbl")) {  // font data
				startParseTextFont();
				return true;
			}
		}
		// Otherwise the first token is parsed, then the remaining tokens through the base loop. A
		// null first token means an empty group.
		return (rc == null || rc.parse()) && super.parse();
	}
	
	/**
	 * Reads every token of one entry such as "\f0\fnil\fcharset0 Times New Roman;". The last "f"
	 * word gives key "f0", fcharset gives 0, and the last text run, trimmed, gives the name "Times
	 * New Roman;". Integer.parseInt throws if fcharset has no number.
	 */
	private void toParseDefaultFont(){
		TextWrapper wrapper =  null;  // font number control word
		TextContent content =  null; // font name
		int fcharset = 0;
		TextBaseParser child = super.getChildTextBaseParser();
		TextWrapper temp = null;
		while(child != null){
			if(child instanceof TextWrapper){
				temp = (TextWrapper) child;
				if (temp.getSymbolName().equals("f")) {
					wrapper = (TextWrapper) child;
				}else if (temp.getSymbolName().equals("fcharset")) {
					fcharset = Integer.parseInt(temp.getparameter());
				}
			}else{
				if(child instanceof TextContent){
					content = (TextContent) child;
				}
			}
			child = super.getChildTextBaseParser();
		}

		if(wrapper != null && content != null){
			String fontText = content.getTextContent();
			String symbol = wrapper.getSymbolName();
			String param  = wrapper.getparameter();
			String key = symbol + param;
			textData.getFextFontMap().put(key, new TextFont(fontText.trim(),fcharset)) ;
			if(textData.getFontName() == null){
				textData.setFontName(wrapper.getSymbolName()+wrapper.getparameter());
			}
		}

	}
	
	private void startParseTextFont(){
		TextBaseParser child = super.getChildTextBaseParser();
		// Only subgroups are font entries; the table's other tokens are read and dropped.
		while(child != null){
			if(child instanceof TextChecker){
				TextChecker check = (TextChecker) child;
				check.toParseDefaultFont(); //like {{\f0\fnil\fcharset0 Times New Roman;}{\f1\fnil\fcharset2 Symbol;}}
			}
			child = super.getChildTextBaseParser();
		}
	}
}
