/*
 * Pairs a pattern text with a token type; each non-literal token compiles its value as a regular
 * expression at construction, and the lexer stores the text it matched on the instance it returns.
 */
package beldetia.common.util.tex;

import java.util.regex.Pattern;

/**
 * A parsed LaTeX token. This class is only an envelope for parsed pieces
 * of latex documents.
 */
public class StringToken implements Comparable<StringToken> {

    private String value;
    private TokenType type;
    private String matchedFor;
    private Pattern pattern;

    public StringToken(String value, TokenType type) {
        this.value = value;
        this.type = type;
        if(type!=TokenType.LITERAL) {
        	// A value that is not a valid regular expression makes the constructor throw
        	// PatternSyntaxException.
        	pattern = Pattern.compile(this.value);
        }
    }

    public String getValue(){
        return value;
    }
    
    public Pattern getPattern() {
    	return pattern;
    }

    public TokenType getType(){
        return type;
    }

    public void setMatch(String match){
        // Overwritten on each match, so it holds only the latest one.
        matchedFor = match;
    }

    public String getMatch(){
        return matchedFor;
    }

    @Override
    public int compareTo(StringToken o) {
        // Longer values sort first: a value of length 5 compared with one of length 3 gives 3 - 5
        // = -2, and equal lengths give 0.
        return o.getValue().length() - getValue().length();
    }

    @Override
    public String toString() {
        return type + " <" + value + ">";
    }
}
