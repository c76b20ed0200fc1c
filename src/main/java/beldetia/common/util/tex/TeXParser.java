package beldetia.common.util.tex;

import java.util.Stack;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Turns lexer tokens into literal blocks, each with the style attributes it should carry.
 * Subclasses only set lexer and autoformat.
 */
public abstract class TeXParser {

	protected TeXLexer lexer;

	/**
	 * If autoformat is on, numbers outside of escaped blocks are read as subscripts
	 * and charges as superscripts. If it is off, every block is read as escaped.
	 */
	protected boolean autoformat = true;

	private MutableAttributeSet currentStyleAttribute = new SimpleAttributeSet();

	private MutableAttributeSet currentFontAttribute = new SimpleAttributeSet();

	private Stack<StringToken> tokenHistory = new Stack<StringToken>();

	private StringToken currentBlock;

	private boolean escaped = false;

	private boolean removeSubscript = false;

	private boolean removeSuperscript = false;

	/**
	 * Iterates over the token stream grouping the tokens by block and applying
	 * attributes onto the current block. The read block may be retrieved at any
	 * time and becomes null before reading a new one.
	 *
	 */
	public void readBlock() {
		// Stays null until a literal is found, and stays null once the lexer is empty, which marks
		// the end.
		currentBlock = null;
		if (!autoformat) {
			// With autoformat off, every call forces escaped mode, so numbers and charges stay
			// plain.
			escaped = true;
		}
		if (lexer.hasNext()) {
			// A subscript or superscript set for a bare number or charge lasts for that one block
			// and is cleared on the next read.
			if (removeSubscript) {
				StyleConstants.setSubscript(currentStyleAttribute, false);
				removeSubscript = false;
			}
			if (removeSuperscript) {
				StyleConstants.setSuperscript(currentStyleAttribute, false);
				removeSuperscript = false;
			}
			StringToken token = lexer.nextToken();
			if (token.getType().isModifier()) {
				if (token.getType() == TokenType.NORMAL) {
					// NORMAL drops all styles and forgets every open block and modifier.
					currentFontAttribute = new SimpleAttributeSet();
					currentStyleAttribute = new SimpleAttributeSet();
					tokenHistory.clear();
				} else {
					toggleStyle(token, true);
					tokenHistory.push(token);
				}
			} else if (token.getType() == TokenType.BLOCK_OPEN) {
				// open block, modifiers should end when the block ends...
				tokenHistory.push(token);
			} else if (token.getType() == TokenType.LITERAL) {
				currentBlock = token;
				// literal, return the block
				// it contains all modifiers
			} else if (token.getType() == TokenType.CHARGE) {
				// Charges and numbers are returned as literals. Outside escaped text, they are
				// raised or lowered.
				currentBlock = new StringToken(
					token.getMatch(),
					TokenType.LITERAL
				);
				// a charge, normally a superscript block should follow...
				if (!escaped) {
					// if not escapes, it can be the superscript
					StyleConstants.setSuperscript(currentStyleAttribute, true);
					removeSuperscript = true;
				}
			} else if (token.getType() == TokenType.NUMERIC) {
				currentBlock = new StringToken(
					token.getMatch(),
					TokenType.LITERAL
				);
				// a number, normally a subscript block should follow...
				if (!escaped) {
					// if not escapes, it can be the subscript
					StyleConstants.setSubscript(currentStyleAttribute, true);
					removeSubscript = true;
				}
			} else if (token.getType() == TokenType.BLOCK_CLOSE) {
				// it can mark both the current block, and the escaped modifiers
				boolean openFound = false;
				boolean finished = false;
				// A close ends the innermost block and the modifiers before it. With history BOLD,
				// OPEN, closing pops OPEN and then turns BOLD off.
				while (!tokenHistory.isEmpty() && !finished) {
					StringToken historyItem = tokenHistory.pop();
					if (historyItem.getType().isModifier()) {
						// the modifier is over...
						toggleStyle(historyItem, false);
					} else if (historyItem.getType() == TokenType.BLOCK_OPEN) {
						if (openFound) {
							// a second block open has been found, keep it and
							// stop removing styles
							finished = true;
							// The enclosing block's open is pushed back so that its own close
							// still finds it.
							tokenHistory.push(historyItem);
						}
						openFound = true;
					}
				}
			}
			if (currentBlock == null
				|| currentBlock.getType() != TokenType.LITERAL
			) {
				// Recurses once per non-literal token, so a long run of such tokens nests deeply.
				readBlock();
				// recursive call until the next literal is read
			}
		}
	}

	/**
	 * Get the current read block.
	 *
	 * @return current block
	 */
	public String getCurrentBlock() {
		if (currentBlock == null) {
			return null;
		}
		return currentBlock.getValue();
	}

	/**
	 * Get the attributes of the read block.
	 *
	 * @return attributes of the read block
	 */
	public AttributeSet getCurrentAttributes() {
		// Returns a fresh copy, so later style changes do not alter attributes already inserted or
		// cached.
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		attributes.addAttributes(currentStyleAttribute);
		attributes.addAttributes(currentFontAttribute);
		return attributes;
	}

	protected void toggleStyle(StringToken token, boolean toggle) {
		if (token.getType() == TokenType.ITALIC) {
			StyleConstants.setItalic(currentStyleAttribute, toggle);
		} else if (token.getType() == TokenType.BOLD) {
			StyleConstants.setBold(currentStyleAttribute, toggle);
		} else if (token.getType() == TokenType.UNDERLINE) {
			StyleConstants.setUnderline(currentStyleAttribute, toggle);
		} else if (token.getType() == TokenType.SUB) {
			// Inside sub- and superscript modifiers, numbers count as escaped and are not raised
			// or lowered again.
			escaped = toggle;
			StyleConstants.setSubscript(currentStyleAttribute, toggle);
		} else if (token.getType() == TokenType.SUP) {
			escaped = toggle;
			StyleConstants.setSuperscript(currentStyleAttribute, toggle);
		} else if (token.getType() == TokenType.SMALL) {
			if (toggle) {
				StyleConstants.setFontSize(currentFontAttribute, 8);
			} else {
				// Turning SMALL off clears every font attribute, not just the size.
				currentFontAttribute = new SimpleAttributeSet();
			}
		} else if (token.getType() == TokenType.ESCAPE) {
			escaped = toggle;
		}
	}
}
