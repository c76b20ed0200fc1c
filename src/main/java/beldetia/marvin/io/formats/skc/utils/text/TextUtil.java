/*
 * Turns RTF-style text into a table of output styles and a list of 16-bit styled characters, each
 * holding a style index and one byte. It also maps between the dotted Greek-letter names that
 * TextBaseParser writes for some Unicode escapes and a backslash-u form built from
 * specialCharacterList.
 */
package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TextUtil {
	
	/**
	 * Paired by index with specialCharacterList; both hold 26 entries.
	 */
	private static final List<String> nameList = Arrays.asList("alpha", "beta","gamma","delta",
			"epsilon","zeta","eta","theta","iota","kappa","lambda",
			"mu","nu","xi","omicron","pi","rho","sigma","tau","upsilon",
			"phi","chi","psi","omega","SIGMA","DELTA");
	private static final List<String> specialCharacterList = Arrays.asList("\ufffd\ufffd", "\ufffd\ufffd",
			"\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
			"\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
			"\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd",
			"\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd", "\ufffd\ufffd");
	
	private List<TextStyleMark> textStyleMarkList;
	private List<Short> characterList;
	/**
	 * Null until parseTextContent runs.
	 */
	private List<TextBaseData> textBaseDataList = null;

	public TextUtil(){
		this.textStyleMarkList = new ArrayList<TextStyleMark>();
		this.characterList = new ArrayList<Short>();	
	}
	
	/**
	 * Exact-match lookup of a name. Returns a backslash and u, then the first character of the
	 * paired specialCharacterList entry, then "?"; returns null when the name is not listed.
	 */
	private static String findNameBySpecialCharacter(String textName){
		String rc = null;
		for (int i = 0; i < nameList.size(); i++) {
			if (textName.compareTo(nameList.get(i)) == 0) {
				rc = "\\u"+specialCharacterList.get(i).charAt(0)+'?';
				break;
			}
		}
		return rc;
	}
	
	public List<TextBaseData> getTextBaseDataList(){
		return textBaseDataList;
	}
	
	public TextStyleMark[] getTextStyleMarkList() {
		return textStyleMarkList.toArray(new TextStyleMark[textStyleMarkList.size()]);
	}

	public Short[] getCharacterList() {
		return characterList.toArray(new Short[characterList.size()]);
	}
	
	/**
	 * Parses the text content and fills the style list and the styled character list.
	 * @param textContent the text to parse
	 */
	public void parseTextContent(String textContent){
		TextUtil util = this;
		TextData parser = new TextData().createNewTextDataObject(textContent);
        this.textBaseDataList = parser.getTextBaseDataList();
        if(parser.getTextBaseDataList().size()>0 && parser.getTextBaseDataList().get(parser.getTextBaseDataList().size()-1).getTextContent()=="\n"){
        	parser.getTextBaseDataList().remove(parser.getTextBaseDataList().size()-1);
        }
        Iterator<TextBaseData> it = parser.getTextBaseDataList().iterator();
        while(it.hasNext()){
        	TextBaseData data = (TextBaseData)it.next();
            TextStyleMark tsm = data.getTextStyleMark();
            String fontName="Arial";
            // Style flags packed as in TextStyleMark.fontCoefficient, so bold and underlined gives
            // 1 | 4 = 5.
            byte fontEmphasis =(byte)((tsm.isBold()?1:0)|(tsm.isItalic()?2:0)|(tsm.isSublevelAdy()?8:0)|(tsm.isSublevelScale()?16:0)|(tsm.isUnderLine()?4:0)|(tsm.isMagneto()?32:0));
            // fontSizeValue 24 gives 120, while a mark that still holds -1 gives -5.
            short fontSize = (short)(tsm.getFontSizeValue()*5);
            int styleIndex = -1;
            int size = util.textStyleMarkList.size();
            // Only the first matching style is kept. The font name is always "Arial", so styles
            // differ only by flags and size.
            for (int i = 0; i < size; i++) {
                if (styleIndex == -1) {
                    if (util.textStyleMarkList.get(i).isSameFormat(fontName, fontEmphasis, fontSize)) {
                        styleIndex = i;
                    }
                }
            }
            if (styleIndex == -1) {
                TextStyleMark ts = new TextStyleMark(fontName, fontEmphasis, fontSize);
                util.textStyleMarkList.add(ts);
                // indexOf finds the mark just added, which is the last in the list.
                styleIndex = util.textStyleMarkList.indexOf(ts);
            }

            // getBytes uses the platform default charset, so one character may yield more than one
            // entry.
            byte[] bytes =data.getTextContent().getBytes();
            if(bytes!=null){
            	for (byte b : bytes) {
            		// The style index goes in the high byte, cut to 6 bits, and the text byte goes
            		// in the low byte. Style 2 with 'A' (0x41) gives 0x0241, and style 64 wraps to
            		// 0.
            		util.characterList.add((short)(((styleIndex&0x3F)<<8)+(b&0xFF)));
				}
            }
        }
	}

	/**
	 * Replaces each ".name." whose name is in nameList with its backslash-u form and copies
	 * everything else unchanged. "x.beta.y" becomes "x", then the form for beta, then "y". "a.b.c"
	 * stays as it is because "b" is not a known name.
	 */
	public static String replaceSignWithSpecialCharacter(String specialCharacter) {

		int startIndex = 0;
		int index =  0;
		StringBuilder stringBuilder = new StringBuilder();
		while(true){
		    index  = specialCharacter.indexOf('.', index);
			if(index >= 0){
				String temStr1 = specialCharacter.substring(startIndex,startIndex+index-startIndex);
				stringBuilder.append(temStr1);
				startIndex = specialCharacter.indexOf('.', index+1);
				if(startIndex >= 0){
					String tempStr = specialCharacter.substring(index+1 , startIndex);
					String temStr2 = findNameBySpecialCharacter(tempStr);
					if(temStr2 == null){
						// An unknown name is copied with its opening dot, and its closing dot
						// becomes the next opening dot.
						stringBuilder.append(specialCharacter.substring(index , index + startIndex - index));
					}else{
						stringBuilder.append(temStr2);
						// Moves past the closing dot so that it is not copied.
						startIndex++;
					}
					index =  startIndex;
				}else{
					stringBuilder.append(specialCharacter.substring(index));
					break;
				}
			}else{
				stringBuilder.append(specialCharacter.substring(startIndex));
				break;
			}
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Returns the name paired with an exact match of the whole string, or null.
	 */
	public static String findSpecialCharacterByName(String textName){
		String rc =null; 
		for (int i = 0; i < specialCharacterList.size(); i++) {
			if (textName.equals(specialCharacterList.get(i))) {
				rc = nameList.get(i);
				break;
			}
		}
		return rc;

	}
}
