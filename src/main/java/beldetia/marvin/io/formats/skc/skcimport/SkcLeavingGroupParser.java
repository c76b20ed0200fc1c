package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This parser can parse the type, coordinates and crossing bond of the leaving group.
 */
public class SkcLeavingGroupParser {

	/** set leaving group builder properties. */
	private final transient LeavingGroupBuilder builder;
	/** the node that describes the leaving group. */
	private final transient SkcTreeNode leavingGroupNode;

	/**
	 * Create a new SkcLeavingGroupParser.
	 * @param builder   set leaving group builder properties.
	 * @param node this node is the node that describe leaving group.
	 */
	public SkcLeavingGroupParser(LeavingGroupBuilder builder, SkcTreeNode node) {
		this.builder = builder;
		this.leavingGroupNode = node;
	}

	/**
	 * Execute all steps of leaving group parsing.
	 * @throws MolFormatException if can not parse
	 */
	public void parse() throws MolFormatException {
		// Having children marks the contracted form. Its atomic number comes from the attachment
		// atom, and the node's own property 23 is skipped.
		boolean contracted = leavingGroupNode.getChildCount() > 0;
		if (contracted) {
			parseSgroupNode();
		}

		Iterator<Map.Entry<Integer, byte[]>> propertyIterator = leavingGroupNode.getPropertyIterator();
		while (propertyIterator.hasNext()) {
			Map.Entry<Integer, byte[]> entry = propertyIterator.next();
			switch (entry.getKey()) {
				case 22: // coordinates
					parseCoordinate(entry.getValue());
					break;
				case 23: // atomic number
					if (!contracted) {
						// if atom node does not have children
						parseAtomicNumber(entry.getValue());
					}
					break;
				case 60: // crossing bond
					parseAttachBonds(entry.getValue());
					break;
			}
		}
		// With the feature switch off, the node is still validated and the builder filled, but
		// nothing is added.
		if (FeatureSwitcher.isLeavingGroupAllowed) {
			builder.add();
		}

	}

	/**
	 * Parses the Sgroup node of a contracted group.
	 * @throws MolFormatException if can not parse
	 */
	private void parseSgroupNode() throws MolFormatException {

		// Exactly one type 34 child must exist; zero or several fail.
		List<SkcTreeNode> child = leavingGroupNode.getChildrenWithType(34);

		if (child.size() != 1) {
			throw new MolFormatException("Invalid leaving group description.");
		}
		byte[] typeArray = child.get(0).getProperty(202);
		// The child's type string must be exactly "LGRP".
		if (!SkcParserUtil.readString(typeArray).equals("LGRP")) {
			throw new MolFormatException("Invalid leaving group parsing.");
		}

		byte[] attachmentPointArray = child.get(0).getProperty(164);
		// Each of the first two bytes must be at most 1.
		if (attachmentPointArray[0] > 1 || attachmentPointArray[1] > 1) {
			throw new MolFormatException("Invalid attachment point information for the leaving group.");
		}

		// bytes 4 and 5 of attachmentPointArray contain the index of the attachment atom.
		int atoNumber = ConversionUtil.joinToInt(attachmentPointArray, 4, 6);
		// The attachment index is a child position within the leaving group node.
		SkcTreeNode attachmentAtom = leavingGroupNode.getChild(atoNumber);
		parseAtomicNumber(attachmentAtom.getProperty(23));
	}

	/**
	 * Parse the crossing bond of a group. This parsing builds up only the type of bond.
	 * before creating a bond, the bond builder gets the type of bond from this bond parameter.
	 * @param value contains crossing bond index
	 * @throws MolFormatException if can not parse
	 */
	private void parseAttachBonds(byte[] value) throws MolFormatException {

		// The value must be exactly 3 bytes. Byte 0 is skipped and bytes 1-2 hold the bond index.
		if (value.length != 3) {
			throw new MolFormatException("Invalid crossing bond information for the leaving group.");
		}

		// the first byte is unknown

		int crossingBondIndex = ConversionUtil.joinToInt(value, 1, 3);

		// The crossing bond index counts among the siblings of the group node, i.e. the parent's
		// children.
		SkcTreeNode crossingBond = leavingGroupNode.getParent().getChild(crossingBondIndex);

		// Without property 40, the crossing bond type stays unset on the builder.
		if (crossingBond.hasProperty(40)) {
			byte[] bondTypeArray = crossingBond.getProperty(40);
			int bondTypeNumber = ConversionUtil.joinToInt(bondTypeArray);
			builder.setCrossingBondType(SkcParserUtil.convertBondNumberToBondType(bondTypeNumber));
		}
	}

	/**
	 * parse the atomic number value of the atom_number node.
	 * @param value the coded atomic number
	 */
	private void parseAtomicNumber(byte[] value) {
		int atNo = ConversionUtil.joinToInt(value);
		builder.setAtomicNumber(atNo);
	}

	/**
	 * parse the coordinates of the current node.
	 * @param value contains the coordinates data
	 */
	private void parseCoordinate(byte[] value) {
		// Each coordinate is 4 bytes of IEEE 754 single-precision float bits, x in bytes 0-3 and y
		// in bytes 4-7.
		double xCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(value, 0, 4));
		double yCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(value, 4, 8));
		DPoint3 coord = SkcParserUtil.scale(xCoord, yCoord, 0);
		builder.setCoordinates(coord.x, coord.y);
	}
}
