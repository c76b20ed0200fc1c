package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * Lays out a styled label document line by line. Per-element results are cached by iterator index,
 * so every pass must walk the document in the same order.
 */
abstract class AbstractTeXGraphics implements TeXGraphics {

    protected StyledDocument document;
    protected FontSettings fontSettings;

    private IndexableDocumentIterator documentIterator;

    /**
     * Relative to the label centre; computed once, in the constructor.
     */
    private Rectangle2D bounds;

    /**
     * Gyorsítótárazott háttérterület (patch), a középponthoz képest relatívan.
     */
    private Area patches = null;

    private Color lastColor;

    /**
     * A forrás szöveg, azaz a szöveg, amelyből a dokumentumot <em>generáltuk</em>.
     */
    private String source;

    /**
     * Ezt az értéket kell hozzáadni az eltoláshoz, lásd: {@link TexGraphicsCenterDeltaCalculator}
     */
    private TexGraphicsCenterDeltaCalculator calculator;

    /**
     * True only while paintComponent is drawing to a printer device.
     */
    private boolean isPrinting = false;

    /**
     * All five maps are keyed by the iterator's current index and cleared together by reset.
     */
    private Map<Integer, Rectangle2D> elementBoundsMap = new HashMap<>();
    private Map<Integer, String> elementTextMap = new HashMap<>();
    private Map<Integer, Double> elementHeightCorrectionMap = new HashMap<>();
    private Map<Integer, Double> elementWidthCorrectionMap = new HashMap<>();
    private Map<Integer, Double> elementPatchCorrectionMap = new HashMap<>();

    /**
     * Magasság módosító szorzó.
     */
    static final double PATCH_SIZE_HEIGHT_MODIFIER = 1.25;

    /**
     * Minimum sor szélesség. Csak az ettől szélesebb sor után kezdődik új sor.
     */
    static final double MIN_AREA_SIZE = 1.0E-3;

    static final String ELEMENT_NAME_CONTENT = "content";

    public AbstractTeXGraphics(StyledDocument document, FontSettings fontSettings, MolAtom atom, String source, LabelPosition position) {
        this.document = document;
        documentIterator = new IndexableDocumentIterator(this.document);
        this.fontSettings = fontSettings;
        this.source = source;

        // The style must be applied before calcBounds, which measures the styled text.
        StyleDocumentUtils.setStyle(fontSettings, document);

        // Must exist before calcBounds, which reads the centre delta and the hydrogen offset from
        // it.
        this.calculator = new TexGraphicsCenterDeltaCalculator(source, fontSettings, atom, position);

        calcBounds();
    }

    /**
     * Szöveg sorának (a fontSettings szerinti) magassága.
     *
     * @return szöveg magassága.
     */
    private double calcLineHeight() {
        // The font size, not the font's line metrics, sets the distance between lines.
        return fontSettings.getFont().getSize2D();
    }

    /**
     * Kiszámolja az aktuális szöveges elem terjedelmét a bold/italic attribútumok szerint
     * létrehozott glyph vektor alakzatából.
     *
     * <p>A GlyphView terjedelméhez képest szélesség- és magasság korrekciót számol,
     * ezeket, valamint a terjedelmet az aktuális elem indexéhez eltárolja
     * (lásd {@link AbstractTeXGraphics#elementBoundsMap}).</p>
     *
     * @param element elem, amelyen az adatok kiszámolása, majd mentése történik
     * @return az elem terjedelme
     */
    private Rectangle2D getTextBounds(Element element) {
        Rectangle2D elementBounds = elementBoundsMap.get(documentIterator.getCurrentIndex());
        if (elementBounds == null) {
             /*
              * Az elem bold és italic attribútumai alapján állítjuk be a stílust és a szélesség szorzót.
              */
            AttributeSet attributes = element.getAttributes();
            int style = 0;
            double sizeModifier = 1.0;
            if (StyleConstants.isBold(attributes)) {
                style |= Font.BOLD;
                sizeModifier = 1.05;
            }

            if (StyleConstants.isItalic(attributes)) {
                style |= Font.ITALIC;
                // Replaces the bold factor rather than multiplying it, so bold italic text also
                // gets 1.1.
                sizeModifier = 1.1;
            }

             /*
              * Az elem szövegének glyph vektora a beállított stílussal.
              */
            GlyphVector v = createElementOutlineShape(element, style);

            /*
              * A glyph-ek legnagyobb alsó (maxY) értéke.
              */
            double dy = calculateMaxHeight(v);

            /*
              * A glyph vektor alakzatának terjedelme.
              */
            Rectangle2D outlineBounds = new Area(v.getOutline()).getBounds2D();

            // Example: an outline 20 wide and 10 high becomes 21 wide when bold, 22 when italic,
            // and 12.5 high either way.
            double width = outlineBounds.getWidth() * sizeModifier;
            double height = outlineBounds.getHeight() * PATCH_SIZE_HEIGHT_MODIFIER;

            // GlyphView work is serialized on the class lock, which every instance shares with
            // paintComponent.
            synchronized (GlyphView.class) {
                GlyphView glyphView = new GlyphView(element);

                // Each correction is half the gap between the view's span and the measured box. A
                // view width of 25 against 22 gives round(3) / 2 = 1.5.
                double widthG = glyphView.getMaximumSpan(View.X_AXIS);
                double heightG = glyphView.getMaximumSpan(View.Y_AXIS);

                /*
                 * Szélesség korrekció.
                 */
                storeIn(elementWidthCorrectionMap, Math.round(widthG - width) / 2.0);

                /*
                 * Magassági korrekcíó
                 */
                storeIn(elementHeightCorrectionMap, (heightG - height) / 2);

                // y is (1 - vertical alignment) * height - dy. For example, alignment 0.75, height
                // 12.5 and dy 2 give 1.125.
                elementBounds = new Rectangle2D.Double(0, (1.0 - glyphView.getAlignment(View.Y_AXIS)) * height - dy, width, height);
            }
            storeIn(elementBoundsMap, elementBounds);
        }
        return elementBounds;
    }

    private <T> void storeIn(Map<Integer, T> map, T value) {
        map.put(documentIterator.getCurrentIndex(), value);
    }

    /**
     * A megadott elem szövegéből és stílusából glyph vektort hoz létre.
     *
     * @param element szövegelem
     * @param style stílus/ök, amely(ek)et alkalmazni szeretnénk
     * @return az elem szövegének glyph vektora
     */
    private GlyphVector createElementOutlineShape(Element element, int style) {
        // Only the style changes; the font size stays the same.
        Font font = fontSettings.getFont().deriveFont(style);
        String elementText = getElementText(element);
        return font.createGlyphVector(fontSettings.getFontRenderingContext(), elementText);
    }

    /**
     * A glyph-ek vizuális határainak legnagyobb alsó (maxY) értéke.
     * Az értéket a patch korrekcióhoz is eltárolja.
     *
     * @param v glyph vektor
     * @return a legnagyobb maxY érték (legalább 0)
     */
    private double calculateMaxHeight(GlyphVector v) {

        // Starts at 0, so glyphs lying wholly above the baseline give 0.
        double dy = 0;
        for (int i = 0; i < v.getNumGlyphs(); i++) {
            if (v.getGlyphVisualBounds(i).getBounds2D().getMaxY() > dy) {
                dy = v.getGlyphVisualBounds(i).getBounds2D().getMaxY();
            }
        }

        // getPatch later reads this value for the same index.
        storeIn(elementPatchCorrectionMap, dy);
        return dy;
    }

    /**
     * Elkéri az elementhez tartozó szöveget.
     */
    private String getElementText(Element element) {
        String elementText = "";
        // A failed read caches an empty text, so that element is measured as empty and never ends
        // a line.
        elementText = elementTextMap.get(documentIterator.getCurrentIndex());
        if (elementText == null) {
            elementText = "";
            try {
                elementText = document.getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
            } catch (BadLocationException ex) {
            }
            storeIn(elementTextMap, elementText);
            return elementText;
        }
        return elementText;
    }


    /*
     * (non-Javadoc)
     * @see
     * beldetia.marvin.paint.internal.texgraphics.TeXGraphics#getBounds2D(java
     * .awt .geom.Point2D)
     */
    @Override
    public synchronized Rectangle2D getBounds2D(Point2D center) {
        // Bounds are stored relative to the centre. A new rectangle is returned each call, so
        // callers may change it.
        return new Rectangle2D.Double(center.getX() + bounds.getX(), center.getY() + bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Ellenőrzi, hogy az elem rajzolható-e.
     *
     * @param element elem, mely vizsgálatra kerül
     *
     * @return true, ha <b>nem</b> sortörés, és nem igaz, hogy nyomtatás közben a betűméret legfeljebb 2
     */
    private boolean isValidComponent(Element element) {
        String text = getElementText(element);
        // Elements made of a lone line break are neither drawn nor measured; line ends are handled
        // separately by endsWithLF.
        if (!"\n".equals(text) && !"\r".equals(text)) {
            int fontSize = StyleConstants.getFontSize(element.getAttributes());
            // Tiny fonts are dropped only while printing. isPrinting is false during calcBounds,
            // so the bounds still include them.
            if (fontSize <= 2 && isPrinting) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see beldetia.marvin.paint.internal.texgraphics.TeXGraphics#getBounds(java
     * .awt .geom.Point2D)
     */
    @Override
    public synchronized Rectangle getBounds(Point2D center) {
        return getBounds2D(center).getBounds();
    }

    @Override
    public synchronized void paintComponent(Point2D center, Graphics2D g, Color c, Color bg) {
        if (g.getDeviceConfiguration() != null) {
            // Without a device configuration the flag keeps its value, which is false after every
            // paint.
            isPrinting = g.getDeviceConfiguration().getDevice().getType() == GraphicsDevice.TYPE_PRINTER;
        }
        List<Area> lineBounds = new LinkedList<>();
        Rectangle2D bounds = getBounds2D(center);

        // Each line starts as a tiny rectangle at its left edge, so its maxX is where the next
        // element goes.
        Area lineBound = createAreaWithRectangle(bounds.getX(), bounds.getY(), MIN_AREA_SIZE, MIN_AREA_SIZE);

        lineBounds.add(lineBound);

        // Set before painting so every view picks up the text color.
        setDocumentColor(c);

        if (bg != null) {
            // The patch is filled before the text, so the text is drawn over it; paintPatch leaves
            // the text color selected.
            Area patch = getPatch(center);
            paintPatch(g, patch, bg, c);
        }

        /*
         * Iterálás a dokumentum gyerekelemein, szöveges részenként megrajzolva.
         */
        Element element = documentIterator.reset();
        AffineTransform originalTransform = g.getTransform();
        boolean isFirstLine = true;
        for (; element != null; element = documentIterator.next()) {

            if (isContentAndValidComponent(element)) {
                // Must run before the map reads below, because getTextBounds fills the correction
                // maps for this index. A missing entry would fail when unboxed.
                Area elementArea = getElementArea(getLast(lineBounds), element, isFirstLine);
                isFirstLine = false;

                /*
                  * Az aktuális elem korrekcióival eltolva rajzoljuk ki az elemet.
                  */
                synchronized (GlyphView.class) {
                    GlyphView view = new GlyphView(element);
                    int idx = documentIterator.getCurrentIndex();
                    Rectangle2D elementBounds = elementArea.getBounds2D();
                    // The corrections shift the view so its own layout lines up with the measured
                    // box.
                    double dx = elementBounds.getX() - elementWidthCorrectionMap.get(idx);
                    double dy = elementBounds.getY() - elementHeightCorrectionMap.get(idx);

                    AffineTransform old = g.getTransform();
                    g.translate(dx, dy);

                    Shape toPaint = createRectangle(elementArea);
                    view.paint(g, toPaint);
                    if (g instanceof PDFGraphics2D) {
                        g.translate(-dx, -dy);
                    }

                    // Restores the transform after each element so the translations do not
                    // accumulate.
                    g.setTransform(old);
                }
            }

            /*
              * Ha sortörés volt, azaz új sor, akkor a másik Area-ba tesszük az aktuális
              */
            Area lastBound = getLast(lineBounds);
            // A new line starts only after a line that has content, so consecutive line breaks add
            // no empty lines.
            if (endsWithLF(element) && isWiderThanMinAreaSize(lastBound)) {
                isFirstLine = false;
                lineBounds.add(createArea(center, lastBound));
            }
        }

        g.setTransform(originalTransform);
        // Cleared so that a later screen paint is not treated as printing.
        isPrinting = false;
    }

    private Area createAreaWithRectangle(double x, double y, double w, double h) {
        return new Area(new Rectangle2D.Double(x, y, w, h));
    }

    private boolean endsWithLF(Element element) {
        return getElementText(element).endsWith("\n");
    }

    private boolean isWiderThanMinAreaSize(Area area) {
        // A fresh line is exactly MIN_AREA_SIZE wide; the extra 1.0E-4 absorbs rounding in the
        // area bounds.
        return area.getBounds2D().getWidth() > MIN_AREA_SIZE + 1.0E-4;
    }

    private boolean isContentAndValidComponent(Element element) {
        return element.getName().equals(ELEMENT_NAME_CONTENT) && isValidComponent(element);
    }

    /**
     * Téglalap konstruálása a megadott area méretével, (0, 0) kezdőponttal.
     *
     * @param area terület, amelynek szélessége és magassága kell
     * @return a téglalap
     */
    private Rectangle2D createRectangle(Area area) {
        Rectangle2D r = area.getBounds2D();
        // Placed at the origin because the graphics are already translated to the element's
        // position.
        return new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight());
    }

    /**
     * Patchek kirajzolása.
     */
    private void paintPatch(Graphics2D g, Area patch, Color backgroundCol, Color documentCol) {
        g.setColor(backgroundCol);
        g.fill(patch);
        g.setColor(documentCol);
    }

    /**
     * Létrehoz egy minimális területet az új sor kezdeténél.
     * <p>
     * Az x koordináta a címke bal széle, amelyhez a hidrogén eltolás hozzáadódik,
     * ha a hidrogén címke nem felül van.
     * </p>
     *
     * @param center központ, amely értéket hozzáadunk.
     * @param lineBound az előző sor területe
     * @return az új sor kezdő területe
     */
    private Area createArea(Point2D center, Area lineBound) {
        // The hydrogen offset goes on later lines when the hydrogen label is not on top. When it
        // is on top, getElementArea puts the offset on the first line instead.
        double x = calculator.isHydrLabelOnTop() ? getBounds2D(center).getX() : getBounds2D(center).getX()
                + calculator.getHydrOffSet();

        // The next line starts one font size below the top of the previous line's area.
        return createAreaWithRectangle(x, lineBound.getBounds2D().getY() + calcLineHeight(), MIN_AREA_SIZE, MIN_AREA_SIZE);
    }

    /**
     * Dokumentum szín beállítása, ha az már nem ez a szín
     *
     * @param c szín, melyre a karakterszín módosul
     */
    private void setDocumentColor(Color c) {
        // Rewrites the foreground of the whole document only when the color changes; the cached
        // measurements are not cleared.
        if (lastColor == null || !lastColor.equals(c)) {
            lastColor = c;

            SimpleAttributeSet colorSet = new SimpleAttributeSet();
            StyleConstants.setForeground(colorSet, c);
            document.setCharacterAttributes(0, document.getLength(), colorSet, false);
        }
    }

    /**
     * Lekerekített téglalap az elem terjedelme körül.
     */
    private Area getElementPatch(Area elementBounds) {
        // The arc size is half the height, which makes the corner radius a quarter of it. A height
        // of 12 gives a radius of 3.
        Area elementPatch = new Area(new RoundRectangle2D.Double(elementBounds.getBounds2D().getX(), elementBounds.getBounds2D()
                .getY(), elementBounds.getBounds2D().getWidth(), elementBounds.getBounds2D().getHeight(), elementBounds
                        .getBounds2D().getHeight() / 2, elementBounds.getBounds2D().getHeight() / 2));
        return elementPatch;
    }

    /**
     * Returns the area of the next text snippet and adds it to the line
     */
    private Area getElementArea(Area lastLineBounds, Element element, boolean isFirstLine) {
        Area elementArea = new Area(getTextBounds(element));
        // Elements follow one another to the right along the current line, aligned with the line's
        // top.
        double xPos = lastLineBounds.getBounds2D().getMaxX();
        if (calculator.isHydrLabelOnTop()) {
            if (isFirstLine) {
                xPos += calculator.getHydrOffSet();
            }
        }
        elementArea.transform(AffineTransform.getTranslateInstance(xPos, lastLineBounds.getBounds2D().getY()));
        // Growing the line's area moves the x position of the next element.
        lastLineBounds.add(elementArea);
        return elementArea;
    }

    private void calcBounds() {
        // Works from the origin (0,0). The result is shifted by the centre delta at the end, so
        // getBounds2D only has to add the centre.
        List<Area> lineBounds = new LinkedList<>();

        lineBounds.add(createAreaWithRectangle(0, 0, MIN_AREA_SIZE, MIN_AREA_SIZE));
        boolean firstLineShifted = false;
        for (Element element = documentIterator.reset(); element != null; element = documentIterator.next()) {
            if (isContentAndValidComponent(element)) {
                // isFirstLine is false here, so the hydrogen offset never enters the bounds; the
                // new lines below also start at x 0.
                getElementArea(getLast(lineBounds), element, false);
            }

            // Once a second line exists, the first line is moved right by the centre delta x, and
            // only once. After the final shift it sits at x 0 and later lines at minus delta x.
            if (lineBounds.size() > 1 && !firstLineShifted) {
                firstLineShifted = true;
                lineBounds.get(0).transform(AffineTransform.getTranslateInstance(calculator.getCenterDelta().getX(), 0));
            }

            Area lastLineBound = getLast(lineBounds);
            if (endsWithLF(element) && isWiderThanMinAreaSize(lastLineBound)) {
                lineBounds.add(createAreaWithRectangle(0, lastLineBound.getBounds2D().getY() + calcLineHeight(), MIN_AREA_SIZE,
                        MIN_AREA_SIZE));
            }
        }

        Area labelBounds = new Area();
        for (Area a : lineBounds) {
            labelBounds.add(a);
        }

        Point2D centerDelta = calculator.getCenterDelta();
        // Stored relative to the centre point.
        labelBounds.transform(AffineTransform.getTranslateInstance(-centerDelta.getX(), -centerDelta.getY()));
        this.bounds = labelBounds.getBounds2D();
    }

    /**
     * Kiszámolja a háttérterületet (patch) a megadott középponthoz.
     * Az eredményt az első számítás után gyorsítótárazza.
     */
    @Override
    public synchronized Area getPatch(Point2D center) {

        // The cached patch is relative to the centre, and the clone stops callers from changing
        // the cache.
        if (patches != null) {
            Area ret = (Area) patches.clone();
            ret.transform(AffineTransform.getTranslateInstance(center.getX(), center.getY()));
            return ret;
        }

        Area patch = new Area();
        List<Area> lineBounds = new LinkedList<>();
        // Starts from the corner of the stored bounds, so the cached patch comes out relative to
        // the centre.
        lineBounds.add(createAreaWithRectangle(bounds.getX(), bounds.getY(), MIN_AREA_SIZE, MIN_AREA_SIZE));

        Element element = documentIterator.reset();

        boolean isFirstLine = true;
        for (; element != null; element = documentIterator.next()) {
            if (isContentAndValidComponent(element)) {

                Area elementBounds = getElementArea(getLast(lineBounds), element, isFirstLine);

                // Moves the patch down by half the element's lowest glyph bottom; dy 2 gives 1.
                elementBounds.transform(AffineTransform.getTranslateInstance(0,
                        elementPatchCorrectionMap.get(documentIterator.getCurrentIndex()) / 2));

                isFirstLine = false;
                Area elementPatch = getElementPatch(elementBounds);
                patch.add(elementPatch);
            }

            Area lastLineBound = getLast(lineBounds);
            if (endsWithLF(element) && isWiderThanMinAreaSize(lastLineBound)) {
                isFirstLine = false;
                double xPos = bounds.getX();
                if (!calculator.isHydrLabelOnTop()) {
                    xPos += calculator.getHydrOffSet();
                }
                lineBounds.add(createAreaWithRectangle(xPos, lastLineBound.getBounds2D().getY() + calcLineHeight(), MIN_AREA_SIZE,
                        MIN_AREA_SIZE));
            }
        }

        // The first computed patch is kept for the life of the object; reset does not clear it.
        patches = patch;
        Area ret = (Area) patches.clone();
        ret.transform(AffineTransform.getTranslateInstance(center.getX(), center.getY()));
        return ret;
    }


    /**
     * Visszaadja a lista utolsó elemét
     */
    private <T> T getLast(List<T> list) {
        // Never empty here, because every caller seeds its list with one line area.
        return list.get(list.size() - 1);
    }

    /**
     * Törli az elemenként eltárolt számított értékeket.
     */
    protected synchronized void reset() {
        // Clears only the per-element maps; the bounds and the patch cache stay as they are.
        this.elementBoundsMap.clear();
        this.elementHeightCorrectionMap.clear();
        this.elementPatchCorrectionMap.clear();
        this.elementWidthCorrectionMap.clear();
        this.elementTextMap.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("::").append(source).append("::");
        sb.append(document.toString()).append("::").append(fontSettings);
        // Appends the "@hash" part of Object's toString.
        sb.append(super.toString().substring(super.toString().indexOf("@")));
        return sb.toString();
    }
}
