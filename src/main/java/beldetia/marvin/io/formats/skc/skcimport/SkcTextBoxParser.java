/*
 * Reads one text-box node of an SKC tree and feeds its color, text, per-character fonts, alignment
 * and corners into a TextBoxBuilder. parse walks the node's properties in iterator order and hands
 * each known key to a handler. The handlers share state through fields: parseText sets the flags
 * that both parse and parseCoordinate read later. The box is committed with builder.add only after
 * all properties are seen, and it is skipped when the text record is shorter than 50 bytes or is a
 * lone "+" inside a reaction.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.marvin.io.formats.skc.utils.CoordinateReader;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SkcTextBoxParser {

    private final transient TextBoxBuilder builder;
    private final transient SkcTreeNode node;
    /**
     * Starts as the color passed in and is replaced by a color property; parseText applies it to
     * each styled character.
     */
    private transient Color fontColor;
    private final transient boolean reaction;
    /**
     * Set when the text is a lone "+" and reaction is true, which makes parse skip builder.add.
     */
    private transient boolean reactionPlus = false;
    /**
     * Stays 0 when the node has no text property, which also keeps parse from adding the box.
     */
    private transient int textBoxSize;
    /**
     * Set for a lone "+" outside a reaction; parseCoordinate then widens the box, but only if the
     * text property was visited before the coordinate property.
     */
    private transient boolean plus = false;

    public SkcTextBoxParser(final TextBoxBuilder builder, final SkcTreeNode node, final Color fontColor, final boolean reaction) {
        this.builder = builder;
        this.fontColor = fontColor;
        this.node = node;
        this.reaction = reaction;
    }

    public void parse() {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = this.node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            switch (entry.getKey()) {
                case 88:
                    parseColor(entry.getValue());
                    break;
                case 21:
                    parseText(entry.getValue());
                    break;
                case 13:
                    parseCoordinate(entry.getValue());
                    break;
                default:
                    // unknown property.
            }
        }
        if (this.reactionPlus || this.textBoxSize < 50) {
            return;
        }
        this.builder.add();
    }

    private void parseColor(byte[] values) {
        this.fontColor = SkcParserUtil.parseColor(values);
        // The color is pushed to the builder at once for selection 0 to -1, and is also kept for
        // the per-character styling in parseText.
        this.builder.selectText(0, -1);
        this.builder.setSelectedFontColor(this.fontColor);
    }

    private void parseText(byte[] values) {
        // The first two bytes hold the record size; a record under 50 bytes leaves the builder
        // untouched.
        this.textBoxSize = ConversionUtil.joinToInt(values, 0, 2);
        if (this.textBoxSize < 50) {
            return;
        }
        // Each alignment code adds a vertical part (16, 32 or 64 for top, center or bottom) to a
        // horizontal part (1, 2 or 4 for left, center or right), so 34 = 32 + 2 gives
        // center/center.
        int alignment = ConversionUtil.joinToInt(values, 26, 28);
        switch (alignment) {
            case 17:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 18:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 20:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.TOP, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
            case 33:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 34:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 36:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.CENTER, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
            case 65:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.LEFT);
                break;
            case 66:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.CENTER);
                break;
            case 68:
                this.builder.setAlignment(TextBoxBuilder.VerticalAlignment.BOTTOM, TextBoxBuilder.HorizontalAlignment.RIGHT);
                break;
            default:
                //Unsupported alignment, the builder's alignment is left unchanged.
                break;
        }
        // Each of the count style records is 35 bytes long and starts at offset 28 + i * 35. Its
        // font name is in the first 22 bytes, its style flags at relative byte 32, and its size at
        // bytes 33 to 34 in tenths, cut by integer division, so 125 becomes 12.
        int count = ConversionUtil.joinToInt(values, 18, 20);
        String[] family = new String[count];
        int[] fontSize = new int[count];
        Set<TextBoxBuilder.FontStyle>[] fontStyle = new Set[count];
        for (int i = 0; i < count; i++) {
            family[i] = SkcParserUtil.readFont(Arrays.copyOfRange(values, 28 + i * 35, 50 + i * 35));
            fontSize[i] = ConversionUtil.joinToInt(values, 61 + i * 35, 63 + i * 35) / 10;
            int style = ConversionUtil.joinToInt(values, 60 + i * 35, 61 + i * 35);
            fontStyle[i] = convertToFontStyle(style);
        }
        int textLength = ConversionUtil.joinToInt(values, 14, 16);
        // The text starts right after the size field of the last style record; with count 2 that
        // is 63 + 35 = 98.
        String text = SkcParserUtil.readDataText(values, 63 + (count - 1) * 35, textLength);
        if (text.equals("+") && this.reaction) {
            this.reactionPlus = true;
        } else if (text.equals("+")) {
            this.plus = true;
        }
        int[] styleIndexes = SkcParserUtil.readTextSyteIndexes(values, 63 + (count - 1) * 35, textLength);

        // The text is added before the length check, so a box whose style indexes do not match its
        // characters still gets its plain text.
        this.builder.addText(text);
        // Check whether 1 index corresponds to 1 character or not.
        // if not it is not possible to set the styles correctly.
        if (text.length() != styleIndexes.length) {
            return;
        }

        //fixing errors in skc files:
        //a whitespace character gets the style of its previous character
        fixWhitespaceStyleIndexes(text, styleIndexes);

        // Each character is selected on its own and gets the current font color plus the family,
        // styles and size of the record its index points at.
        for (int i = 0; i < styleIndexes.length; i++) {
            this.builder.selectText(i, i + 1);
            this.builder.setSelectedFontColor(this.fontColor);
            this.builder.setSelectedFont(family[styleIndexes[i]], fontStyle[styleIndexes[i]], fontSize[styleIndexes[i]]);
        }
    }

    /**
     * Works left to right from index 1, so a run of whitespace takes the style of the last
     * non-whitespace character before it: for "a  b", [0, 1, 1, 2] becomes [0, 0, 0, 2].
     * Whitespace at index 0 keeps its own index.
     */
    private void fixWhitespaceStyleIndexes(final String text, final int[] styleIndexes) {
        for (int i = 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                styleIndexes[i] = styleIndexes[i - 1];
            }
        }
    }

    /**
     * Zero maps to PLAIN alone. Otherwise bits 1, 2, 8 and 16 add BOLD, ITALIC, SUPERSCRIPT and
     * SUBSCRIPT, so 3 gives BOLD and ITALIC. Other bits, such as 4, add nothing and can leave the
     * set empty.
     */
    private Set<TextBoxBuilder.FontStyle> convertToFontStyle(int style) {
        Set<TextBoxBuilder.FontStyle> result = EnumSet.noneOf(TextBoxBuilder.FontStyle.class);
        if (style == 0) {
            result.add(TextBoxBuilder.FontStyle.PLAIN);
            return result;
        }
        if ((style & 1) != 0) {
            result.add(TextBoxBuilder.FontStyle.BOLD);
        }
        if ((style & 2) != 0) {
            result.add(TextBoxBuilder.FontStyle.ITALIC);
        }
        if ((style & 8) != 0) {
            result.add(TextBoxBuilder.FontStyle.SUPERSCRIPT);
        }
        if ((style & 16) != 0) {
            result.add(TextBoxBuilder.FontStyle.SUBSCRIPT);
        }
        return result;
    }

    /**
     * The first two shorts give the top-left corner and the next two the bottom-right, each scaled
     * with z set to 0.
     */
    private void parseCoordinate(byte[] values) {
        //convert the byte array to two points
        double firstX = CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 0, 2));
        double firstY = CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 2, 4));
        double secondX = CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 4, 6));
        double secondY = CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 6, 8));
        // A lone "+" gets a box widened by 100 units per side before scaling: (200, 300) to (400,
        // 500) becomes (100, 200) to (500, 600).
        if (this.plus) {
            firstX -= 100;
            firstY -= 100;
            secondX += 100;
            secondY += 100;
        }
        DPoint3 topLeft = SkcParserUtil.scale(firstX, firstY, 0);
        DPoint3 bottomRight = SkcParserUtil.scale(secondX, secondY, 0);
        this.builder.setTopLeftCoordinate(topLeft);
        this.builder.setBottomRightCoordinate(bottomRight);
    }
}
