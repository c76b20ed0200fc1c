package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.StereoType;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class parses the bonds of a molecule in SKC file format.
 *
 * @param <A>		Molecule class's Atom class
 * @param <B>		Molecule class's Bond class
 */
public class SkcBondParser<A, B> {

	/**
	 * Reacting-center codes of the bond property 44. parseReactingCenter maps only CENTER,
	 * NOT_CHANGE, MAKE_OR_BREAK, CHANGE, MAKE_AND_CHANGE and NOT_CENTER; the other codes leave the
	 * builder unchanged.
	 */
	private static class ReactingCenterTypes {

		private static final int CENTER = 1;
		private static final int NOT_CHANGE = 2;
		private static final int MAKE_OR_BREAK = 4;
		private static final int BREAK_OR_NOT_CHANGE = 6;
		private static final int CHANGE = 8;
		private static final int CHANGE_OR_NOT_CHANGE = 10;
		private static final int MAKE_AND_CHANGE = 12;
		private static final int BREAK_OR_CHANGE_OR_NOT_CHANGE = 14;
		private static final int NOT_CENTER = 15;
	}


	private static class TopologyTypes {

		private static final int RING = 1;
		private static final int CHAIN = 2;
	}


	/**
	 * Codes of the bond property 41. UP and DOWN become stereo wedges or only a display style,
	 * depending on property 82.
	 */
	private static class StereoTypes {

		private static final int UP = 1;
		private static final int CIS_OR_TRANS = 3;
		private static final int WIGGLY = 4;
		private static final int DOWN = 6;
	}
	private static final Logger LOGGER = Logger.getLogger(SkcBondParser.class.getName());
	/** Builder of the given Bond. */
	private transient BondBuilder<B> builder;
	/** Node of a SKC file model which represents a bond. */
	private final transient SkcTreeNode node;
	/** creates different object. */
	private final transient MoleculeBuilder<A, B> creator;
	/** The map of the already found atoms. */
	private final transient Map<Integer, A> atoms;
	/** Needed for common group processing. */
	private final transient Map<Integer, A> abbrevMap;
	/** this represents the line width of a default built bond. */
	private final transient double defaultThickness = 0.0625;

	/**
	 * Creates a new parser to the given node and creator with the given previous atoms.
	 *
	 * @param node		node of a SKC file model which represents a bond
	 * @param creator	creates different object
	 * @param atoms		the map of the already found atoms
	 * @param abbrevs	needed for common group processing
	 */
	public SkcBondParser(SkcTreeNode node, MoleculeBuilder<A, B> creator, Map<Integer, A> atoms, Map<Integer, A> abbrevs) {
		this.node = node;
		this.creator = creator;
		this.atoms = atoms;
		this.abbrevMap = abbrevs;

		// The level check avoids building the message string when FINER logging is off.
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("SkcBondParser created with object " + node);
		}
	}

	/**
	 * Parses the bond contained in the SKC node parsed by this SkcBondParser.
	 *
	 * @return the created bond
	 */
	public B parse() {
		// This must run before the property loop, because every property handler writes into the
		// builder it creates.
		createBuilder();

		Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
		while (propertyIterator.hasNext()) {
			Map.Entry<Integer, byte[]> entry = propertyIterator.next();
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("Bond property reading: " + entry.getKey() + " Value: " + entry.getValue());
			}
			// Keys without a case are ignored. Property 45 is a flag: only its presence matters,
			// and its value is never read.
			switch (entry.getKey()) {
				case 40: // bond type
					parseBondType(entry.getValue());
					break;
				case 41: // special (stereo) properties
					parseSpecialProperties(entry.getValue());
					break;
				case 43: // topology
					parseTopology(entry.getValue());
					break;
				case 44: // reacting center
					parseReactingCenter(entry.getValue());
					break;
				case 5: // thickness
					parseThickness(entry.getValue());
					break;
				case 88: // color
					parseColor(entry.getValue());
					break;
				case 45:
					builder.setStereoSearch();
					break;
			}
		}

		// The bond is added only after all properties are applied, so property order cannot leave
		// a half-set bond.
		B b = builder.add();
		// for Molecule matching
		node.setCXNPoperty(9016, b);


		return b;
	}

	/**
	 * Creates the BondBuilder of this parser.
	 * If an end atom of the bond is not among the already found atoms, it is
	 * taken from the abbreviations together with its attachment index.
	 */
	private void createBuilder() {
		// get head and tail atoms
		byte[] headAtomByte = node.getProperty(39);
		// Property 39 holds two 2-byte atom indices: bytes 0-1 for the first end and bytes 2-3 for
		// the second.
		int headAtom1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
		int headAtom2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);

		A atom1 = atoms.get(headAtom1);
		A atom2 = atoms.get(headAtom2);

		// An end index missing from the atom map is looked up among the abbreviations instead.
		// That end then also needs its attachment index.
		if (atom1 == null && atom2 == null) { // both atom are in an abbrev
			A abbrev1 = abbrevMap.get(headAtom1);
			// Properties 9002 and 9003 hold the attachment index of the first and second end. Only
			// their first byte is read, as a signed Java byte.
			int attachIndex1 = node.getProperty(9002)[0];

			A abbrev2 = abbrevMap.get(headAtom2);
			int attachIndex2 = node.getProperty(9003)[0];

			builder = creator.createBondBuilder(abbrev1, attachIndex1, abbrev2, attachIndex2);
		} else if (atom1 == null) { // first atom is an abbrev
			A abbrev = abbrevMap.get(headAtom1);
			int attachIndex = node.getProperty(9002)[0];
			builder = creator.createBondBuilder(abbrev, atom2, attachIndex);
		} else if (atom2 == null) { // second atom is an abbrev
			A abbrev = abbrevMap.get(headAtom2);
			int attachIndex = node.getProperty(9003)[0];
			builder = creator.createBondBuilder(atom1, abbrev, attachIndex);
		} else { // normal case
			builder = creator.createBondBuilder(atom1, atom2);
		}

		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("bond between " + atom1 + " and " + atom2);
		}

	}

	/**
	 * Parse reaction center coding
	 *
	 * @param value     the node value of the property
	 */
	private void parseReactingCenter(byte[] value) {
		int reactingCenter = ConversionUtil.joinToInt(value);
		switch (reactingCenter) {
			case ReactingCenterTypes.CENTER: {
				builder.setReactingCenter(BondPropertyType.ReactingCenter.CENTER);
				break;
			}
			case ReactingCenterTypes.CHANGE: {
				builder.setReactingCenter(BondPropertyType.ReactingCenter.CHANGE);
				break;
			}
			case ReactingCenterTypes.MAKE_AND_CHANGE: {
				builder.setReactingCenter(BondPropertyType.ReactingCenter.MAKE_AND_CHANGE);
				break;
			}
			case ReactingCenterTypes.MAKE_OR_BREAK: {
				builder.setReactingCenter(BondPropertyType.ReactingCenter.MAKE_OR_BREAK);
				break;
			}
			case ReactingCenterTypes.NOT_CENTER: {
				builder.setReactingCenter(BondPropertyType.ReactingCenter.NOT_CENTER);
				break;
			}
			case ReactingCenterTypes.NOT_CHANGE: {
				builder.setReactingCenter(BondPropertyType.ReactingCenter.NOT_CHANGE);
				break;
			}
		}
	}

	/**
	 * Parse topology of bond
	 *
	 * @param value     the node value of the property
	 */
	private void parseTopology(byte[] value) {
		int topology = ConversionUtil.joinToInt(value);
		switch (topology) {
			case TopologyTypes.CHAIN: {
				builder.setTopology(BondPropertyType.Topology.CHAIN);
				break;
			}
			case TopologyTypes.RING: {
				builder.setTopology(BondPropertyType.Topology.RING);
				break;
			}
		}
	}

	/**
	 * Parse bond type number
	 *
	 * @param value     the node value of the property
	 */
	private void parseBondType(byte[] value) {
		int bondTypeNumber = ConversionUtil.joinToInt(value);
		BondType bondType = SkcParserUtil.convertBondNumberToBondType(bondTypeNumber);
		builder.setType(bondType);
	}

	/**
	 * Parse special bond property
	 *
	 * @param value     the node value of the property
	 */
	private void parseSpecialProperties(byte[] value) {
		int stereoTypeNumber = ConversionUtil.joinToInt(value);
		// The mode starts as PLAIN, so any code that does not pick BOLD or HASHED resets a
		// graphical builder to plain display.
		GraphicalBondBuilder.DisplayMode mode = GraphicalBondBuilder.DisplayMode.PLAIN;
		// When property 82 is present, UP and DOWN only change how the bond is drawn (bold or
		// hashed) and set no stereo.
		boolean stereoBond = !node.hasProperty(82);
		switch (stereoTypeNumber) {
			case StereoTypes.UP: {
				if (stereoBond) {
					builder.setStereo(StereoType.UP);
				} else {
					mode = GraphicalBondBuilder.DisplayMode.BOLD;
				}
				break;
			}
			case StereoTypes.CIS_OR_TRANS: {
				builder.setDoubleBondStereo(BondPropertyType.DoubleBondStereo.CIS_OR_TRANS);
				break;
			}
			case StereoTypes.WIGGLY: {
				builder.setStereo(StereoType.WIGGLY);
				break;
			}
			case StereoTypes.DOWN: {
				if (stereoBond) {
					builder.setStereo(StereoType.DOWN);
				} else {
					mode = GraphicalBondBuilder.DisplayMode.HASHED;
				}
				break;
			}
		}

		// Display mode exists only on graphical builders. Other builders keep only the stereo set
		// above.
		if (builder instanceof GraphicalBondBuilder) {
			((GraphicalBondBuilder) builder).setDisplayMode(mode);
		}
	}

	/**
	 * Parse line width of bond
	 *
	 * @param value     the node value of the property
	 */
	private void parseThickness(byte[] value) {
		double thickness = (double) ConversionUtil.joinToInt(value);
		// The value is stored in tenths before scaling, e.g. 10 gives 1.0.
		thickness = thickness / 10;
		thickness = SkcParserUtil.scaleBondThickness(thickness);
		// A width within 1e-4 of the 0.0625 default is not set, so the builder keeps its own
		// default. The tolerance absorbs rounding from the scaling.
		if (Math.abs(thickness - defaultThickness) > 1e-4) {
			if (builder instanceof GraphicalBondBuilder) {
				((GraphicalBondBuilder) builder).setThickness(thickness);
			}
		}
	}

	/**
	 * parses the color of the bond.
	 *
	 * @param value     the node value of the property
	 */
	private void parseColor(byte[] value) {
		Color color = SkcParserUtil.parseColor(value);

		if (builder instanceof GraphicalBondBuilder) {
			((GraphicalBondBuilder) builder).setColor(color);
		}
	}
}
