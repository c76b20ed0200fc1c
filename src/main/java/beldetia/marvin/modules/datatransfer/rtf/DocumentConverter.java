/*
 * Converts text between Swing documents, MTextDocument, RTF, HTML and a brace-tagged formatted
 * string. RTF output goes through ExtendedRTFEditorKit into an in-memory buffer, and RTF input is
 * read into a fresh DefaultStyledDocument. convert walks the root's paragraph elements and their
 * runs, turning each run's Swing attributes into MTextAttributes. doConvert goes the other way,
 * with one styled insert per section, each appended at the end. convertToCXNFormatted is a
 * fixed-order chain of regex replacements; the class keeps no state.
 */
package beldetia.marvin.modules.datatransfer.rtf;

import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;

public class DocumentConverter {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private DocumentConverter() {
    }

    public static String convertToRTF(Document doc) throws DocumentConversionException {
        return convertToRTF(doc, 0, doc.getLength());
    }

    public static String convertToRTF(Document doc, int start, int end) throws DocumentConversionException {
        EditorKit kit = new ExtendedRTFEditorKit();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Here end is treated as inclusive: start 2 and end 5 give a length of 4, so
            // characters 2 through 5 are written.
            int length = end - start + 1;
            kit.write(os, doc, start, length);
        } catch (Exception e) {
            throw new DocumentConversionException(e);
        }
        // toString() decodes the written bytes with the platform default charset.
        return os.toString();
    }

    public static String convertWholeToRTF(MTextDocument src) throws DocumentConversionException {
        // The sections are first rebuilt as a DefaultStyledDocument, and that document is then
        // written as RTF.
        return convertToRTF(doConvert(src));
    }

    public static Document convertToDocument(InputStream is) throws DocumentConversionException {
        EditorKit kit = new ExtendedRTFEditorKit();
        Document d = new DefaultStyledDocument();
        try {
            // Reading starts at offset 0 of the empty document; any failure from the kit is
            // wrapped in DocumentConversionException.
            kit.read(is, d, 0);
            return d;
        } catch (Exception e) {
            throw new DocumentConversionException(e);
        }
    }

    public static MTextDocument convert(Document src) throws DocumentConversionException {
        MTextDocument target = new MTextDocument();
        // A Document that is not a StyledDocument gives an empty MTextDocument, not an error.
        if (!(src instanceof StyledDocument)) {
            return target;
        }
        Element rootElement = src.getDefaultRootElement();
        // Only two levels are visited: the root's children, then their children, which are taken
        // as leaf runs; nothing deeper is descended into.
        addChildren(rootElement, target);
        return target;
    }

    private static void addChildren(Element e, MTextDocument mtd) throws DocumentConversionException {
        int elementCount = e.getElementCount();
        for (int idx = 0; idx < elementCount; idx++) {
            addElement(e.getElement(idx), mtd);
        }
    }

    /**
     * Runs are appended in element order, so the text order of the result matches the source.
     */
    private static void addElement(Element e, MTextDocument mtd) throws DocumentConversionException {
        for (int idx = 0; idx < e.getElementCount(); idx++) {
            Element leaf = e.getElement(idx);
            MTextAttributes attr = convertAttributeSet(leaf.getAttributes());
            // End offsets are exclusive, so a run spanning 3..7 yields 4 characters, including any
            // paragraph-ending newline that lies inside it.
            int length = leaf.getEndOffset() - leaf.getStartOffset();
            String text = getText(leaf.getDocument(), leaf.getStartOffset(), length);
            mtd.append(text, attr);
        }
    }

    private static MTextAttributes convertAttributeSet(AttributeSet srcAttr) {
        // set stays 0 and is passed unchanged as the first MTextAttributes argument.
        int set = 0;
        int subl = 0;
        // The starting values are the subscript ones. Superscript flips dy to 0.4, and plain text
        // resets them to scale 1.0 and dy 0.0. Subscript is tested first, so it wins when both
        // flags are set.
        double scale = 0.7;
        double dy = -0.4;
        if (StyleConstants.isSubscript(srcAttr)) {
            subl = -1;
        } else if (StyleConstants.isSuperscript(srcAttr)) {
            subl = 1;
            //dy is reversed
            dy = -dy;
        } else {
            scale = 1.0;
            dy = 0.0;
        }

        Color c = StyleConstants.getForeground(srcAttr);
        MFont f = createFont(srcAttr);
        return new MTextAttributes(set, subl, c, f, scale, 0.0, dy);
    }

    private static String getText(Document d, int start, int length) throws DocumentConversionException {
        try {
            return d.getText(start, length);
        } catch (BadLocationException e) {
            throw new DocumentConversionException(e);
        }
    }

    private static MFont createFont(AttributeSet srcAttr) {
        // The style bits are OR-ed together: bold plus italic gives Font.BOLD | Font.ITALIC, which
        // is 3.
        int style = StyleConstants.isBold(srcAttr) ? Font.BOLD : Font.PLAIN;
        style = style | (StyleConstants.isItalic(srcAttr) ? Font.ITALIC : Font.PLAIN);
        // StyleConstants supplies its own default family and size when the attribute set does not
        // carry them.
        return new MFont(StyleConstants.getFontFamily(srcAttr),
                style,
                StyleConstants.getFontSize(srcAttr));
    }

    /**
     * Converts HTML to an MTextDocument, with CXN formatting characters (italic, font, size)
     */
    public static MTextDocument convertFromHTML(String html) throws DocumentConversionException {
        // The tagged string goes into a new document at offset 0 with null attributes, so the
        // braces arrive at insert as plain text.
        String cxnFormatted = convertToCXNFormatted(html);
        MTextDocument document = new MTextDocument();
        document.insert(0, cxnFormatted, null);
        return document;
    }

    /**
     * Converts HTML to BeldeTia format, with italic, font, size characters
     */
    public static String convertToCXNFormatted(String html) {
        if (html == null) {
            return null;
        }
        //line breaks are ignored
        String formatted = html.replaceAll("\n", "");
        // Only exact all-lowercase or all-uppercase tags without attributes are removed; "<Html>"
        // or "<body class=x>" stays in the text.
        formatted = formatted.replaceAll("<html>", "");
        formatted = formatted.replaceAll("<HTML>", "");
        formatted = formatted.replaceAll("<body>", "");
        formatted = formatted.replaceAll("<BODY>", "");
        formatted = formatted.replaceAll("</html>", "");
        formatted = formatted.replaceAll("</HTML>", "");
        formatted = formatted.replaceAll("</body>", "");
        formatted = formatted.replaceAll("</BODY>", "");
        //new paragraph marks are replaced with new line characters
        formatted = formatted.replaceAll("<br.*?>", "#NEW_LINE#");
        formatted = formatted.replaceAll("</p>", "#NEW_LINE#");
        // "<p.*?>" removes any tag whose name starts with p, including "<pre>".
        formatted = formatted.replaceAll("<p.*?>", "");

        // The placeholder becomes "\n" only after the other tag removals, and the whitespace
        // collapse at the end leaves newlines alone.
        formatted = formatted.replaceAll("#NEW_LINE#", "\n");

        // Only bare tags in one case are matched, and each becomes an on or off marker.
        formatted = formatted.replaceAll("<(b|B)>", "{bold}");
        formatted = formatted.replaceAll("</(b|B)>", "{nobold}");
        formatted = formatted.replaceAll("<(i|I)>", "{italic}");
        formatted = formatted.replaceAll("</(i|I)>", "{noitalic}");

        // Subscript markers use the same scale 0.7 and dy -0.4 as convertAttributeSet, while
        // superscript uses dy 0.6. Both closing tags emit subL=0,scale=1.0.
        formatted = formatted.replaceAll("<(sub|SUB)>", "{subL=-1,scale=0.7,dy=-0.4}");
        formatted = formatted.replaceAll("</(sub|SUB)>", "{subL=0,scale=1.0}");
        formatted = formatted.replaceAll("<(sup|SUP)>", "{subL=1,scale=0.7,dy=0.6}");
        formatted = formatted.replaceAll("</(sup|SUP)>", "{subL=0,scale=1.0}");

        formatted = formatted.replaceAll("</font>", "{font=DEFAULT}");
        formatted = formatted.replaceAll("</FONT>", "{font=DEFAULT}");
        // Example: <font face="Arial" size="3"> becomes {font=Arial,size=3} over these three
        // steps, then {font=Arial,size=10} at the next line.
        formatted = formatted.replaceAll("<font face=\"", "{font=");
        formatted = formatted.replaceAll("\" size=\"", ",size=");
        formatted = formatted.replaceAll("\">", "}");
        // Only a single digit from 1 to 7 that sits between ",size=" and "}" is replaced; larger
        // values such as "12" stay as written.
        formatted = formatted.replaceAll("(?<=,size=){1}[1-7](?=}){1}", "10");
        // The numeric entity becomes an ASCII hyphen-minus. Runs of spaces, tabs, vertical tabs
        // and form feeds collapse to a single space, and trim then strips leading and trailing
        // whitespace, including newlines.
        formatted = formatted.replaceAll("\\&#8208;", "-").replaceAll("[ \\t\\x0B\\f]+", " ").trim();
        return formatted;
    }

    public static String toHTML(Document doc, int start, int end) throws DocumentConversionException {
        HTMLEditorKit kit = new HTMLEditorKit();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Here end is exclusive, so toHTML(doc) covers exactly doc.getLength() characters.
            kit.write(os, doc, start, end - start);
        } catch (Exception e) {
            throw new DocumentConversionException(e);
        }
        return os.toString();
    }

    public static String toHTML(Document doc) throws DocumentConversionException {
        return toHTML(doc, 0, doc.getLength());
    }

    private static Document doConvert(MTextDocument src) throws DocumentConversionException {
        StyledDocument document = new DefaultStyledDocument();

        int numOfSections = src.getSectionCount();
        for (int i = 0; i < numOfSections; i++) {
            MTextDocument.Section s = src.getSection(i);
            // Attributes are resolved one section at a time; the source document is needed because
            // it supplies each section's font.
            AttributeSet attr = convertAttributeSet(s.getAttributes(), src);
            insert(s.getString(), attr, document);
        }
        return document;
    }

    private static void insert(String text, AttributeSet attr, Document doc) throws DocumentConversionException {
        try {
            // Inserting at the current length keeps the sections in source order.
            doc.insertString(doc.getLength(), text, attr);
        } catch (BadLocationException e) {
            throw new DocumentConversionException(e);
        }
    }

    private static SimpleAttributeSet convertAttributeSet(MTextAttributes srcAttr, MTextDocument srcDoc) {
        SimpleAttributeSet set = new SimpleAttributeSet();

        MFont font = srcDoc.getAttrFont(srcAttr);
        // Every run gets the same line spacing of 0.5.
        StyleConstants.setLineSpacing(set, 0.5f);

        StyleConstants.setFontFamily(set, font.getFamily());
        // The size is truncated to an int, so 10.8 becomes 10.
        StyleConstants.setFontSize(set, (int) font.getSizeDouble());

        // A missing foreground falls back to black.
        Color c = srcAttr.getForeground() != null ? srcAttr.getForeground() : Color.BLACK;
        StyleConstants.setForeground(set, c);

        StyleConstants.setBold(set, font.isBold());
        StyleConstants.setItalic(set, font.isItalic());
        // A negative sub level marks subscript and a positive one marks superscript; at zero
        // neither flag is set.
        if (srcAttr.getSubLevel() != 0) {
            if (srcAttr.getSubLevel() < 0) {
                StyleConstants.setSubscript(set, true);
            } else {
                StyleConstants.setSuperscript(set, true);
            }
        }
        return set;
    }

}
