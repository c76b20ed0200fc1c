package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;

/**
 * This parser creates and updates graphical objects recursively in a node.
 *
 * @param  <A>		Document class's Atom class
 * @param  <B>		Document class's Bond class
 */
public class SkcGraphicalObjectParser<A, B> {

	/** The node, which contains the SkcNodes of the graphical objects. */
	private final transient SkcTreeNode root;
	/** Reaction arrows parsing flag. */
	private transient boolean parseRxnArrows = true;
	/** The builder of the parent Document. */
	private final transient DocumentBuilder<A, B> builder;
	/** Contains the default color. */
	private final transient Color defaultColor;

	/**
	 * Constructs a graphical object parser.
	 *
	 * @param root the root of the treemodel for parsing.
	 * @param builder the builder of the parent Document.
	 * @param parseRxnArrows reaction arrows parsing flag
	 * @param color the default color
	 */
	public SkcGraphicalObjectParser(SkcTreeNode root, DocumentBuilder<A, B> builder, boolean parseRxnArrows, Color color) {
		this.root = root;
		this.parseRxnArrows = parseRxnArrows;
		this.builder = builder;
		this.defaultColor = color;
	}

	/**
	 * Parsing the root for graphical objects.
	 * Each child of the root is parsed; if a child is not a parsable
	 * graphical object then its own children are parsed.
	 */
	public void parse() {
		// Descent is one level only. Children of an unparsed node are handled directly, and their
		// own children are reached only through type 10 recursion.
		for (SkcTreeNode node : root.getChildren()) {
			boolean success = parseGraphicalObjects(node);
			if (!success && node.hasChild()) {
				for (SkcTreeNode child : node.getChildren()) {
					// Nested nodes of type 34 or 10 are never parsed at this second level.
					if (child.getType() == 34 || child.getType() == 10) {
						continue;
					}
					parseGraphicalObjects(child);
				}
			}
		}
	}

	/**
	 * Parsing graphical object in a node.
	 * It creates text boxes, rectangles, shapes and lines.
	 * @param node the current SkcTreeNode.
	 * @return true if the node is parsed.
	 */
	private boolean parseGraphicalObjects(SkcTreeNode node) {
		boolean wasSuccess = false;
		switch (node.getType()) {
			case 2: {
				SkcShapeParser rectangleParser = new SkcShapeParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.RECTANGLE), node, defaultColor);
				rectangleParser.parse();
				wasSuccess = true;
				break;
			}
			case 3: {
				SkcShapeParser roundedRectangleParser = new SkcShapeParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.ROUNDEDRECTANGLE), node, defaultColor);
				roundedRectangleParser.parse();
				wasSuccess = true;
				break;
			}
			case 4:
			case 8:
			case 24: {
				SkcLineParser lineParser = new SkcLineParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.LINE), node, defaultColor);
				lineParser.parse();
				wasSuccess = true;
				break;
			}
			case 6: {
				SkcShapeParser ellipseParser = new SkcShapeParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.ELLIPSE), node, defaultColor);
				ellipseParser.parse();
				wasSuccess = true;
				break;
			}
			case 9: {
				// Text boxes get the inverse of the arrow flag.
				SkcTextBoxParser textBoxParser = new SkcTextBoxParser(builder.createTextBoxBuilder(), node, defaultColor, !parseRxnArrows);
				textBoxParser.parse();
				wasSuccess = true;
				break;
			}
			// A nested group gets its own parser over its children. Arrows inside it are parsed
			// only when the group is not a reaction.
			case 10: {
				boolean isReaction = SkcParserUtil.isItReaction(node);
				SkcGraphicalObjectParser<A, B> objectParser = new SkcGraphicalObjectParser<A, B>(node, builder, !isReaction, defaultColor);
				objectParser.parse();
				wasSuccess = true;
				break;
			}
			case 14: {
				// With arrow parsing off, the node reports failure, so parse() visits its children
				// instead.
				if (parseRxnArrows) {
					SkcLineParser lineParser = new SkcLineParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.LINE), node, defaultColor);
					lineParser.parse();
					wasSuccess = true;
				}
				break;
			}
			case 26: {
				// This case leaves wasSuccess false even after adding the no-structure, so parse()
				// still visits its children.
				parseNoStructure(node);
				break;
			}
			case 34: {
				// A bracket whose coordinates are all the same creates no object and reports
				// failure.
				if (SkcParserUtil.hasDifferentBracketCoordinates(node)) {
					SkcShapeParser bracketParser = new SkcShapeParser(builder.createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects.BRACKET), node, defaultColor);
					bracketParser.parse();
					wasSuccess = true;
				}
				break;
			}
			default: {
				wasSuccess = false;
				break;
			}
		}
		return wasSuccess;
	}

	/**
	 * Parses a no structure which is MolData node.
	 */
	private void parseNoStructure(SkcTreeNode node) {
		DPoint3 location = parseNoStructureCoordinates(node.getProperty(13));
		builder.addNoStructure(location);
	}

	/**
	 * Parses value of MolData node, which represents a bounding box.
	 * @param value the byte-array value of the node.
	 * @return A 3D coordinates of the middle of bounding box.
	 */
	private DPoint3 parseNoStructureCoordinates(byte[] value) {
		// Property 13 holds four 2-byte values: top-left x, y, then bottom-right x, y.
		double xTL = ConversionUtil.joinToInt(value, 0, 2);
		double yTL = ConversionUtil.joinToInt(value, 2, 4);
		double xBR = ConversionUtil.joinToInt(value, 4, 6);
		double yBR = ConversionUtil.joinToInt(value, 6, 8);

		DPoint3 topLeft = SkcParserUtil.scale(xTL, yTL, 0);
		DPoint3 bottomRight = SkcParserUtil.scale(xBR, yBR, 0);
		// The midpoint is taken after scaling, e.g. scaled corners (0,0) and (4,2) give (2,1,0).
		DPoint3 retValue = new DPoint3((topLeft.x + bottomRight.x) / 2.0, (topLeft.y + bottomRight.y) / 2.0, 0);
		return retValue;
	}
}
