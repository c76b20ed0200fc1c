/*
 * Works out where the anchor point of a rich-text atom label lies relative to the label's own
 * origin. The constructor parses the source into a styled document and applies the font settings.
 * It records whether the text starts with a hydrogen line, then hands the document and the
 * attachment symbol to the label position. Only after that does it lay out the document, so any
 * centre attribute set by that call is seen. During layout each content element is measured with
 * the shared font settings and appended to the right of the current line, and the centres of
 * elements carrying the centre attribute give the delta.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.GlyphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the origin corrigation for TexGraphics.
 */
class TexGraphicsCenterDeltaCalculator {

    private static Logger LOG = LoggerFactory.getLogger(TexGraphicsCenterDeltaCalculator.class);

    /**
     * Supplies the base font, the render context and the line step used for every measurement.
     */
    private FontSettings fontSettings;

    /**
     * For TEX documents, there is no actual markup attribute, instead an
     * attribute with name "AtomLabel" is used. An element with this manually
     * set attribute is positioned in the center of the label.
     */
    private static final String ATOM_LABEL_ATTRIBUTE_NAME = "AtomLabel";

    /**
     * The TEX document to be rendered.
     */
    protected StyledDocument document;

    /**
     * This is the attribute for identifying the center of the document.
     */
    protected static SimpleAttributeSet centerAttribute;

    static {
        // Holds only the NameAttribute pair, so containsAttributes matches any element whose
        // attributes include that exact name value.
        centerAttribute = new SimpleAttributeSet();
        centerAttribute.addAttribute(AttributeSet.NameAttribute, ATOM_LABEL_ATTRIBUTE_NAME);
    }

    /**
     * Hydrogen position on top
     */
    private double hydrogenPositionOffset = 0f;
    /**
     * True when the text begins with "H" and spans more than one line; set once in the
     * constructor.
     */
    private boolean hydrogenLabelOnTop = false;
    /**
     * Computed once in the constructor and returned as is by getCenterDelta.
     */
    private Point2D centerDelta;

    public TexGraphicsCenterDeltaCalculator(String source, FontSettings fontSettings, MolAtom atom, LabelPosition position) {

        document = new SimpleTeXDocument(source);
        this.fontSettings = fontSettings;

        StyleDocumentUtils.setStyle(fontSettings, document);
        // Evaluated on the styled text before the label position touches the document.
        hydrogenLabelOnTop = calcIsHydrogenLabelOnTop();

        position.markDocument(document, getAttachmentString(atom));
        // Must follow markDocument, because layout only averages elements that carry the centre
        // attribute.
        centerDelta = calcCenterDelta();

        LOG.debug("source: {}, label position: {}, center delta: {}", source, position, centerDelta);
    }

    /**
     * A null atom, or an atom with a non-empty alias, gives "" and no symbol is searched for. An
     * Sgroup atom gives the symbol of its first attachment atom, and any other atom gives its own
     * symbol.
     */
    private String getAttachmentString(MolAtom atom) {
        if (atom == null) {
            return "";
        }
        if (atom instanceof SgroupAtom) {
            return getConnectingAtomSymbol((SgroupAtom) atom);
        }
        if (atom.getAliasstr() != null && !atom.getAliasstr().isEmpty()) {
            return "";
        }
        return atom.getSymbol();
    }

    /**
     * Uses the attachment point with the lowest order; for orders {2, 1} the atom of point 1 is
     * used. With no attachment points it gives "".
     */
    private String getConnectingAtomSymbol(SgroupAtom atom) {
        if (atom.getSgroup().getAttachmentPointCount() > 0) {
            int smallestOrder = Collections.min(atom.getSgroup().getAttachmentPointOrders());
            AttachmentPoint ap = atom.getSgroup().getAttachmentPoint(smallestOrder);
            return ap.getAtom().getSymbol();
        }
        return "";
    }


    /**
     * Marks the first occurrence of the atom symbol in the document as the
     * center. If the symbol is not found, the whole text is marked.
     *
     * @param atom the atom to position
     */
    protected synchronized void positionAsSimpleAtomLabel(MolAtom atom) {

        int labelCenterLetterIndex;
        String centerFragment;
        try {
            // With no symbol to look for, the whole text is marked; for "CH3" and symbol "C", only
            // index 0 with length 1 is marked.
            if (atom == null || atom.getSymbol().isEmpty()) {
                labelCenterLetterIndex = 0;
                centerFragment = document.getText(0, document.getLength());

            } else {
                centerFragment = atom.getSymbol();
                labelCenterLetterIndex = document.getText(0, document.getLength()).indexOf(
                        centerFragment);

                // A symbol absent from the text, such as "N" in "OH", falls back to marking the
                // whole text.
                if (labelCenterLetterIndex < 0) {
                    labelCenterLetterIndex = 0;
                    centerFragment = document.getText(0, document.getLength());
                }
            }

            // Passing false merges the centre attribute into the existing character attributes
            // instead of replacing the styling.
            document.setCharacterAttributes(labelCenterLetterIndex, centerFragment.length(), centerAttribute, false);

        } catch (BadLocationException e) {
            //can not mark abbrev attribute
        }

    }

    /**
     * Marks the first attachment atom's symbol inside the label text. When the text equals the
     * right or left name exactly, the index is searched in that name. Otherwise it is searched in
     * the text, and if it is not found, the atom's own symbol length is marked from index 0.
     * Without attachment points the whole text is marked, and a BadLocationException leaves the
     * document unmarked.
     */
    protected synchronized void positionAsSgroupAtomLabel(SgroupAtom atom) {

        int labelCenterLetterIndex;
        String centerFragment;
        try {
            if (atom.getSgroup().getAttachmentPointCount() > 0) {
                int smallestOrder = Collections.min(atom.getSgroup().getAttachmentPointOrders());
                AttachmentPoint ap = atom.getSgroup().getAttachmentPoint(smallestOrder);
                centerFragment = ap.getAtom().getSymbol();

                if (atom.getRightName() != null && atom.getRightName().equals(document.getText(0, document.getLength()))) {
                    labelCenterLetterIndex = atom.getRightName().indexOf(centerFragment);
                } else if (atom.getLeftName() != null && atom.getLeftName().equals(document.getText(0, document.getLength()))) {
                    labelCenterLetterIndex = atom.getLeftName().indexOf(centerFragment);
                } else {
                    labelCenterLetterIndex = document.getText(0, document.getLength()).indexOf(centerFragment);
                    if (labelCenterLetterIndex < 0) {
                        labelCenterLetterIndex = 0;
                        centerFragment = atom.getSymbol();
                    }
                }
            } else {
                labelCenterLetterIndex = 0;
                centerFragment = document.getText(0, document.getLength());
            }

            document.setCharacterAttributes(labelCenterLetterIndex, centerFragment.length(), centerAttribute, false);

        } catch (BadLocationException ble) {
            // nothing to do
        }
    }

    public Point2D getCenterDelta() {
        return centerDelta;
    }

    public double getHydrOffSet() {
        return hydrogenPositionOffset;
    }

    public boolean isHydrLabelOnTop() {
        return hydrogenLabelOnTop;
    }

    /**
     * "H\nN" gives true; "NH\n" (H not first) and "H2O" (single line) give false; an unreadable
     * document is treated as "".
     */
    private boolean calcIsHydrogenLabelOnTop() {
        String text = "";
        try {
            text = document.getText(0, document.getLength());
        } catch (BadLocationException e) {}

        return text.indexOf("H") == 0 && text.indexOf('\n') != -1;
    }

    /**
     * Measures one element as an unscaled-origin box: width from the glyph outline times a style
     * factor, height from the outline times 1.25. The box is shifted vertically by the view's Y
     * alignment and the deepest glyph bottom.
     */
    private Rectangle2D getTextBounds(Element element) {
        //get the attributes
        AttributeSet attributes = element.getAttributes();

        int style = Font.PLAIN;

        //check, whether the attribute contains style bold or italic
        double sizeModifier = 1.0;
        if (StyleConstants.isBold(attributes)) {
            style |= Font.BOLD;
            sizeModifier = 1.05;
        }
        if (StyleConstants.isItalic(attributes)) {
            style |= Font.ITALIC;
            // Italic overwrites the bold factor, so bold italic text gets 1.1 rather than 1.155.
            sizeModifier = 1.1;
        }

        // The size always comes from the font settings; only bold and italic are read from the
        // element.
        Font font = fontSettings.getFont().deriveFont(style);
        String text = getElementText(element);

        FontRenderContext frc = fontSettings.getFontRenderingContext();

        GlyphVector gv = font.createGlyphVector(frc, text);
        Area area = new Area(gv.getOutline());
        Rectangle2D bounds = area.getBounds2D();
        double maxY = 0.0d;

        // Keeps the lowest glyph edge below the baseline, never less than 0.
        for (int i = 0; i < gv.getNumGlyphs(); i++) {
            if (gv.getGlyphVisualBounds(i).getBounds2D().getMaxY() > maxY) {
                maxY = gv.getGlyphVisualBounds(i).getBounds2D().getMaxY();
            }
        }

        double w = bounds.getWidth() * sizeModifier;
        double h = bounds.getHeight() * 1.25d;
        Rectangle2D elementBounds;
        // Creating the view and reading its alignment happen under a lock on GlyphView.class, so
        // concurrent calls here run one at a time.
        synchronized (GlyphView.class) {
            GlyphView glyphView = new GlyphView(element);
            // Top edge is (1 − alignment) × h − maxY; e.g. outline height 8 gives h 10, and
            // alignment 0.8 with maxY 2 gives y 0. A 6-wide bold outline gives width 6.3.
            elementBounds = new Rectangle2D.Double(0.0f, (1.0f - glyphView.getAlignment(View.Y_AXIS)) * h - maxY, w, h);
        }

        return elementBounds;
    }

    /**
     * Bad offsets yield "" rather than an exception.
     */
    private String getElementText(Element element) {
        String text = "";
        try {
            text = document.getText(
                    element.getStartOffset(),
                    element.getEndOffset() - element.getStartOffset());
        } catch (BadLocationException ble) {
        }
        return text;
    }

    /**
     * Rejects only elements whose whole text is a single "\n" or "\r"; "H\n" still counts.
     */
    private boolean isValidComponent(Element element) {
        String text = getElementText(element);
        return !"\n".equals(text) && !"\r".equals(text);
    }

    /**
     * Places the element at the right edge and top of the last line. It adds the hydrogen offset
     * only for a two-line element when the label starts with a hydrogen line.
     */
    private Area getElementBounds(List<Area> lineBounds, Element element, boolean twoLineElement) {
        Area elementBounds = new Area(getTextBounds(element));
        //place component
        double dx = lineBounds.get(lineBounds.size() - 1).getBounds2D().getMaxX();

        if (hydrogenLabelOnTop && twoLineElement) {
            dx += hydrogenPositionOffset;
        }
        elementBounds.transform(AffineTransform.getTranslateInstance(dx, lineBounds.get(lineBounds.size() - 1).getBounds2D().getY()));
        // Growing the line area moves its right edge, so the next element starts after this one.
        lineBounds.get(lineBounds.size() - 1).add(elementBounds);
        return elementBounds;
    }

    private Point2D calcCenterDelta() {

        List<Area> lineBounds = new LinkedList<>();

        // Seed line of width 0.001 gives the first element an origin. The later width test >
        // 0.0011 tells a seed from a line with content.
        lineBounds.add(new Area(new Rectangle2D.Double(0, 0, 0.001, 0.001)));
        // The iterator visits branch and leaf elements depth first; only leaves named "content"
        // are measured.
        ElementIterator it = new ElementIterator(document);
        Element element = it.first();
        boolean centerWasFound = false;
        Point2D centerDelta = new Point2D.Double(0, 0);

        while (element != null) {
            // Sticky flag: any visited element with the attribute, branch or leaf, sets it until a
            // second line exists.
            centerWasFound = centerWasFound | element.getAttributes().containsAttributes(centerAttribute);
            if (element.getName().equals("content") && isValidComponent(element)) {
                //measure component

                Area elementBounds = getElementBounds(lineBounds, element, false);

                if (element.getAttributes().containsAttributes(centerAttribute)) {

                    // The first marked element sets the delta while its x is still zero. Later
                    // ones are averaged with the running value, so centres at x 10, 20, 30 give
                    // 10, 15, then 22.5.
                    if (centerDelta.getX() == 0) {

                        // Left edge of the first marked element, used to indent the second line of
                        // a hydrogen-on-top label.
                        hydrogenPositionOffset = elementBounds.getBounds2D().getX();
                        centerDelta = new Point2D.Double(
                                elementBounds.getBounds2D().getCenterX(),
                                elementBounds.getBounds2D().getCenterY());
                    } else {

                        centerDelta = new Point2D.Double(
                                (centerDelta.getX() + elementBounds.getBounds2D().getCenterX()) / 2,
                                (centerDelta.getY() + elementBounds.getBounds2D().getCenterY()) / 2);
                    }
                }
            }

            // Once two lines exist, the first line is shifted by the delta's x and the flag is
            // cleared.
            if (lineBounds.size() > 1 && centerWasFound) {
                lineBounds.get(0).transform(AffineTransform.getTranslateInstance(centerDelta.getX(), 0));
                centerWasFound = false;
            }

            // Breaks only after an element ending in "\n" whose line already holds content, so
            // repeated newlines add no empty lines. The new seed sits one font size below the
            // previous line's top, at the delta's x if the flag is still set, else at 0.
            if (getElementText(element).endsWith("\n")
                    && lineBounds.get(lineBounds.size() - 1).getBounds2D().getWidth() > 0.0011) {
                //New line if the last line is non zero witdh

                lineBounds.add(new Area(new Rectangle2D.Double(
                        centerWasFound ? centerDelta.getX() : 0,
                        lineBounds.get(lineBounds.size() - 1).getBounds2D().getY()
                                + fontSettings.getFont().getSize2D(), 0.001, 0.001)));
            }

            element = it.next();
        }

        return centerDelta;
    }

}
