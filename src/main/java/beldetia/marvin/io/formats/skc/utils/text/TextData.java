/*
 * Collects what one parse produces: a font map keyed by control word plus number, such as "f0",
 * and the key of the default font. It also holds a list of style marks whose last entry is the
 * current one, and the text runs in reading order, each with its own style copy.
 */
package beldetia.marvin.io.formats.skc.utils.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextData {
	private  String fontName;
	private Map<String, TextFont> textFontMap;	
	private List<TextStyleMark> textStyleMarkList;
	private List<TextBaseData> textBaseDataList;

	public TextData(){
		textFontMap = new HashMap<String, TextFont>();
		textStyleMarkList = new ArrayList<TextStyleMark>();
		textBaseDataList = new ArrayList<TextBaseData>();
	}
	
	public Map<String, TextFont> getFextFontMap(){
		return textFontMap;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	
	public List<TextBaseData> getTextBaseDataList(){
		return textBaseDataList;
	}
	
	/**
	 * Returns false instead of throwing when the run or its style copy cannot be built, which
	 * makes TextBaseParser.parse stop.
	 */
	public boolean isCanAddTextBaseData(String textContent){
		boolean rc = true;
		try {
			textBaseDataList.add(new TextBaseData(textContent,new TextStyleMark(getTextStyleMark())));
		} catch (Exception e) {
			rc = false;
		}
		return rc;
	}

	public TextStyleMark getTextStyleMark(){
		// The style list is seeded lazily with one mark for the default font, so text read before
		// any font table gets no font. With no font name the result is null.
		if(textStyleMarkList.size() == 0&&fontName!=null){
			textStyleMarkList.add(new TextStyleMark(textFontMap.get(fontName)));
		}
		return textStyleMarkList.size()>=1?textStyleMarkList.get(textStyleMarkList.size()-1):null;
	}
	
	/**
	 * Parses into a new TextData rather than this one and returns it whether or not parsing
	 * succeeded. Trailing spaces, tabs, line breaks and NULs are cut off first.
	 */
	public TextData createNewTextDataObject(String textContent){
		TextData rc = new TextData();
		TextChecker textParser = new TextChecker(rc, getSymol(textContent, new char[] { ' ' , '\t', '\r', '\n', '\0'}));
		if(textParser.parse()){
			return rc;
		}else{
			return rc;
		}
	}
	
	/**
	 * Cuts from the end every character found in trimc, so "ab \n" becomes "ab".
	 */
	private String getSymol(String s, char[] trimc) {
		int last = s.length() - 1;
        if (s == null || s.length() == 0 || trimc == null || trimc.length == 0) {
            return s;
        } else {
            for (int i = s.length() - 1; i >= 0; i--) {
                if (charInCharArray(s.charAt(i), trimc)) {
                    last = i;
                } else {
                    break;
                }
            }
            return s.substring(0, last + 1);
        }
	}
	
	/**
	 * returns true if c found in ca
	 * @param c char to find
	 * @param ca char array to search in
	 * @return
	 */
	private boolean charInCharArray(char c, char[] ca) {
		boolean ret = false;
		for (char ch : ca) {
			if (ch == c) {
				ret = true;
				break;
			}
		}
		return ret;
	}

}
