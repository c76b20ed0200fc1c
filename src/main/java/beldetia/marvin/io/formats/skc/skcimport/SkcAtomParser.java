/*
 * Builds one atom from a single skc tree node by walking the node's numbered properties and
 * turning each known key into calls on an AtomBuilder obtained from the molecule builder. The
 * constructor presets carbon (atomic number 6), so an atom without an atomic-number property still
 * has an element. parse applies properties in the iterator's order and finishes with builder.add,
 * which returns the built atom. The atNo field is shared state: the atomic-number handler writes
 * it and the isotope handler reads it, so an isotope is interpreted against whatever element was
 * read before it. Some handlers also read other properties of the same node (26 and 232) directly
 * rather than waiting for their turn in the iteration.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.common.util.IntVector;
import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalAtomBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.DPoint3;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Tool to read atom objects from a skc file.
 *
 * @param <A>  the class used for atoms
 * @param <B>  the class used for bonds
 */
public class SkcAtomParser<A, B> {

	/**
	 * Raw radical codes as stored in the file; parseRadical maps each one to an
	 * AtomProperty.Radical value.
	 */
	private static class RadicalTypes {

		// divalent singlet
		private static final int RAD2_SINGLET = 1;
		// monovalent
		private static final int RAD1 = 2;
		// divalent triplet
		private static final int RAD2_TRIPLET = 3;
	}

	/**
	 * Raw reaction stereo codes; parseReactionStereo ignores any other value.
	 */
	private static class ReactionStereoTypes {

		private static final int INVERSION = 1;
		private static final int RETENTION = 2;
	}
	/**
	 * Partially constructed atom
	 */
	private final transient AtomBuilder<A> builder;
	/**
	 * Source node whose properties drive parse; handlers also look up related keys on it directly.
	 */
	private final transient SkcTreeNode node;
	/** atomic number */
	private transient int atNo = 6;
	private static final Logger LOGGER = Logger.getLogger(SkcAtomParser.class.getName());

	public SkcAtomParser(final SkcTreeNode node, final MoleculeBuilder<A, B> creator) {
		this.builder = creator.createAtomBuilder();
		this.node = node;
		// The default element is pushed to the builder at once, so it stays unless an
		// atomic-number property later overrides it.
		builder.setAtomicNumber(atNo);
		// The guard skips building the log string when FINER logging is off.
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("SkcAtomParser created with object " + node);
		}
	}

	/**
	 * Constructs an atom
	 * @return an atom in the molecule implementation
	 */
	public A parse() {
		Map.Entry<Integer, byte[]> entry;
		// Keys without a case fall through to default and are ignored. When two handlers set the
		// same builder value, the one that runs later in the iteration wins.
		for (Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator(); propertyIterator.hasNext();) {
			entry = propertyIterator.next();
			if (LOGGER.isLoggable(Level.FINER)) {
				LOGGER.finer("Atom property reading: " + entry.getKey() + " Value: " + entry.getValue());
			}
			switch (entry.getKey()) {
            case 22:
                parseCoordinate(entry.getValue());
                break;
            case 23:
                parseAtomicNumber(entry.getValue());
                break;
            case 24:
                parseAtomList(entry.getValue());
                break;
            case 25:
                parseAlias(entry.getValue());
                break;
            case 27:
                parseCharge(entry.getValue());
                break;
            case 29:
                parseIsotope(entry.getValue());
                break;
            case 30:
                parseValence(entry.getValue());
                break;
            case 37: //Atom number (property 26) is used as a map if the display mode is 6
                // If property 96 is also present, whichever of the two is handled later decides
                // the final map number.
                readAtomNumberAsMapIfNeeded(entry.getValue(), node.getProperty(26));
                break;
            case 28:
                parseRadical(entry.getValue());
                break;
            case 31:
                parseRingBondCount(entry.getValue());
                break;
            case 32:
                parseSubstituentCount(entry.getValue());
                break;
            case 96:
                parseAtomMap(entry.getValue());
                break;
            case 80:
                parseReactionStereo(entry.getValue());
                break;
            case 9009:
                parseEnhancedStereo(false,entry.getValue());
                break;
            case 9010:
                parseEnhancedStereo(true,entry.getValue());
                break;
            case 9011:
                // An ABS group carries no group number, so 0 is passed.
                builder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.ABS, 0);
                break;
            case 9006:
                parselinkNode(entry.getValue());
                break;
            case 36:
                parseExtraLabel(entry.getValue());
                break;
            case 88:
                parseColor(entry.getValue());
                break;
            case 11:
                parseFont(entry.getValue());
                break;
			default:
				break;
			}
		}
		// Anything never set by a property keeps the builder's value, including the preset carbon.
		return builder.add();
	}
    
    /**
     * value holds the display mode. atom_number is null when the node has no property 26, and then
     * nothing is set.
     */
    private void readAtomNumberAsMapIfNeeded(final byte[] value, final byte[] atom_number) {
        int display = ConversionUtil.joinToInt(value);
        if (display == 6 && atom_number != null) {
            int map = ConversionUtil.joinToInt(atom_number);
            builder.setMap(map);
        }
    }

	/**
	 * There is no default branch, so any code other than 1 or 2 leaves reaction stereo unset.
	 */
	private void parseReactionStereo(final byte[] values) {
		int stereo = (int) ConversionUtil.joinToInt(values);
		switch (stereo) {
			case ReactionStereoTypes.INVERSION:
				builder.setReactionStereo(AtomBuilder.ReactionStereo.INVERSION);
				break;
			case ReactionStereoTypes.RETENTION:
				builder.setReactionStereo(AtomBuilder.ReactionStereo.RETENTION);
				break;
		}
	}

	/**
	 * @param value Atom map number
	 */
	private void parseAtomMap(final byte[] value) {
		int map = ConversionUtil.joinToInt(value);
		// Zero, negative numbers and anything from 1023 up are dropped silently; for example 5 is
		// set but 1023 is ignored.
		if (map > 0 && map < 1023) { //Atom map numbers need to be in this range
			builder.setMap(map);
		}
	}

	/**
	 * @param values Enhanced stereo group number
	 */
	private void parseEnhancedStereo(final boolean and, final byte[] values) {
		int number = (int) ConversionUtil.joinToInt(values);
		// Key 9010 passes true and gives an AND group; key 9009 gives an OR group. Both carry the
		// stored group number.
		if (and) {
			builder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.AND, number);
		} else {
			builder.setEnhancedStereo(AtomPropertyType.EnhancedStereo.OR, number);
		}
	}

	private void parseValence(final byte[] values) {
		int valence = ConversionUtil.joinToInt(values);
		// A stored 15 becomes valence 0; every other value is passed through unchanged.
		if (valence == 15) {
			valence = 0;
		}
		builder.setValenceProp(valence);
	}

	private void parselinkNode(final byte[] values) {
		// The joined value is handed to the builder as the link node repeat count.
		int repeatCount = (int) ConversionUtil.joinToInt(values);
		builder.setLinkNode(repeatCount);
	}

	/** 
	 * @param values Atomic number and following bytes which can be other data if this atom is actually an rgroup symbol
	 */
	private void parseAtomicNumber(final byte[] values) {
		// Only the first two bytes are read at first, because the R-group marker 275 is followed
		// by other data. values must have at least two bytes.
		atNo = (int) ConversionUtil.joinToInt(new byte[]{values[0], values[1]});
		if (atNo == 275) { //RGROUPS 
			// The id is joined from index 4 to the end. No atomic number is set on this path, so
			// the builder keeps the carbon preset in the constructor.
			final int rgId = ConversionUtil.joinToInt(values, 4, values.length);
			//Rgroup id is stored from the fifth byte on
			builder.setQueryAtom(AtomPropertyType.QueryAtom.R);
			builder.setRgroupId(rgId);
			return;
		}
		// For every other atom the whole array is rejoined and becomes atNo.
		atNo = (int) ConversionUtil.joinToInt(values);
		String symbol = null;
		// The special codes below are checked only when the node carries a symbol string (property
		// 232); without one, atNo goes straight to setAtomicNumber.
		if (node.hasProperty(232)) {
			symbol = SkcParserUtil.readString(node.getProperty(232));
            // Amino acid symbols become pseudo atoms with the symbol as alias. This check runs
            // before any code, so it takes priority.
            if (AtomPropertyType.aminoAcids.contains(symbol)) {
                builder.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
                builder.setAlias(symbol);
                return;
            }
			// Each case accepts its code only together with a matching symbol; on a mismatch,
			// break falls through to setAtomicNumber with the raw code. Cases 270 and 271 ignore
			// the symbol. Several codes share a result: 104 and 151 both give deuterium, 105 and
			// 152 tritium, 106 and 154 R, 107 and 153 X, 133 and 155 H2.
			switch (atNo) {
				case 132:
					if (symbol.equals("H+")) {
						builder.setAtomicNumber(1);
						builder.setCharge(1);
						return;
					}
					break;
				case 155:
					if (symbol.equals("H2")) {
						builder.setAtomicNumber(1);
						builder.setAlias("H2");
						return;
					}
					break;
				case 154:
					if (symbol.equals("R")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.R);
						return;
					}
					break;
				case 159:
					if (symbol.equals("Pol")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
						builder.setAlias("Pol");
						return;
					}
					break;
				case 160:
					if (symbol.equals("Mod")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
						builder.setAlias("Mod");
						return;
					}
					break;
				case 151:
					if (symbol.equals("D")) {
						builder.setAtomicNumber(1);
						builder.setIsotope(2);
						builder.setSpecialSymbol(true);
						return;
					}
					break;
				case 152:
					if (symbol.equals("T")) {
						builder.setAtomicNumber(1);
						builder.setIsotope(3);
						builder.setSpecialSymbol(true);
						return;
					}
					break;
				case 153:
					if (symbol.equals("X")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.X);
						return;
					}
					break;
				case 270:
					builder.setQueryAtom(AtomPropertyType.QueryAtom.LIST);
					return;
				case 271:
					builder.setQueryAtom(AtomPropertyType.QueryAtom.NOTLIST);
					return;
				case 106:
					if (symbol.equals("R")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.R);
						return;
					}
					break;
				case 105:
					if (symbol.equals("T")) {
						builder.setAtomicNumber(1);
						builder.setIsotope(3);
						builder.setSpecialSymbol(true);
						return;
					}
					break;
				case 104:
					if (symbol.equals("D")) {
						builder.setAtomicNumber(1);
						builder.setIsotope(2);
						builder.setSpecialSymbol(true);
						return;
					}
					break;
				case 107:
					if (symbol.equals("X")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.X);
						return;
					}
					break;
				case 133:
					if (symbol.equals("H2")) {
						builder.setAtomicNumber(1);
						builder.setAlias("H2");
						return;
					}
					break;
				case 257:
					if (symbol.equals("Q")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.Q);
						return;
					}
					break;
				case 258:
					if (symbol.equals("A")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.A);
						return;
					}
					break;
				case 259:
					if (symbol.equals("*")) {
						builder.setQueryAtom(AtomPropertyType.QueryAtom.STAR);
						return;
					}
					break;
			}
		}
		// Reached for plain elements and for any special code whose symbol did not match; for
		// example, code 155 with symbol "H" sets atomic number 155.
		builder.setAtomicNumber(atNo);
	}

	/** 
	 * @param values Two floats, 8 bytes. Coordinates
	 */
	private void parseCoordinate(final byte[] values) {
		// Bytes 0-3 hold x and bytes 4-7 hold y, both as float bit patterns.
		final double xCoord = Float.intBitsToFloat((int) ConversionUtil.joinToInt(values, 0, 4));
		final double yCoord = Float.intBitsToFloat((int) ConversionUtil.joinToInt(values, 4, 8));
		// The z component is 0 and is dropped; only the scaled x and y reach the builder.
		final DPoint3 coord = SkcParserUtil.scale(xCoord, yCoord, 0);
		builder.setCoordinates(coord.x, coord.y);
	}

	/** 
	 * @param values Charge, biased by 16
	 */
	private void parseCharge(final byte[] values) {
		// For example, a stored 18 gives charge +2, 16 gives 0 and 13 gives -3.
		final int charge = (int) ConversionUtil.joinToInt(values) - 16;
		builder.setCharge(charge);
	}

	/**
	 * @param values Isotope, biased by 19 relative to the rounded mass of the element; 0 means no isotope
	 */
	private void parseIsotope(final byte[] values) {
		int isotope = (int) ConversionUtil.joinToInt(values);
		// With a rounded mass of 12, a stored 20 gives isotope 13 and a stored 19 gives 12.
		// Because atNo is read here, the result depends on the atomic number already having been
		// parsed.
		final int mass = (int) Math.round(PeriodicSystem.getMass(atNo));
		if (isotope == 0) { //Non isotopic atom
			builder.setIsotope(0);
		} else {
			isotope = isotope - 19;
			builder.setIsotope(mass + isotope);
		}
	}

	private void parseRadical(final byte[] values) {
		final int radical = (int) ConversionUtil.joinToInt(values);
		switch (radical) {
			case RadicalTypes.RAD2_SINGLET:
				builder.setRadical(AtomProperty.Radical.DIVALENT_SINGLET);
				break;
			case RadicalTypes.RAD1:
				builder.setRadical(AtomProperty.Radical.MONOVALENT);
				break;
			case RadicalTypes.RAD2_TRIPLET:
				builder.setRadical(AtomProperty.Radical.DIVALENT_TRIPLET);
				break;
			default:
				// Any other code, including 0, throws and aborts the whole parse.
				throw new IllegalArgumentException("Unknown radical type.");
		}
	}

	private void parseExtraLabel(final byte[] values) {
		String value = SkcParserUtil.readString(values);
		builder.setExtraLabel(value);
	}

	private void parseAlias(final byte[] values) {
		String alias = SkcParserUtil.readString(values);
		// The recognised generic aliases also set a query atom type. setAlias below stores the
		// alias text in every case.
		if (alias.equals("M")) {
			this.builder.setQueryAtom(AtomPropertyType.QueryAtom.M);
		} else if (alias.equals("MH")) {
			this.builder.setQueryAtom(AtomPropertyType.QueryAtom.MH);
		} else if (alias.equals("AH")) {
			this.builder.setQueryAtom(AtomPropertyType.QueryAtom.AH);
		} else if (alias.equals("QH")) {
			this.builder.setQueryAtom(AtomPropertyType.QueryAtom.QH);
		} else if (alias.equals("XH")) {
			this.builder.setQueryAtom(AtomPropertyType.QueryAtom.XH);
		} else if (alias.equals("G") || alias.equals("GH") || alias.equals("G*") || alias.equals("GH*")) {
			this.builder.setQueryAtom(AtomPropertyType.QueryAtom.PSEUDO);
			// All four G variants set query property "0" to -1.
			this.builder.setQueryProperty("0", -1);
            
		} else if (AtomPropertyType.belsteinGeneric.contains(alias)) {
            this.builder.setQueryAtom(AtomPropertyType.QueryAtom.BEILSTEINGENERIC);
        }
		builder.setAlias(alias);
	}

	private void parseSubstituentCount(final byte[] values) {
		// Only the first byte is read. For example, 5 gives 2, and 2 gives -1, which is mapped to
		// 0.
		int sub = values[0] - 3;
		if (sub == -1) {
			sub = 0;
		}
		builder.setQueryProperty("s", sub);
	}

	private void parseAtomList(final byte[] values) {
		// The count is read as an unsigned first byte.
		int count = values[0] & 0xFF;
		int c = 1;
		int[] list;
		// A count of 1 combined with these byte pairs is a marker for a whole class of elements
		// rather than an explicit list.
		if (count == 1 && values[1] == 22 && values[2] == 1) { //Metal list
			list = createMetalList();
			builder.setList(list);
			return;
		}
		if (count == 1 && ((int) values[1] & 0xFF) == 153 && values[2] == 0) { //Halogen list
			// These are the atomic numbers of fluorine, chlorine, bromine, iodine and astatine.
			list = new int[]{9, 17, 35, 53, 85};
			builder.setList(list);
			return;
		}
		// Entries are stored as two-byte pairs starting at index 1. Only the first byte of each
		// pair is taken as the atomic number.
		list = new int[count];
		for (int i = 0; i < count; i++) {
			list[i] = (int) values[c];
			c += 2; //Stored in pairs
		}
		//Verification, still not a hundred percent reliable, since the symbols
		//might be set separately
		byte[] symbolValues = node.getProperty(232);
		String symbols = SkcParserUtil.readString(symbolValues);
		symbols = symbols.substring(symbols.indexOf('[') + 1, symbols.indexOf(']'));
		final String[] symbolList = symbols.split(",");
		if (symbolList.length == list.length) {
			builder.setList(list);
		} else {
			list = new int[symbolList.length];
			for (int i = 0; i < symbolList.length; i++) {
				list[i] = PeriodicSystem.findAtomicNumber(symbolList[i]);
			}
			builder.setList(list);
		}
	}

	private int[] createMetalList() {
		// Every atomic number from 0 up to, but not including, the element count is tested, and
		// the metals are kept in ascending order.
		final IntVector metals = new IntVector(86);
		for (int atno = 0; atno < PeriodicSystem.getElementCount(); atno++) {
			if (PeriodicSystem.isMetal(atno)) {
				metals.add(atno);
			}
		}
		return metals.toArray();
	}

	private void parseRingBondCount(final byte[] values) {
		final int count = (int) ConversionUtil.joinToInt(values);
		// For example, a stored 5 gives ring bond count 2, and a stored 3 also gives 0 through the
		// else branch.
		if (count == 2) { //Ring bond count of 0 is represented by a 2
			this.builder.setQueryProperty("rb", 0);
		} else {
			this.builder.setQueryProperty("rb", (int) (count - 3));
		}
	}

	private void parseColor(byte[] values) {
		Color color = SkcParserUtil.parseColor(values);
		// Colour, like the font below, is applied only when the builder is graphical; otherwise
		// the parsed value is discarded.
		if (builder instanceof GraphicalAtomBuilder) {
			((GraphicalAtomBuilder) builder).setColor(color);
		}
	}

	private void parseFont(final byte[] values) {
		final Font font = SkcParserUtil.parseFont(values);
		if (builder instanceof GraphicalAtomBuilder) {
			((GraphicalAtomBuilder) builder).setFont(font);
		}
	}
}
