package beldetia.common.util.tex;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lightweight impelemntation of a lexical parser capable of parsing
 * LaTeX-syntax strings. The parser only parse LaTeX-like tokens but could
 * theoretically be used for processing other markup languages too.
 */
public abstract class TeXLexer {
    protected String input;
    protected String parsed;
    protected TeXTokens tokens;

    public boolean hasNext() {
        // Input is consumed from the front; an empty remainder means lexing is finished.
        return parsed.length() != 0;
    }

    public StringToken nextToken() {
        StringToken nextFit = nextFit();
        if (nextFit != null) {
            // replaceFirst reuses the value as a regex. nextFit only accepts a match at index 0,
            // which is the first match, so exactly that text is removed.
            parsed = parsed.replaceFirst(nextFit.getValue(), "");
            return nextFit;
        }
        String temp = "";
        // Collects one character at a time until some token matches at the front or input runs
        // out. That token is left in place for the next call, e.g. "ab\x" yields literal "ab".
        while (nextFit == null && hasNext()) {
            temp += parsed.substring(0, 1);
            parsed = parsed.substring(1);
            nextFit = nextFit();
        }
        return new StringToken(temp, TokenType.LITERAL);
    }

    protected StringToken nextFit() {
    	// quick pre-check before trying every token pattern
    	if (tokens.fastFitCheck(parsed)) {

    		// The first token in iteration order that matches at index 0 wins, so that order
    		// decides between overlapping patterns.
    		Iterator<StringToken> tokenIterator = tokens.iterator();
    		while (tokenIterator.hasNext()) {
    			StringToken token = tokenIterator.next();
    			Pattern pattern = token.getPattern();
    			if(pattern != null) {
    				Matcher matcher = pattern.matcher(parsed);
    				if(matcher.find()) {
    					if(matcher.start() == 0) {
    						token.setMatch(matcher.group(0));
    						return token;
    					}
    				}
    			}

    		}
    	}
    	// Null means no token pattern matches at the start of the remaining input.
    	return null;
    }
}
