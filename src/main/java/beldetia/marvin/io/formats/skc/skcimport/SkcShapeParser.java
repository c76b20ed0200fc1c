package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.utils.CoordinateReader;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Parser for the shape nodes of the SKC records.
 *
 */

public class SkcShapeParser {
	/** Shape node. */
	private final transient SkcTreeNode node;
	/** Builder of the graphical object. */
	private final transient GraphicalObjectBuilder builder;

	/**
	 * Constructor of the SkcShapeParser.
	 * @param builder Builder of the graphical object.
	 * @param node Node whose properties are to be found out.
	 * @param bColor Default color.
	 */
	public SkcShapeParser(GraphicalObjectBuilder builder, SkcTreeNode node,
			Color bColor) {
		this.node = node;
		this.builder = builder;
		// Applied before parsing so that a line color property (88) in the node overrides this
		// default.
		builder.setLineColor(bColor);
	}

	/**
	 * Main parsing method.
	 */
	public void parse() {
		Iterator<Map.Entry<Integer, byte[]>> it = this.node.getPropertyIterator();
		while (it.hasNext()) {
			Map.Entry<Integer, byte[]> entry = it.next();
			switch (entry.getKey()) {
			case 13: // corner coordinates
				// Nodes of type 34 keep no corner coordinates or fill color, so both properties
				// are ignored for them.
				if (this.node.getType() != 34) {
					DPoint3[] coords = parseCoordinates(entry.getValue());
					builder.setTopLeftCoordinate(coords[0]);
					builder.setBottomRightCoordinate(coords[1]);
				}
				break;
			case 88: // line color
				builder.setLineColor(SkcParserUtil.parseColor(entry.getValue()));
				break;
			case 5: // line width
				// Integer division truncates before scaling, so a raw width of 25 becomes 2.
				builder.setThickness(SkcParserUtil.scaleThickness(ConversionUtil
						.joinToInt(entry.getValue()) / 10));
				break;
			case 89: // fill color
				if (this.node.getType() != 34) {
					builder.setBackgroundColor(SkcParserUtil.parseColor(entry
							.getValue()));
				}
				break;

			case 247:
				parseBracketType(entry.getValue());
				break;

			case 242:
				parseBracketCoordinate(entry.getValue());
				break;

			case 15: // arc size
				// Bytes 0..1 give the arc width and bytes 2..3 the height. Division by a double
				// keeps fractions, so a raw width of 221 gives 0.5.
				int arcWidth = ConversionUtil.joinToInt(entry.getValue(), 0, 2);
				builder.setArcWidth(arcWidth / 442.0);
				int arcHeight = ConversionUtil.joinToInt(entry.getValue(), 2, 4);
				builder.setArcHeight(arcHeight / 340.0);

			default: // throw away useless properties
			}
		}
		// Called once, after every property is applied, so property order does not matter. A node
		// without properties still adds an object with the defaults.
		builder.add();
	}

	/**
	 * Parse bracket type property data.
	 * @param values Property byte array.
	 */
	private void parseBracketType(byte[] values) {
		int skcType = ConversionUtil.joinToInt(values);
		// Only 1 selects ROUND. Any other value, including 0, gives SQUARE.
		GraphicalObjectBuilder.BracketType builderType = skcType == 1 ? GraphicalObjectBuilder.BracketType.ROUND
				: GraphicalObjectBuilder.BracketType.SQUARE;
		this.builder.setBracketType(builderType);
	}

	/**
	 * Parse bracket coordinate data.
	 * @param values Property byte array.
	 */
	private void parseBracketCoordinate(byte[] values) {
		DPoint3[] coords = SkcParserUtil.parseBracketCoordinates(values);
		builder.setBracketCorners(coords);
	}

	/**
	 * Parses the two corner coordinates of the shape.
	 * 
	 * @param values
	 *            Coordinate array of the shape.
	 * @return DPoint3[] array of the top left and the bottom right corner.
	 */
	private DPoint3[] parseCoordinates(byte[] values) {
		// Reads four two-byte values from bytes 0..7. copyOfRange pads missing bytes with zeros
		// for lengths 4 to 7, and throws ArrayIndexOutOfBoundsException below 4 bytes.
		double x, y, xZoom, yZoom;

		// find origo's coordinates

		x = (double) CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 0,
				2));
		y = (double) CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 2,
				4));
		xZoom = (double) CoordinateReader.bytesToShort(Arrays.copyOfRange(
				values, 4, 6));
		yZoom = (double) CoordinateReader.bytesToShort(Arrays.copyOfRange(
				values, 6, 8));

		DPoint3[] points = new DPoint3[2];
		points[0] = SkcParserUtil.scale(x, y, 0);
		// The second pair, bytes 4..7, becomes the bottom-right corner. Both points get z 0.
		points[1] = SkcParserUtil.scale(xZoom, yZoom, 0);

		return points;
	}
}
