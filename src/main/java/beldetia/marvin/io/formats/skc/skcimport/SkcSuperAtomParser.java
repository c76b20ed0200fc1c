package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.AminoAcidBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A superatom parser class. This class parses a superatom node with all the children (atoms
 * of the abbreviation). This class realizes parsing for amino acids too.
 */
public class SkcSuperAtomParser<A, B> {

    /** The superatom node. */
	private final transient SkcTreeNode superAtomNode;
	/** StructureBuilderFactory used to create the superatom. */
	private final transient StructureBuilderFactory<A, B> factory;
	/** Moleculebuilder used to create the abbrevatom object in the molecule. */
	private final transient MoleculeBuilder<A, B> molBuilder;
	/** Abbrevation atom builder. */
	private transient AbbreviationAtomBuilder<A> abbrevAtomBuilder;
	/** Node number of the skc atom of the superatom. */
	private final transient int nodeIndex;
	/** Index of the atom node belonging to an attachment point. */
	private transient List<Integer> attachAtomIndexes;
	/**
	 * Map of the attachment atom nodes and attachment orders.
	 */
	private transient Map<SkcTreeNode, List<Integer>> attachmentOrders = new HashMap<SkcTreeNode, List<Integer>>();
	/**
	 * Alias of the superatom, used as the key for residue dictionary lookups.
	 */
	private transient String residueName;
	/**
	 * Loaded lazily. Slot 0 holds the amino acid dictionary for names not three characters long,
	 * slot 1 the one for three-letter names, slot 2 DNA and slot 3 RNA.
	 */
	private transient DefaultDictionary[] dictionaries;
	public static final Logger LOGGER = Logger
			.getLogger(SkcSuperAtomParser.class.getName());

	/**
	 * Constructor for the SkcSuperAtomParser.
	 * 
	 * @param node
	 *            The superatom node.
	 * @param creator
	 *            The superatom will be added by this molecule builder.
	 * @param factory
	 *            A structurebuilderfactory to create an abbreviation builder
	 *            and its components.
	 * @param nodeIndex
	 *            The index of the skc atom which is the superatom or can be
	 *            regarded as the superatom for the moment.
	 */
	public SkcSuperAtomParser(SkcTreeNode node, MoleculeBuilder<A, B> creator,
			StructureBuilderFactory<A, B> factory, int nodeIndex) {
		this.factory = factory;
		this.molBuilder = creator;
		this.superAtomNode = node;
		this.nodeIndex = nodeIndex;
		dictionaries = new DefaultDictionary[4];
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("SkcSuperAtomParser created with object "
					+ superAtomNode);
		}
	}

	/**
	 * The main parsing method. When the parse() method is called all the
	 * superatom parsing will be done. It parses the children of the superatom
	 * using the attachment bond and attachment point informations.
	 */
	public A parse() throws MolFormatException {
		// Throws when no matching sgroup child exists, so nothing is built for such a superatom.
		SkcTreeNode sgroupNode = findSgroupNode();
        // Defaults to empty so the residue type comparisons below never see null.
        String residueType = "";
		if (sgroupNode.hasProperty(202)) {
			residueType = SkcParserUtil.readString(sgroupNode.getProperty(202));
		}
		String alias = SkcParserUtil.readString(this.superAtomNode.getProperty(25));
		AbbreviationBuilder<A, B> abbrevBuilder;
		if (residueType.equals("AA") || residueType.equals("XLINKAA") || residueType.equals("dAA") ) {
			abbrevBuilder = factory.createAminoAcidBuilder();
			// A one-character alias becomes the one-letter name; an alias of any other length is
			// stored as the three-letter name.
			if ( alias.length() == 1 ) {
				((AminoAcidBuilder<A, B>) abbrevBuilder).setOneLetterName(alias);
			} else {
				((AminoAcidBuilder<A, B>) abbrevBuilder).setThreeLetterName(alias);
		    }
		} else {
			abbrevBuilder = factory.createAbbreviationBuilder();
		}
		abbrevBuilder.setLabel(alias);
		residueName = alias;

		// Runs before the atom builder exists because it may copy properties 60 and 22 onto the
		// superatom node, and the loop below then reads them.
		parseChildren(abbrevBuilder, sgroupNode, residueType);
		// Must exist before the property loop, since every parse handler below writes to
		// abbrevAtomBuilder.
		abbrevAtomBuilder = molBuilder
				.createAbbrevAtomBuilder(abbrevBuilder.construct());

		Iterator<Map.Entry<Integer, byte[]>> it = superAtomNode.getPropertyIterator();

		while (it.hasNext()) {
			// Searching for saved properties.
			Map.Entry<Integer, byte[]> entry = it.next();
			switch (entry.getKey()) {
			case 25:
				parseAlias(entry.getValue());
				break;

			case 11:
				parseFont(entry.getValue());
				break;

			case 22:
				parseCoordinate(entry.getValue());
				break;

			case 88:
				parseColor(entry.getValue());
				break;

			case 60:
				parseAttachBonds(entry.getValue());
				break;
			}
		}
		return this.abbrevAtomBuilder.add();
	}

	/**
	 * Parses all children of the superatom.
	 * 
	 * @param abbrevBuilder
	 *            AbbreviationBuilder to create the abbreviation object.
	 * @param sgroupNode
	 *            Sgroup node belonging to the superatom.
	 * @param residueType
	 *            Type of the residue.
	 * @throws MolFormatException
	 *             If the attachment point or attachment order information
	 *             is missing or invalid.
	 */
	private void parseChildren(AbbreviationBuilder<A, B> abbrevBuilder,
    		SkcTreeNode sgroupNode, String residueType)
            throws MolFormatException {
		
		byte[] attachmentPoints = sgroupNode
				.getProperty(164);

		if (attachmentPoints == null) {
			throw new MolFormatException(
					"The file does not contain attachment point information.");
		}

		// If the superatom has no attachment bond list of its own, take the sgroup's, or compute
		// the crossing bonds when that is missing too. Also copy the sgroup coordinates if the
		// superatom has none.
		if (superAtomNode.hasProperty(60) == false) {
			byte[] attachBondIndiciesArray = sgroupNode.getProperty(60);
			if (attachBondIndiciesArray == null) {
				attachBondIndiciesArray = SkcParserUtil
						.findCrossingBonds(superAtomNode);
			}
				
				superAtomNode.addProperty(
						60,
						attachBondIndiciesArray);
				if (superAtomNode
						.hasProperty(22) == false) {
					byte[] coordinateArray = sgroupNode
							.getProperty(22);
					superAtomNode.addProperty(
							22,
							coordinateArray);
				}
		}

		// The bond list has one leading byte, then two bytes per bond: 5 bytes give (5 - 1) / 2 =
		// 2 bonds.
		int attachBondSize = (superAtomNode
				.getProperty(60).length - 1) / 2;
		// finding atoms belonging to attachment points
		
		attachAtomIndexes = SkcParserUtil.markAbbreviationAttachmentPoints(
				superAtomNode, attachmentPoints, attachBondSize);

		// determine the attachment orders for each attachment atom
		getAttachmentOrders();

		// parsing the abbreviation
		SkcMoleculeParser<A, B> abbrevParser = new SkcMoleculeParser<A, B>(
				superAtomNode, abbrevBuilder, factory);
		
		// Keyed by skc child index; each attachment is made on the first atom the collection's
		// iterator returns.
		Map<Integer, Collection<A>> atoms = abbrevParser.parse();

		Map<Integer, SkcTreeNode> leavingGroups = getLeavingGroups();

		// creating the attachment points and leaving groups
		for (int attachmentAtomIndex : attachAtomIndexes) {
			SkcTreeNode attachmentAtom = (SkcTreeNode) superAtomNode.getChild(attachmentAtomIndex);
			int order;
			if (!attachmentAtom.hasProperty(9001)) {
				throw new MolFormatException("Invalid attachment order information.");
			} else {
				// Each listing of an atom consumes its next order. More listings than order bytes
				// make remove(0) throw IndexOutOfBoundsException.
				order = attachmentOrders.get(attachmentAtom).remove(0);
			}

			// Leaving groups are built only when the feature switch allows them; otherwise the
			// bare attachment is created below.
			if (FeatureSwitcher.isLeavingGroupAllowed) {
				LeavingGroupBuilder leavingGroupBuilder = abbrevBuilder.createAttachment(
																			atoms.get(attachmentAtomIndex).iterator().next(), order);
				SkcTreeNode leavingGroupNode = leavingGroups.get(attachmentAtomIndex);
				// With no explicit leaving group node, fall back to the residue dictionary. Other
				// residue types, dAA included, get no leaving group here.
				if (leavingGroupNode == null) {
					boolean threeLetter = residueName.length() == 3;
					int dictType = threeLetter ? 1 : 0;
					if ( residueType.equals("AA") || residueType.equals("XLINKAA") ) {
						if (dictionaries[dictType] == null) {
							dictionaries[dictType] = Dictionaries.getAminoAcidDictionary(threeLetter);
						}
						SuperatomSgroup residue = dictionaries[dictType].get(residueName);
						// A residue missing from the dictionary, or lacking this order, adds no
						// leaving group.
						if (residue != null && residue.getAttachmentPointOrders().contains(order)) {
							AttachmentPoint ap = residue.getAttachmentPoint(order);
							// For order 3 of these residues the leaving atom's atomic number is
							// forced to 1 (hydrogen) before it is copied.
							if (order == 3 && (residueName.equals("E")
							|| residueName.equals("D")
							|| residueName.equals("Glu")
							|| residueName.equals("Asp"))) {
							// Glu, Asp biopolymer exception
								ap.getLeavingGroupAtom().setAtno(1);
								
							}
							addLeavingGroup(leavingGroupBuilder, ap);
						}
					} else if (residueType.equals("DNA")) {
						if (dictionaries[2] == null) {
							dictionaries[2] = 
								Dictionaries.getFastaDNADictionary();
						}
						SuperatomSgroup residue = dictionaries[2].get(residueName);
						if (residue.getAttachmentPointOrders().contains(order)) {
							AttachmentPoint ap = residue.getAttachmentPoint(order);
							addLeavingGroup(leavingGroupBuilder, ap);
						}
					} else if (residueType.equals("RNA")) {
						if (dictionaries[3] == null) {
							dictionaries[3] = 
							Dictionaries.getFastaRNADictionary();
						}
						SuperatomSgroup residue = dictionaries[3].get(residueName);
						if (residue.getAttachmentPointOrders().contains(order)) {
							AttachmentPoint ap = residue.getAttachmentPoint(order);
							addLeavingGroup(leavingGroupBuilder, ap);
						}
					}

				} else {
					// An explicitly stored leaving group node takes precedence over the
					// dictionary.
					SkcLeavingGroupParser leavingGroupParser = new SkcLeavingGroupParser(leavingGroupBuilder, leavingGroupNode);
					leavingGroupParser.parse();
				}
			} else {
				abbrevBuilder.createAttachment(
						atoms.get(attachmentAtomIndex).iterator().next(), order);
			}

		}
	}

	/**
	 * Copies the dictionary leaving atom's number, alternative name and crossing bond type into
	 * the builder, then adds it. Does nothing when leaving groups are disabled.
	 */
	private void addLeavingGroup(LeavingGroupBuilder builder, AttachmentPoint attachmentPoint) {
		if (!FeatureSwitcher.isLeavingGroupAllowed) {
			return;
		}
		LeavingGroupAtom leavingAtom = attachmentPoint.getLeavingGroupAtom();
		builder.setAtomicNumber(leavingAtom.getAtno());
		builder.setAlternativeName(leavingAtom.getAlternativeName());
		builder.setCrossingBondType(BondType.createBondType(attachmentPoint
				.getCrossingBondType()));
		builder.add();		
	}
	
    /**
     * Reads one order per byte of property 9001 for each attachment atom; bytes are signed, so
     * values above 127 come out negative. put replaces any earlier list, so a second call restores
     * orders already consumed.
     */
    private void getAttachmentOrders() throws MolFormatException {
		for (int attachmentAtomIndex : attachAtomIndexes) {
			SkcTreeNode attachmentAtom = (SkcTreeNode) superAtomNode
					.getChild(attachmentAtomIndex);
			byte[] attachmentOrderArray = attachmentAtom
					.getProperty(9001);

			if (attachmentOrderArray == null) {
				throw new MolFormatException(
						"Missing attachment order information.");
			} else if (attachmentOrderArray.length == 0) {
				throw new MolFormatException("Invalid attachment point order "
						+ "information.");
			} else {
				List<Integer> attachmentOrderList = new ArrayList<Integer>();
				for (int i = 0; i < attachmentOrderArray.length; i++) {
					attachmentOrderList.add((int)attachmentOrderArray[i]);
				}
				attachmentOrders.put(attachmentAtom, attachmentOrderList);
			}

		}
	}

    /**
     * Entry k of property 9015 belongs to attachAtomIndexes[k], so it must not hold more entries
     * than there are attachment atoms. Its indexes refer to children of the superatom's parent.
     */
    private Map<Integer, SkcTreeNode> getLeavingGroups() throws MolFormatException {
		Map<Integer, SkcTreeNode> leavingGroups = new HashMap<Integer, SkcTreeNode>();
		if ( ! FeatureSwitcher.isLeavingGroupAllowed) {
			return leavingGroups;
		}
		if (this.superAtomNode
				.hasProperty(9015)) {
			byte[] leavingGroupsArray = this.superAtomNode
					.getProperty(9015);
			// each 2 byte contains an index
			for (int i = 0; i < leavingGroupsArray.length; i = i + 2) {
				int leavingGroupIndex = ConversionUtil.joinToInt(leavingGroupsArray, i, i + 2);
				if (leavingGroupIndex != 65535) { // 65535 marks a missing leaving group
					leavingGroups.put(attachAtomIndexes.get(i/2), superAtomNode.getParent().getChild(leavingGroupIndex));
				}
			}
		}
		return leavingGroups;
	}

    /**
     * Returns the first type 34 child that has property 61 and whose property 54 reads 2. Property
     * 54 is read before 61 is checked.
     */
    private SkcTreeNode findSgroupNode() throws MolFormatException {
        for (SkcTreeNode node: superAtomNode.getChildrenWithType(34)) {
			int type = ConversionUtil.joinToInt(node.getProperty(54));
			if (node.hasProperty(61) && type == 2) {
				return node;
			}
        }
    	throw new MolFormatException("Sgroup node not found for the superatom.");
	}
	/**
	 * Parsing the alias of the superatom.
	 * 
	 * @param values
	 *            Alias array of the superatom.
	 */
	private void parseAlias(byte[] values) {
		// The first byte is dropped and the rest is decoded with the platform default charset. The
		// same text becomes both the left and the right name.
		String leftName = new String(Arrays.copyOfRange(values, 1, values.length));
		this.abbrevAtomBuilder.setLeftName(leftName);
		this.abbrevAtomBuilder.setRightName(leftName);
	}

	/**
	 * Parsing the coordinates of the superatom.
	 * 
	 * @param values
	 *            Coordinate array of the superatom.
	 */
	private void parseCoordinate(byte[] values) {
		// Two raw float bit patterns, at bytes 0-3 and 4-7; z is 0.
		double xCoord = Float.intBitsToFloat(ConversionUtil
				.joinToInt(values, 0, 4));
		double yCoord = Float.intBitsToFloat(ConversionUtil
				.joinToInt(values, 4, 8));
		DPoint3 coord = SkcParserUtil.scale(xCoord, yCoord, 0);
		this.abbrevAtomBuilder.setCoordinates(coord.x, coord.y);
	}

	/**
	 * Parsing the bonds which are at the superatom's side.
	 * 
	 * @param values
	 *            Attachment bond index array of the superatom.
	 * @throws MolFormatException 
	 */
	private void parseAttachBonds(byte[] values) throws MolFormatException {
		// A single byte is only the leading byte with no bonds. That is rejected unless there are
		// no attachment atoms.
		if (values.length == 1 && !attachAtomIndexes.isEmpty()) {
			throw new MolFormatException("Invalid attachment point information.");
		}
		// Refills the order lists that parseChildren consumed; without this, remove(0) below would
		// find them empty.
		getAttachmentOrders();
		// first byte is skipped, then each 2 bytes contain a bond index
		for (int i = 1; i < values.length; i = i + 2) {
			// Reading two byte integer from the given place
			int index = ConversionUtil.joinToInt(values, i, i + 2);
			if (index == 65535) { // 65535 marks a missing bond
				throw new MolFormatException("Invalid attachment point information.");	
			}
			SkcTreeNode crossingBond = (SkcTreeNode) superAtomNode
					.getParent().getChild(index);
			// finding ends of crossing bond
			byte[] headAtomByte = crossingBond
					.getProperty(39);
			// Property 39 holds the bond's two end atom indexes as 2-byte values.
			int atNo1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
			int atNo2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);
			int order = -1;
			// Bond k, at bytes 1 + 2k, pairs with attachment atom k.
			int attachAtomIndex = attachAtomIndexes.get((i - 1) / 2);

			order = attachmentOrders.get(superAtomNode.getChild(attachAtomIndex)).remove(0);
			// The order goes to 9002 when the superatom is the bond's first end and to 9003 when
			// it is the second. Otherwise it is consumed but stored nowhere. It is truncated to
			// one byte.
			if (this.nodeIndex == atNo1) {
				this.superAtomNode.getParent()
						.getChild(index)
						.addProperty(9002,
								new byte[]{(byte)order});
			} else if (this.nodeIndex == atNo2) {
				this.superAtomNode.getParent()
						.getChild(index)
						.addProperty(9003,
								new byte[]{(byte)order});
			}
		}
	}

	/**
	 * Parsing the color of the superatom.
	 * 
	 * @param values the property values.
	 */
	private void parseColor(byte[] values) {
		Color color = SkcParserUtil.parseColor(values);
		// Builders that are not graphical ignore color; fonts are handled the same way.
		if (this.abbrevAtomBuilder instanceof GraphicalAbbreviationAtomBuilder) {
			((GraphicalAbbreviationAtomBuilder) this.abbrevAtomBuilder).setColor(color);
		}
	}
	
	

	/**
	 * Parsing the font of the superatom.
	 * 
	 * @param values the property values.
	 */
	private void parseFont(byte[] values) {
		Font font = SkcParserUtil.parseFont(values);
		if (this.abbrevAtomBuilder instanceof GraphicalAbbreviationAtomBuilder) {
			((GraphicalAbbreviationAtomBuilder) this.abbrevAtomBuilder).setFont(font);
		}
	}
}
