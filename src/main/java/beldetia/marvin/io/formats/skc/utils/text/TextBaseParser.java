/*
 * Splits an RTF-style body into a stream of tokens and parses each one in turn.
 * getChildTextBaseParser moves the shared cursor baseLenth forward and returns one of three
 * things: a TextContent for a run of decoded text, a TextWrapper for a control word and its
 * parameter, or a TextChecker for a whole brace group. It returns null once the body is used up.
 * parse pulls tokens one at a time and calls each token's own parse, so nested groups recurse
 * through TextChecker. All tokens write into the one TextData handed down by the caller.
 */
package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextBaseParser {
	
	protected TextData textData;
	private String textContentBody;
	/**
	 * Cursor into textContentBody. Each token read moves it forward and it is never reset, so each
	 * part of the body is returned only once.
	 */
	private int baseLenth;
	/**
	 * Zero when the body is null, so a parser made without a body, as TextContent is, yields no
	 * tokens.
	 */
	private int cotentSize;
	
	public TextBaseParser(TextData context, String textContentBody){
		textData = context;
		this.textContentBody = textContentBody;
		baseLenth = 0; 
		this.cotentSize = textContentBody != null ? textContentBody.length(): 0;
	}
	
	/**
	 * Reads the next part of the body: a group, a control word or a run of text.
	 * @return the next part, or null at the end of the body
	 */
	protected TextBaseParser getChildTextBaseParser(){
		// Bytes of the current text run. A run spans plain text, hex escapes, escaped backslashes,
		// Unicode escapes and skipped line breaks, and ends when a control word or a group starts.
		List<Byte> byteList = new ArrayList<Byte>();
		TextBaseParser rc =  null;
		if(baseLenth < cotentSize ){
			while(baseLenth < cotentSize){
				if(textContentBody.charAt(baseLenth)=='\\'){
					if(baseLenth + 1 < cotentSize && textContentBody.charAt(baseLenth + 1) == '\''){ // \'hh hex byte
						baseLenth ++;
						// The two characters after the quote are read as hex: "\'e9" adds byte
						// 0xE9 and leaves the cursor just after the 9.
						byteList.add(Byte.valueOf((byte) Integer.parseInt(textContentBody.substring(baseLenth + 1, baseLenth + 2 + 1), 16)));
                        baseLenth += 2;
                        baseLenth++;
					}else if(baseLenth + 1 < cotentSize && textContentBody.charAt(baseLenth + 1) == 'u' && 
							baseLenth + 2 < cotentSize && (Character.isDigit(textContentBody.charAt(baseLenth + 2))||textContentBody.charAt(baseLenth + 2) == '-')){  //specsymbol
						// length starts at 1, so the first character after the escape letter, a
						// digit or a minus sign, is always part of the number. For digits 300
						// followed by '?', value is 300 and the cursor ends just after the '?'.
						baseLenth = baseLenth + 2;
						int length = 1;
						while (baseLenth + length < cotentSize && Character.isDigit(textContentBody.charAt(baseLenth + length))) {length++;} 
					    int value = Integer.parseInt(textContentBody.substring(baseLenth, baseLenth + length));
					    String text = (char)value + "";
					    String newText = TextUtil.findSpecialCharacterByName(text);
					    if(newText != null && !newText.equals("")){
					    	newText = '.' + newText + '.';
					    }else{
					    	newText = text;
					    }
						baseLenth += length;
						// Values 0 to 255 go in as a single byte. Other values go in as the
						// characters of the dotted name, or of the character itself when no name
						// is found, each cut to its low byte.
						if(value >= 0 && value < 256){
						  byteList.add(Byte.valueOf((byte)value));
						}else{
						  for (int i = 0; i < newText.length(); i++) {
							byteList.add(Byte.valueOf((byte) newText.charAt(i)));
						  }
						}
						baseLenth ++;
					}else if(baseLenth + 1 < cotentSize && textContentBody.charAt(baseLenth + 1) == '\\'){ // escaped backslash
						baseLenth ++;
						byteList.add(Byte.valueOf((byte) '\\'));
						baseLenth ++;
					}else{
						// A backslash before an open brace keeps a literal brace in the run, and
						// the run is then returned.
						if (textContentBody.charAt(baseLenth+1)=='{') {
							byteList.add(Byte.valueOf((byte)textContentBody.charAt(++baseLenth)));
							baseLenth++;
						}
						// A control word ends a pending text run. The backslash is left unread, so
						// the next call returns the control word.
						if (byteList.size()>0) 
							return new TextContent(textData,convertArrayToString(byteList.toArray()));
						else {
							int counterpoint = ++baseLenth;
							// A star followed by a backslash gives a wrapper named "*" with a null
							// parameter, which TextChecker uses to skip the group.
							if(baseLenth< cotentSize && textContentBody.charAt(baseLenth)=='*' && textContentBody.charAt(baseLenth+1)=='\\'){
								return new TextWrapper(textData,new String(textContentBody.charAt(baseLenth++)+""),null);
							}
							while (baseLenth < cotentSize && isLetter()) {
								baseLenth++;
							}
							
							int flagForSymbolName = baseLenth;
							
							// After the letters of the name, an optional minus sign or digit plus
							// any further digits form the parameter, and one following space is
							// consumed as a delimiter. "\fs24 Hi" yields name "fs" and parameter
							// "24", and leaves the cursor on "H".
							if(baseLenth < cotentSize && (isMinusSymol()||isDigit())){
								baseLenth ++;
								while(baseLenth < cotentSize && isDigit()){
									 baseLenth ++;
								}
							}
							if(baseLenth < cotentSize && isSpaceSymol()){
								baseLenth ++;
							}
							
							String subStr1 = textContentBody.substring(counterpoint, flagForSymbolName);
							String subStr2 = textContentBody.substring(flagForSymbolName, baseLenth).trim();
							rc =  new TextWrapper(textData,subStr1,subStr2);
							return rc;
						}
					}
				}else if(textContentBody.charAt(baseLenth) == '{'){
					// Pending text is returned first and the brace is left unread.
					if (byteList.size()>0)
						return new TextContent(textData,convertArrayToString(byteList.toArray()));
					baseLenth ++;
					int counter = 1;
					int flagForObjName = baseLenth;
					// Counts nesting until the matching close brace; braces preceded by a
					// backslash do not change the count. For "{\b x}rest" the group body is "\b x"
					// and the cursor stops on "r".
					while(baseLenth < cotentSize && counter>0){
						switch(textContentBody.charAt(baseLenth ++)){
						case '{':
							if(baseLenth -1 >= 0 && textContentBody.charAt(baseLenth-1-1) != '\\'){
							  ++counter;
							}
						    break;
						case '}':
							if(baseLenth - 2 >= 0 && textContentBody.charAt(baseLenth - 2) != '\\'){
							  --counter;
							}
							break;
						}
					}
					rc = new TextChecker(textData,textContentBody.substring(flagForObjName , baseLenth - 1));
					return rc;
				}else {
					// Line breaks are dropped. Then every character up to the next backslash, open
					// brace or line break is added, so a close brace counts as text here.
					while(baseLenth<cotentSize && isEnter()){
						baseLenth++;
					}
					while(baseLenth<cotentSize&&isStandText()){
						byteList.add(Byte.valueOf((byte)textContentBody.charAt(baseLenth)));
						baseLenth++;
					}
				}
			}
		}else{
			return rc;
		}
		// Reached only at the end of the body. With nothing collected, the recursive call returns
		// null.
		if (byteList.size()<1) {
			return getChildTextBaseParser();
		}else {
			rc =new TextContent(textData,convertArrayToString(byteList.toArray()));
			return rc;
		}
	}
	
	/**
	 * Returns false as soon as one token's parse fails, and the tokens after it are left unread.
	 */
	boolean parse(){
		TextBaseParser child = getChildTextBaseParser();
		while(child != null){
			if(!child.parse()){
				return false;
			}else {
				child = getChildTextBaseParser();
			}
		}
		return true;
	}
	
	private boolean isEnter(){
		 return textContentBody.charAt(baseLenth) == '\n'? true:(textContentBody.charAt(baseLenth) == '\r');

	}
	
	private boolean isSpaceSymol(){
		return textContentBody.charAt(baseLenth) == ' ';
	}
	
	private boolean isLetter(){
		return (textContentBody.charAt(baseLenth) <= 'Z' && textContentBody.charAt(baseLenth) >= 'A')
		    ||(textContentBody.charAt(baseLenth) <= 'z' && textContentBody.charAt(baseLenth) >= 'a');
	}
	
	private boolean isStandText(){
		return (textContentBody.charAt(baseLenth)!='\\' &&  textContentBody.charAt(baseLenth)!='{'&& !isEnter() );
	}
	
	private boolean isDigit(){
		return textContentBody.charAt(baseLenth) <= '9' &&  textContentBody.charAt(baseLenth) >= '0';
	}
	
	private boolean isMinusSymol(){
		return textContentBody.charAt(baseLenth) == '-' ;
	}
	
	/**
	 * Each byte becomes the char with the same unsigned value, 0 to 255; byte -23 becomes char
	 * 233.
	 */
	private String convertArrayToString(Object[] bytes){
		String rc = "";
		StringBuilder builder = new StringBuilder();
		for(Object o : bytes){
			builder.append((char)(((Byte)o) & 0xFF));
		}
		rc = builder.toString();
		return rc;
	}
}
