package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import java.awt.Font;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Puts the base font of the font settings on a whole label document; the document's own
 * bold, italic, sub- and superscript attributes stay.
 */
final class StyleDocumentUtils {

    private StyleDocumentUtils() {
    }

    static void setStyle(FontSettings fontSettings, StyledDocument document) {
        Font font = fontSettings.getFont();
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attributes, font.getFamily());
        StyleConstants.setFontSize(attributes, font.getSize());
        // With replace false, family and size merge into each run's own attributes, so bold,
        // italic and script runs stay. An empty document is left unchanged.
        document.setCharacterAttributes(0, document.getLength(), attributes, false);
    }
}
