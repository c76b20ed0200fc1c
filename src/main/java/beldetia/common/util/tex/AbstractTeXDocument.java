/*
 * Keeps a TeX-like markup string and its styled Swing rendering in step with each other. At
 * construction the subclass parser splits the source into blocks with attributes. Each block is
 * inserted as styled text and recorded in a cache that all instances share, keyed by the source
 * string, so a later document with the same source replays the blocks instead of parsing again.
 * After construction the document listens to its own edits and rebuilds the markup from each run's
 * bold, italic, underline, subscript and superscript attributes. Lexer-driven token replacement
 * turns the markup into other forms, such as plain text.
 */
package beldetia.common.util.tex;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;

/**
 * Abstract base class for {@link TeXDocument} implementations.
 */
public abstract class AbstractTeXDocument extends DefaultStyledDocument implements TeXDocument, DocumentListener {
 

	/**
	 * One cache for all documents; the constructor, parse, load and replaceTokens hold its lock
	 * for their whole run.
	 */
	private final static ParsedCache CACHE = new ParsedCache();
	
	private static final long serialVersionUID = -6888164536222541597L;

	/**
	 * Supplies the markup that updateSource writes back; this default returns empty strings for
	 * every style and block token.
	 */
	protected AbstractTokenExchanger tokenExchanger = new EmptyTokenExchanger();
	/**
	 * The constructor argument; it is restored when auto formatting is toggled, and hashCode is
	 * based on it.
	 */
	protected final String originalSource;
	/**
	 * The current markup, rewritten by updateSource after every edit.
	 */
	protected String source;
	/**
	 * Only the constructor uses this; the formatting toggles ask getParser() for a new one.
	 */
	protected final TeXParser parser;
	/**
	 * When false, updateSource also escapes digits and signs inside styled runs.
	 */
	protected boolean autoFormatting = true;
	
	
	/**
	 * These are anchored at both ends and do not use multiline mode, so each matches only when the
	 * whole string is a number, a charge or an R group.
	 */
	private static final Pattern dotSeperatedNumberPattern = Pattern.compile("(^[0-9]+(\\.|,)?[0-9]*$)");
	private static final Pattern chargePattern = Pattern.compile("(^[0-9]+(\\+|-)$)");
	private static final Pattern rGroupPattern = Pattern.compile("^(R)([0-9]+$)");
	
	protected AbstractTeXDocument(String source) {
		super();
		this.originalSource = source;
		this.source = source;  
		this.parser = getParser();
		// Checking and loading under one lock stops another thread from evicting or replacing the
		// entry between contains and load.
		synchronized (CACHE) {
			if(CACHE.contains(this.source)) {
				load();
			} else {
				parse(this.parser);
			}
		}
		// The listener is registered only after the initial content is in place, so building the
		// document does not rewrite source.
		addDocumentListener(this);
	}

	/**
	 * Creates a new TeX Parser instance. All {@link AbstractTeXDocument} 
	 * subclass must implement the parser instance which is used to parse the 
	 * raw string source.
	 */
	protected abstract TeXParser getParser();
	
	/**
	 * Does an intial preprocessing on a string whith modification of 
	 * unformatted numbers
	 */
	protected static String preProcess(String s) {
		// Worked: "12.5" becomes "\{12.5}", "2+" becomes "\{2+}" and "R12" becomes "R\{12}", while
		// "H2O" matches none of the patterns; thin spaces are removed in every case.
		String processed = s;
		processed = dotSeperatedNumberPattern
				.matcher(processed).replaceAll("\\\\{$1}");
		processed = chargePattern
				.matcher(processed).replaceAll("\\\\{$1}");		
		processed = rGroupPattern
				.matcher(processed).replaceAll("$1\\\\{$2}");	
		processed = processed
				.replace("\u2009", "");
		return processed;
	}
	
	/**
	 * Clears the document, then reads parser blocks until getCurrentBlock returns null, appending
	 * each with its attributes and recording it in a new cache entry. When the formatting toggles
	 * call this, the listener is already active, so each remove and insert reruns updateSource,
	 * and the key given to CACHE.put is the source rebuilt at that moment.
	 */
	private void parse(TeXParser parser) {
		synchronized (CACHE) {
			try {
				// Bad offsets here and on each insert are ignored; a block whose insert fails is
				// still cached, because it is recorded first.
				this.remove(0, this.getLength());
			} catch (BadLocationException e) {}
			
			ParsedCacheEntry cacheEntry = new ParsedCacheEntry();
			parser.readBlock();
			while (parser.getCurrentBlock() != null) {
				try {
					cacheEntry.put(parser.getCurrentBlock(), parser.getCurrentAttributes());
					insertString(this.getLength(), parser.getCurrentBlock(), parser.getCurrentAttributes());
				} catch (BadLocationException e) {}
				parser.readBlock();
			}
			CACHE.put(this.source, cacheEntry);
		}
	}
	
	
	/**
	 * Replays the cached chunks in order, pairing the i-th chunk with the i-th attribute set; get
	 * also moves the key to the newest end of the eviction order.
	 */
	private void load() {
		synchronized (CACHE) {
			ParsedCacheEntry cacheEntry = CACHE.get(this.source);
			for(int i=0; i<cacheEntry.getChunks().size(); i++) {
				try {
					insertString(this.getLength(), 
							cacheEntry.getChunks().get(i),
							cacheEntry.getAttributes().get(i));
				} catch (BadLocationException e) {}
			}
		}
	}

	@Override
	public abstract String replaceTokens(TokenExchanger tokenExchanger);
	
	
	/**
	 * Joins the exchanger's output for every token the lexer yields until its input is used up;
	 * because it holds the cache lock, this never overlaps parse or load on any document.
	 */
	protected static String replaceTokens(TokenExchanger tokenExchanger, TeXLexer lexer) {
		StringBuilder sb = new StringBuilder();
		synchronized (CACHE) {
			while (lexer.hasNext()) {
				StringToken token = lexer.nextToken();
				sb.append(tokenExchanger.exchangeToken(token));
			}
		}
		return sb.toString();
	}

	
	@Override
	public String toString() {
		return source;
	}

	/*
	 * THIS DOESN'T MEAN THAT IT CONTAINS JUST PLAIN TEXT! 
	 * IT BASICALLY CHECKS WHETHER THE CONTENT BEEN CHANGED OR NOT 
	 * (E.G. MODIFIERS AND ESCAPE CHARACTERS HAVE BEEN REMOVED)
	 */
	
	@Override
	public boolean isFormatted(){
		// True when stripping every modifier, block and escape token changes the text, that is,
		// when the source holds any markup at all.
		String withoutFormation = getDeFormattedContent();
		return !withoutFormation.equals(source);
	}
	/*
	 * RESULT OF THIS METHOD IS TRUE IF CONTENT CONTAINS JUST PLAIN TEXT
	 */
	@Override
	public boolean isDefaultEscaped() {
		// True when stripping the markup gives the same text as deleting every backslash from the
		// source.
		String withoutFormation = getDeFormattedContent();
		return withoutFormation.equals(source.replace("\\", ""));
	}

	@Override
	public String getDeFormattedContent() {
		// Delegates to the subclass with EmptyTokenExchanger, whose replacements are all empty.
		return replaceTokens(new EmptyTokenExchanger());
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if(other instanceof AbstractTeXDocument) {
			AbstractTeXDocument otherDoc = (AbstractTeXDocument) other;
			// The cheap length and text checks run first; after them, each character's attribute
			// set must match the other document's at the same offset.
			if (this.getLength() != otherDoc.getLength()) return false;
			try {
				if (!this.getText(0, this.getLength()).equals(otherDoc.getText(0, otherDoc.getLength()))) return false;
			} catch (BadLocationException e) {
				return false;
			}
			
			for(int i=0; i<this.getLength(); i++) {
				Element characterElement = this.getCharacterElement(i);
				AttributeSet attributes = characterElement.getAttributes();
				Element othercharacterElement = otherDoc.getCharacterElement(i);
				AttributeSet othercharacterElementAttributes = othercharacterElement.getAttributes();
				if(!attributes.isEqual(othercharacterElementAttributes)){
					return false;
				}
			}
			
			return true;
		}
		return result;
	}
	
	

	@Override
	public int hashCode() {
		return originalSource.hashCode();
	}
	
    /**
     * A bounded map from source string to parse result; keys holds the order, with the oldest or
     * least recently read key at the front.
     */
    private static class ParsedCache {
		
		private static final int MAX_SIZE = 100;
		
		private LinkedList<String> keys;
		private Map<String, ParsedCacheEntry> cache;
		
		public ParsedCache() {
			super();
			this.keys = new LinkedList<String>();
			this.cache = new HashMap<String, ParsedCacheEntry>();
		}
		
		public synchronized void put(String key, ParsedCacheEntry value) {
			// Eviction removes only the front key, and only once the map already holds more than
			// MAX_SIZE entries.
			if(cache.size() > MAX_SIZE) {
				cache.remove(keys.peek());
				keys.removeFirst();
			}
			keys.add(key);
			this.cache.put(key, value);
		}
		
		public synchronized void remove(String key) {
			this.keys.remove(key);
			this.cache.remove(key);
		}
		
		public synchronized ParsedCacheEntry get(String key) {
			// Moving the key to the back makes recently read sources the last to be evicted.
			this.keys.remove(key);
			this.keys.add(key);
			return this.cache.get(key);
		}

		public synchronized boolean contains(String key) {
			// The key must be present in both structures.
			return this.cache.containsKey(key) && this.keys.contains(key);
		}
		
	}
    
    
    /**
     * Parallel lists filled in parse order.
     */
    private static class ParsedCacheEntry {
		
		private List<String> chunks;
		private List<AttributeSet> attributes;
		
		public ParsedCacheEntry() {
			super();
			this.chunks = new LinkedList<String>();
			this.attributes = new LinkedList<AttributeSet>();
		}
		
		public void put(String chunk, AttributeSet attr) {
			this.chunks.add(chunk);
			this.attributes.add(attr);
		}
		
		public List<String> getChunks() {
			return this.chunks;
		}
		
		public List<AttributeSet> getAttributes() {
			return this.attributes;
		}
		
	}
    
    /**
     * Any insert, removal or attribute change rebuilds source from the whole document.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
    	updateSource();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
    	updateSource();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
    	updateSource();
    }

	/**
	 * Walks every leaf content run in document order, skipping runs that hold only whitespace.
	 * Each run writes a token for each of bold, italic, underline, subscript and superscript it
	 * carries, in that order, and a plain run that follows a styled one first writes the normal
	 * token. If reading a run fails, source falls back to originalSource.
	 */
	private void updateSource (){
		
        StringBuffer sb = new StringBuffer();
        
        ElementIterator documentIterator = new ElementIterator(this);
        Element element = documentIterator.first();
        
        boolean isPrevStyled;
        boolean isStyled = false;
        
        while (element != null) {
            if(element.getName().equals("content")){

                
                String elementText; 
                try {
                    elementText = getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                    source = originalSource;
                    return;
                }
                
                // Skipped runs, including a trailing newline, leave isStyled unchanged, so whether
                // the normal token is written depends on the last run that is not blank.
                if(elementText.trim().isEmpty()){
                    element = documentIterator.next();
                    continue;
                }
                
                isPrevStyled = isStyled;
                isStyled = false;
                
                AttributeSet attr = element.getAttributes();

                if (StyleConstants.isBold(attr)){
                    sb.append(tokenExchanger.getBoldTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isItalic(attr)){
                    sb.append(tokenExchanger.getItalicTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isUnderline(attr)){
                    sb.append(tokenExchanger.getUnderlineTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isSubscript(attr)){
                    sb.append(tokenExchanger.getSubTextToken());
                    isStyled = true;
                }
                if (StyleConstants.isSuperscript(attr)){
                    sb.append(tokenExchanger.getSuperTextToken());
                    isStyled = true;
                }

                if (!isStyled && isPrevStyled){
                    sb.append(tokenExchanger.getNormalTextToken());
                }
                // Each digit, '+' and '-' gets its own backslash, so the plain run "H22O" becomes
                // "H\2\2O"; with auto formatting on, styled runs keep their digits bare.
                if(!isStyled || !autoFormatting){
                	elementText = elementText.replaceAll("([0-9]|\\+|-)", "\\\\$1");
                }
                // Worked: a subscript "2" after a plain "H" yields "H", the sub token, the open
                // token, "2", then the close token.
                if (isStyled){
                    sb.append(tokenExchanger.getBlockOpenToken());
                }
                sb.append(elementText.trim());
                if(isStyled){
                  	sb.append(tokenExchanger.getBlockCloseToken());
                }
            }
            element = documentIterator.next();
        }
        
        source = sb.toString().trim();
	}
	

	
	/**
	 * Both toggles set the flag, drop the cached parse of originalSource and parse it again with a
	 * new parser.
	 */
	@Override
	public void disableAutoFormatting() {
		this.autoFormatting = false;
		this.source = originalSource;
		CACHE.remove(originalSource);
		parse(getParser());
	}

	@Override
	public void enableAutoFormatting() {
		this.autoFormatting = true;
		this.source = originalSource;
		CACHE.remove(originalSource);
		parse(getParser());
	}
	
	/**
	 * Unlike updateSource, a run of digits shares one backslash: "C12-" becomes "C\12\-".
	 */
	public static String escape(String s) {
		return s.replaceAll("([0-9]+|\\-|\\+)", "\\\\$1");
	}

}
