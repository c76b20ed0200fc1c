/*
 * Chooses which character span of a label document gets the AtomLabel name attribute. Each
 * constant supplies a start offset and a length, and markDocument applies the shared attribute set
 * over that span.
 */
package beldetia.marvin.paint.internal.texgraphics;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

public enum LabelPosition {

    /**
     * Jobboldali címke
     */
    RIGHT {
        @Override
        int getBeginIndex(StyledDocument document, String symbol) {
            int begin = 0;
            try {
                String s = document.getText(0, document.getLength());
                // Marks from the first occurrence of the symbol, or from offset 0 if it is absent;
                // e.g. text "H2N" with symbol "N" begins at 2.
                begin = s.indexOf(symbol) >= 0 ? s.indexOf(symbol) : begin;
            } catch (BadLocationException e) {
            }
            return begin;
        }
    },

    /**
     * Baloldali címke.
     */
    LEFT {
        @Override
        int getBeginIndex(StyledDocument document, String symbol) {
            // Fallback start is the last symbol-length characters of the text, e.g. length 4 with
            // symbol "Cl" gives 2; it is kept when the symbol is not found.
            int begin = document.getLength() - getLength(document, symbol);
            try {
                String s = document.getText(0, document.getLength());
                int lastIndexOf = s.lastIndexOf(symbol);
                // The last occurrence wins, so "ClCH2Cl" with symbol "Cl" starts at 5.
                begin = lastIndexOf >= 0 && lastIndexOf < s.length() ? lastIndexOf : begin;
            } catch (BadLocationException e) {
            }
            return begin;
        }
    },

    /**
     * Középső pozíció
     */
    CENTER {
        @Override
        int getBeginIndex(StyledDocument document, String symbol) {
            return 0;
        }

        @Override
        int getLength(StyledDocument document, String symbol) {
            // The centered label marks the whole document, whatever the symbol.
            return document.getLength();
        };
    };


    protected static SimpleAttributeSet centerAttribute = new SimpleAttributeSet();

    private static final String ATOM_LABEL_ATTRIBUTE_NAME = "AtomLabel";

    static {
        // The single shared attribute set only carries the element name, so every position marks
        // its span the same way.
        LabelPosition.centerAttribute.addAttribute(AttributeSet.NameAttribute, ATOM_LABEL_ATTRIBUTE_NAME);
    }

    /**
     * Címke jelölése a pozíció alapján.
     *
     * @param symbol atom-label aktuális szövege
     */
    void markDocument(StyledDocument document, String symbol) {
        // Passing false merges the name into existing character attributes instead of replacing
        // fonts or colors already set.
        document.setCharacterAttributes(
                getBeginIndex(document, symbol),
                getLength(document, symbol),
                centerAttribute,
                false);
    }

    /**
     * Meghatározza a pozícióhoz illeszkedő kezdőindexét saját pozíciójának.
     */
    abstract int getBeginIndex(StyledDocument document, String symbol);

    int getLength(StyledDocument document, String symbol) {
        // At least one character is marked, even for an empty symbol.
        return Math.max(1, symbol.length());
    }
}
