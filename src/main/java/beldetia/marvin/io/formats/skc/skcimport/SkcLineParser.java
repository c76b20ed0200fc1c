/*
 * Reads one line-like node's properties into a graphical object builder and then adds the object
 * once. Line color, arrow state and end points are set before add(). When a property occurs more
 * than once, the last one read wins. The exception is the arrow, which a property can only turn
 * on.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.utils.CoordinateReader;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Parser of the line-like SKC objects (lines, splines, arcs, reaction arrows): each becomes a
 * line from its first to its second point, with an arrow head for arrows.
 */
public class SkcLineParser {

    private final transient GraphicalObjectBuilder builder;
    private final transient SkcTreeNode node;

    public SkcLineParser(GraphicalObjectBuilder builder, SkcTreeNode node, Color color) {
        this.builder = builder;
        this.node = node;
        // The initial color is kept unless the node has a line color property.
        builder.setLineColor(color);
    }

    public void parse() {
        // Reaction arrows always get a head; for other objects a non-zero arrow element property
        // adds one.
        builder.setArrow(node.getType() == Constants.ObjectTypes.RXN_ARROW);
        Iterator<Map.Entry<Integer, byte[]>> it = node.getPropertyIterator();
        while (it.hasNext()) {
            Map.Entry<Integer, byte[]> entry = it.next();
            byte[] values = entry.getValue();
            switch (entry.getKey()) {
                case Constants.LineConstants.COORDINATE:
                    // The record holds x1, y1, x2, y2 as signed shorts. They are scaled with y
                    // flipped, and the two points go into the top-left and bottom-right slots as
                    // the line's start and end.
                    builder.setTopLeftCoordinate(SkcParserUtil.scale(CoordinateReader.bytesToShort(values),
                            CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 2, 4)), 0));
                    builder.setBottomRightCoordinate(SkcParserUtil.scale(
                            CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 4, 6)),
                            CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 6, 8)), 0));
                    break;
                case Constants.LineConstants.LINE_COLOR:
                    builder.setLineColor(SkcParserUtil.parseColor(values));
                    break;
                case Constants.LineConstants.THICKNESS:
                    // The raw width is divided by 10 in integers before scaling. For example, 25
                    // becomes 2, and 2 × 0.0625 = 0.125; any value under 10 gives zero thickness.
                    builder.setThickness(SkcParserUtil.scaleThickness(ConversionUtil.joinToInt(values) / 10));
                    break;
                case Constants.LineConstants.ARROW_ELEMENT:
                    if (ConversionUtil.joinToInt(values) != 0) {
                        builder.setArrow(true);
                    }
                    break;
                default:
            }
        }
        builder.add();
    }
}
