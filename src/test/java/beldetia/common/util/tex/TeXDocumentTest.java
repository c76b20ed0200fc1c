/*
 * Checks that the two TeX-like label syntaxes become Swing styled documents with bold, subscript
 * and superscript runs. It also checks that the short syntax can be stripped to plain text or
 * rewritten in the simple syntax. A helper turns the first paragraph of a document into strings of
 * text plus style flags, so each test can compare a whole list at once.
 */
package beldetia.common.util.tex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;

class TeXDocumentTest {

    /** Each run as text plus its style flags: b bold, _ subscript, ^ superscript. */
    private static List<String> runs(DefaultStyledDocument doc) throws BadLocationException {
        List<String> runs = new ArrayList<>();
        // Only the first paragraph is read, which is enough for these one-line labels.
        Element par = doc.getDefaultRootElement().getElement(0);
        for (int i = 0; i < par.getElementCount(); i++) {
            Element e = par.getElement(i);
            // Trimmed runs that are empty, such as the closing newline, are skipped, so they add
            // no entry.
            String text = doc.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()).trim();
            if (text.isEmpty()) {
                continue;
            }
            AttributeSet a = e.getAttributes();
            runs.add(text + (StyleConstants.isBold(a) ? "b" : "") + (StyleConstants.isSubscript(a) ? "_" : "")
                    + (StyleConstants.isSuperscript(a) ? "^" : ""));
        }
        return runs;
    }

    @Test
    void simpleTeXLabelBecomesStyledRuns() throws Exception {
        // Cl is bold, the digit after it is a subscript, N is plain and the braced 3+ after ^ is a
        // superscript.
        assertEquals(List.of("Clb", "2_", "N", "3+^"), runs(new SimpleTeXDocument("\\bold{Cl}2N^{3+}")));
        // A digit after an element symbol becomes a subscript with no markup, so H2O gives three
        // runs.
        assertEquals(List.of("H", "2_", "O"), runs(new SimpleTeXDocument("H2O")));
        // A braced group after _ is a subscript run of its own, added after the ones above.
        assertEquals(List.of("H", "2_", "O", "x_"), runs(new SimpleTeXDocument("H2O_{x}")));
    }

    @Test
    void shortTeXLabelBecomesStyledRunsAndConvertsToSimpleTeX() throws Exception {
        // \b starts bold and \n goes back to normal; the space after \n is trimmed away by the
        // helper.
        ShortTeXDocument doc = new ShortTeXDocument("\\bCl\\n OH");
        assertEquals(List.of("Clb", "OH"), runs(doc));
        // The plain text keeps that space and drops both control words.
        assertEquals("Cl OH", doc.getDeFormattedContent());
        // \s becomes an opening _{, \n becomes \normal, and the brace is closed at the end of the
        // string.
        assertEquals("_{CH3\\normal OH}",
                ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), "\\sCH3\\n OH"));
    }
}
