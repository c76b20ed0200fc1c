package beldetia.marvin.io.formats.skc.skcimport;

import java.lang.reflect.Field;

/**
 * Constants for the SKC import.
 * 
 */
public class Constants {

	/**
	 * Resolves a property number to its field name for messages, by reflection over the nested
	 * constant classes. Only classes whose OBJ_TYPE equals the given type, plus CXNConstants, are
	 * searched. Object types with no constant class here, such as RECTANGLE or ELLIPSE, can only
	 * ever resolve CXNConstants names.
	 */
	public static String getConstantName(int type, int constant) {
		// getClasses returns only public member classes, in no guaranteed order. When two searched
		// classes share a value, the returned name depends on that order. For type ATOM, 23 can
		// come back as SuperAtomConstants.TYPE or AtomConstants.ATOMIC_NUMBER, and 60 as
		// CROSSING_BONDS or ATTACHMENT_BONDS.
		Class clazzes[] = Constants.class.getClasses();
		for (Class c : clazzes) {
			try {
				// OBJ_TYPE is package-private, so getDeclaredField is needed here and getFields
				// below never returns it. Classes without it throw NoSuchFieldException and fall
				// into the catch.
				Field objTypeField = c.getDeclaredField("OBJ_TYPE");
				int objType = objTypeField.getInt(null);

				// CXNConstants carries CXN_CONSTANTS as its OBJ_TYPE, so its 9000+ names are
				// searched for every type. ObjectTypes has OBJ_TYPE 0, so a type of 0 resolves
				// constants against object type names.
				if (objType != type && objType != ObjectTypes.CXN_CONSTANTS) {
					continue;
				}
				// Only public fields are returned. If OBJ_TYPE were made public, AtomConstants
				// would answer constant 33 with "OBJ_TYPE".
				Field fields[] = c.getFields();
				for (Field f : fields) {
					// getInt throws on a non-int field such as a double. The catch then abandons
					// the rest of that class, not just the field.
					int val = f.getInt(null);
					if (val == constant) {
						return f.getName();
					}
				}
			}

			catch (Exception e) {
				// classes without OBJ_TYPE are skipped
			}
		}

		// Fallback message keeps the number, so an unmatched constant is still traceable.
		return "Unkown property: " + constant;
	}

	/**
	 * Maps an object type number to its ObjectTypes field name. OBJ_TYPE and CXN_CONSTANTS are not
	 * public, so 0 and Integer.MAX_VALUE - 1 are never named and fall through to the fallback.
	 */
	public static String getTypeName(int type) {
		Class c = ObjectTypes.class;
		try {
			// getFields order is unspecified; this relies on ObjectTypes having no two public
			// fields with the same value.
			Field fields[] = c.getFields();
			for (Field f : fields) {
				int val = f.getInt(null);
				if (val == type) {
					return f.getName();
				}
			}
		} catch (Exception e) {
		}
		// Any reflection failure is swallowed above and ends here too.
		return "Unkown object, " + type;
	}

	/**
	 * The OBJ_TYPE of each constant class below must match one of these values, or getConstantName
	 * never searches that class. Listing order has no effect on lookup.
	 */
	public static class ObjectTypes {
		static final int OBJ_TYPE = 0;

		// special
		static final int CXN_CONSTANTS = Integer.MAX_VALUE - 1;

		// common
		public static final int HEADER = 1;
		public static final int RECTANGLE = 2;
		public static final int ROUNDED_RECTANGLE = 3;
		public static final int LINE = 4;
		public static final int ELLIPSE = 6;
		public static final int ARC = 7;
		public static final int SPLINE = 8;
		public static final int TEXTBOX = 9;
		public static final int NO_STRUCTURE = 26;
		public static final int FRAGMENT = 10;
		public static final int MOLECULE = 12;
		public static final int RXN_ARROW = 14;
		public static final int RGROUP_ID = 17;
		public static final int CHIRAL = 19;
		public static final int RLOGIC = 20;
		public static final int CIRCLE_ARC = 24;
		public static final int BOND = 32;
		public static final int ATOM = 33;
		public static final int SGROUP = 34;
		public static final int ATTACHED_DATA = 35;
	}

	public static class RgroupIdConstants {
		/**
		 * Each OBJ_TYPE stays non-public so it is not reported as a property name by
		 * getConstantName.
		 */
		static final int OBJ_TYPE = ObjectTypes.RGROUP_ID;
		public static final int RGROUP_DEFINITION_ID = 49;
	}

	public static class MoleculeConstants {
		static final int OBJ_TYPE = ObjectTypes.MOLECULE;
		public static final int OBJECT_COUNT = 2;
		public static final int RGROUP_DEFINITION = 59;
	}

	/**
	 * Holds bond information.
	 * <p>
	 * In the following table, BondStereo stands for wedge stereo encoding. Atom Information for
	 * bond records passes:<BR>
	 * BondType, BondStereo, chainring, Topology , Innerly, Stereo Search and reacting center of a
	 * bond.<BR>
	 * -BOLDorhashed flag is depending on: <BondType, BondStereo,topology>:-------------------------
	 * ------------------<BR>
	 * BOLD FLAG _TETRAHEDRON:------ <ORDINARY_BOND, DIRECTION_UPWEDGE_OUT_TO_POINT, Any>.<BR>
	 * HASHED FLAG _TETRAHEDRON:------ <ORDINARY_BOND, DIRECTION_DOWNWEDGE_OUT_TO_POINT, Any>.
	 * <p>
	 */
	public static class BondConstants {
		static final int OBJ_TYPE = ObjectTypes.BOND;
		/**
		 * a 32 bit parameter - contains the absolute line number of the atoms on both ends of the
		 * bond. Alternatively, this is just a depictation of the ties between atoms. Use these
		 * absolute values if you define your own data structure and hence do not need to find the
		 * proper atom line ids according to the list ids and the atom numbers within the specified
		 * list.
		 */
		public static final int HEADATOMS = 39;
		/**
		 * the bond type. This can be either UNSPECIFIED_BOND, UNSPECIFIED_BOND = 0, ORDINARY_BOND =
		 * 1, DOUBLE_BOND = 2, TRIPLE_BOND = 3, QUADRUPLE_BOND = 4, QUINTUPLE_BOND = 5, ANY_BOND =
		 * 9, STEREO_BOND_UP = 10, STEREO_BOND_DOWN = 11, STEREO_BOND_UNKNOWN = 12,
		 */
		public static final int BONDTYPE = 40;

		/**
		 * describes the stereo information of the bond. This can be either one of the following
		 * values: NOT_STEREO = 0x00, FIRST_SOLUTION = 0x10, SECOND_SOLUTION = 0x20, CONDENSED_ACOS
		 * = 0x30, CONDENSED_ANTI_ACOS = 0x40, BORELATIVE_FIRST_SOLUTION = 0x50,
		 * BORELATIVE_SECOND_SOLUTION = 0x60, BORELATIVE_ALTERNATIVE = 0xf0, BOABSOLUTE_FIRST = 0x70,
		 * BOABSOLUTE_SECOND = 0x80, BOABSOLUTE_ALTERNATIVE = 0xE0, BASOLUTION_FIRST = 0x90,
		 * BASOLUTION_SECOND = 0xA0.
		 */
		public static final int STEREOINFORMATION = 41;

		/**
		 * if 0, unspecified, else the bond belongs to a ring.
		 */
		public static final int CHAINORRING = 42;

		/**
		 * Specifies the topology around the HeadAtom internally of the bond. This can be either one
		 * of the following values: <UL>
		 * <LI>BONDTOPOLOGY_ANY: Any.
		 * <LI>BONDTOPOLOGY_FIRST: First solution of a bond atom.
		 * <LI>BONDTOPOLOGY_SECOND: Second solution of a bond atom.
		 * </UL>
		 */
		public static final int TOPOLOGY = 43;

		/**
		 * Specifies if the bond belongs to the reaction center. If this field is NOTREACTING_CENTER
		 * then bond does not belong to the reaction center, otherwise it does belong to the
		 * reaction center.
		 */
		public static final int REACTING_CENTER = 44;

		/**
		 * Specifies the stereo search option of the bond. This can be either STEREO_SEARCH_NONE (0)
		 * or STEREO_SEARCH_SIGN (1).
		 */
		public static final int STEREO_SEARCH = 45;

		/**
		 * Specifies whether the bond is inner or outer.
		 */
		public static final int INNERFLAG = 46;

		/**
		 * In case of generic bonds (BIS_GENERIC_BOND set in the tag element) the length range can
		 * be given by the minimum and maximum parameters.
		 */
		public static final int GENERICLENGTH = 47;

		/**
		 * Bond crossing flag
		 */
		public static final int ISBONDCROSSED = 81;

		/**
		 * Bond stereo type
		 */
		public static final int BOLD_OR_HASHED_FLAG = 82;

		/**
		 * Minimum and maximum delta coordinate difference of the two interacting atoms of the
		 * generic bond.
		 */
		public static final int GENERICDISTANCE = 206;

		/**
		 * The parameter 8 bit value of the bold flag in this special case contains the tick mark
		 * distance*2 of the line between the interacting atoms of a generic multicentric bond
		 * whereas the flags (format, 8bit) describe multicentric bond style.
		 */
		public static final int MULTICENTER_BOND = 207;

		/**
		 * Aliases of ShapeConstants values. They exist here so a bond property 5 or 88 resolves to
		 * a name, since ShapeConstants itself has no OBJ_TYPE and is never searched.
		 */
		public static final int THICKNESS = ShapeConstants.THICKNESS;
		public static final int COLOR = ShapeConstants.LINE_COLOR;

	}

	/**
	 * 
	 * Text box Can be text or OLE
	 */
	public static class TextBoxConstants {
		static final int OBJ_TYPE = ObjectTypes.TEXTBOX;
		public static final int COORDINATE = 13;
		public static final int TEXT = 21;
		public static final int FONT_COLOR = 88;
	}

	/**
	 * Only present when query atom
	 * 
	 */
	public static class SuperAtomConstants {

		/**
		 * Shares OBJ_TYPE with AtomConstants, so both classes answer lookups for atoms and
		 * overlapping values are ambiguous.
		 */
		static final int OBJ_TYPE = ObjectTypes.ATOM;
		public static final int CROSSING_BONDS = 60;
		public static final int TYPE = 23; // XNOUNSPECIFIED, XNFRAGMENT, XNLINKAGE, XNRINGSYSTEM

	}

	public static class AtomConstants {
		/**
		 * Values must stay unique within this class, or getConstantName returns whichever
		 * duplicate getFields lists first.
		 */
		static final int OBJ_TYPE = ObjectTypes.ATOM;

		public static final int OBJECT_COUNT = 2;
		public static final int IMPLICITH_DISPLAY = 98;
		public static final int IMPLICITH_POSITION = 38;
		public static final int ATOMIC_NUMBER = 23;
		public static final int SYMBOL = 232;
		public static final int COORDINATE = 22;

		public static final int ISOTOPE = 29;
		public static final int CHARGE = 27;
		public static final int RADICAL = 28;
		public static final int LABEL_MARGIN_WIDTH = 208;

		public static final int EXTRA_LABEL = 36;
		public static final int ALIAS = 25;
		public static final int ATOM_NUMBER = 26;
		public static final int VALENCE = 30;
		public static final int INDEX_POSITION = 62;
		public static final int ATOM_DISPLAY = 37;
		public static final int SUBSTITUENT_COUNT = 32;
		public static final int ATOM_LIST = 24;
		public static final int RING_BOND_COUNT = 31;
		public static final int FONT = HeaderConstants.FONT;
		public static final int COLOR = ShapeConstants.LINE_COLOR;

		public static final int ATOM_MAP = 96;

		public static final int RGROUP_ATOM = 275; // hydrogens cannot be set in this case, we should check others as well
		public static final int RGROUP_ATTACHMENT = 53;
		public static final int ATTACHMENT_BONDS = 60;

		public static final int R_ATOM_LIGAND_SWAP = 258;

		public static final int REACTION_STEREO = 80;
	}

	public static class HeaderConstants {
		static final int OBJ_TYPE = ObjectTypes.HEADER;

		public static final int MOLECULE_NAME = 64;

		public static final int FONT = 11;
		public static final int COLOR = ShapeConstants.LINE_COLOR;

		public static final int OBJECT_COUNT = 2;

		public static final int VERSION_INFORMATION = 65;
	}

	/**
	 * Attached text. UNIT, RELATIONVALUE contain crappy "%" at the beginning.
	 * 
	 */
	public static class AttachedDataConstants {
		static final int OBJ_TYPE = ObjectTypes.ATTACHED_DATA;
		public static final int TRANSPARENT = 8; // byte
		public static final int COORDINATE = 13;
		public static final int TEXTBOX = 21;
		public static final int RELATION_COUNT = 250; // number of relations
		public static final int RELATIONS = 251;
		public static final int NAME = 252; // name
		public static final int TYPE = 253;
		public static final int UNIT = 254;
		public static final int TAG_ALIGN_POSITION = 255;
		public static final int ALIGN_POSITION = 256;
	}

	public static class SgroupConstants {
		static final int OBJ_TYPE = ObjectTypes.SGROUP;

		public static final int BRACKET_TYPE = 247;
		public static final int BRACKET_WIDTH = 249;
		public static final int BRACKET_COORDINATE = 242;// Only position of bracket. Coordinated on bond atoms.

		public static final int BRACKET_THICKNESS = ShapeConstants.THICKNESS;
		public static final int BRACKET_STYLE = ShapeConstants.STYLE;
		public static final int BRACKET_LINE_COLOR = ShapeConstants.LINE_COLOR;
		public static final int BRACKET_FILL_COLOR = ShapeConstants.FILL_COLOR;

		public static final int COMPONENT_ORDER = 245; // relevant only in case of mixture! (only mixture)
		public static final int CONNECTIVITY = 241;
		public static final int REPEAT_COUNT = 244;
		public static final int SRU_LABEL = 248;
		public static final int TYPE = 54;

		public static final int SUPERATOM_TYPE = 202;
		public static final int ATTACH_POINTS = 164;
		public static final int CONTRACTED = 61;
		public static final int ALIAS = 52;
		public static final int CORRESPONDENCE = 246;
		public static final int SUPERATOM_COORDINATE = 22; // This is the middle of all used coordinates
		public static final int SUPERATOM_ATTACHMENT_BONDS = 60;
	}

	public static class SkcBracketTypes {
		public static final int SQUARE = 0;
		public static final int ROUND = 1;
	}

	public static class SgroupTypes {

		public static final int LINKNODE = 1;

		public static final int ST_SUPERATOM = 2;

		public static final int ST_SRU = 3;

		public static final int ST_MONOMER = 4;
		public static final int ST_MER = 5;
		public static final int ST_COPOLYMER = 6;

		/**
		 * SKC stuff
		 */
		public static final int ST_COPOLYMER_ALT = 7;
		public static final int ST_COPOLYMER_RAN = 8;
		public static final int ST_COPOLYMER_BLK = 9;

		public static final int ST_CROSSLINK = 10;

		public static final int ST_GRAFT = 11;
		public static final int ST_MODIFICATION = 12;
		public static final int ST_COMPONENT = 13;
		public static final int ST_MIXTURE = 14;
		public static final int ST_FORMULATION = 15;
		public static final int ST_MULTIPLE = 16;
		public static final int ST_GENERIC = 17;
		public static final int ST_ANY = 18;

		/**
		 * Accepts 2 to 18 inclusive. For example, ST_SUPERATOM (2) and ST_ANY (18) return true,
		 * while LINKNODE (1) and 0 return false.
		 */
		public static final boolean isValidSgroupType(int sgrouptype) {
			return (ST_SUPERATOM <= sgrouptype && sgrouptype <= ST_ANY);
		}
	}

	public static class RLogicConstants {
		static final int OBJ_TYPE = ObjectTypes.RLOGIC;

		public static final int POSITION = 13;
		public static final int TYPE = 50;
	}

	/**
	 * Has no OBJ_TYPE, so getConstantName skips it. If one were added, getInt on these doubles
	 * would throw and the class would be abandoned.
	 */
	public static class HelperConstants {

		/**
		 * used for SET_FOR_ROTATION and MOVE
		 */
		public static final double X_OFFSET = 1435;
		public static final double Y_OFFSET = 959;
		/**
		 * used to set reference bond length
		 */
		public static final double BONDLENGTH_SCALE_FACTOR = 129.8;

	}

	public static class ArrowConstants {
		static final int OBJ_TYPE = ObjectTypes.RXN_ARROW;

		public static final int ARROW_TYPE = 220;

		public static final int ARROW_SIZE = 229;
		public static final int ARROW_STYLE = 57;
		public static final int ARROW_DIRECTION = 56;

		public static final int REACTION_ATTACH_POINT = 48;
		public static final int POSITION = 13;
		public static final int ARROW_SHAFT_SP = 230;

	}

	/**
	 * Shared property numbers for drawn shapes, reused by alias in several classes. Without
	 * OBJ_TYPE, a name resolves only through those aliases.
	 */
	public static class ShapeConstants {
		public static final int COORDINATE = 13;
		public static final int THICKNESS = 5;
		public static final int STYLE = 9;
		public static final int LINE_COLOR = 88;
		public static final int FILL_COLOR = 89;
		public static final int CURVE = 15;
	}

	public static class LineConstants {
		static final int OBJ_TYPE = ObjectTypes.LINE;
		public static final int THICKNESS = ShapeConstants.THICKNESS;
		public static final int STYLE = 6;
		public static final int ARROW_FULL = 9;
		public static final int COORDINATE = ShapeConstants.COORDINATE;
		public static final int ARROW_ELEMENT = 56;
		public static final int ARROW_STYLE = 57;
		public static final int STYLE_ISIS = 84;
		public static final int LINE_COLOR = ShapeConstants.LINE_COLOR;
		public static final int FILL_COLOR = ShapeConstants.FILL_COLOR;
		public static final int ARROW_TYPE = ArrowConstants.ARROW_TYPE;
		public static final int ARROW_SIZES = ArrowConstants.ARROW_SIZE;
		public static final int ARROW_SPACING = ArrowConstants.ARROW_SHAFT_SP;
	}

	public static class SplineConstants {
		static final int OBJ_TYPE = ObjectTypes.SPLINE;
		public static final int THICKNESS = ShapeConstants.THICKNESS;
		public static final int STYLE = 6;
		public static final int ARROW_FULL = 9;
		public static final int COORDINATE = ShapeConstants.COORDINATE;

		public static final int POINTS = 17; // BYTE* x2
		public static final int ARROW_ELEMENT = 56;
		public static final int ARROW_STYLE = 57;
		public static final int STYLE_ISIS = 84;
		public static final int LINE_COLOR = ShapeConstants.LINE_COLOR;
		public static final int FILL_COLOR = ShapeConstants.FILL_COLOR;
		public static final int ARROW_TYPE = ArrowConstants.ARROW_TYPE;
		public static final int ARROW_SIZES = ArrowConstants.ARROW_SIZE;
		public static final int ARROW_SPACING = ArrowConstants.ARROW_SHAFT_SP;
	}

	public static class CircleArcConstants {
		static final int OBJ_TYPE = ObjectTypes.CIRCLE_ARC;
		public static final int THICKNESS = ShapeConstants.THICKNESS;
		public static final int STYLE = 6;
		public static final int ARROW_FULL = 9;
		public static final int COORDINATE = ShapeConstants.COORDINATE;

		public static final int ARROW_ELEMENT = 56;
		public static final int ARROW_STYLE = 57;
		public static final int STYLE_ISIS = 84;
		public static final int LINE_COLOR = ShapeConstants.LINE_COLOR;
		public static final int FILL_COLOR = ShapeConstants.FILL_COLOR;
		public static final int ARC_ANGLE = 205;
		public static final int ARROW_TYPE = ArrowConstants.ARROW_TYPE;
		public static final int ARROW_SIZES = ArrowConstants.ARROW_SIZE;
		public static final int ARROW_SPACING = ArrowConstants.ARROW_SHAFT_SP;
	}

	public static class CXNConstants {
		/**
		 * Matches every type in getConstantName. The values start at 9000, above every other
		 * constant here (the highest is 275), so they do not collide with format properties.
		 */
		static final int OBJ_TYPE = ObjectTypes.CXN_CONSTANTS;
		public static final int IGNORE = 9000;
		public static final int ATTACHMENT_ORDER = 9001; // rnum_parsed bond numbers as int

		public static final int BOND_ATTACHMENT_NUMBER1 = 9002; // rnum_parsed bond numbers as int
		public static final int BOND_ATTACHMENT_NUMBER2 = 9003;
		public static final int CROSSING_BOND = 9004;
		public static final int SGROUP_ATTACHMENT_POINT = 9005;
		public static final int LINKNODE = 9006;
		public static final int PARSED = 9007;
		public static final int HASDATA = 9008;
		public static final int ORENHANCEDSTEREO = 9009;
		public static final int ANDENHANCEDSTEREO = 9010;
		public static final int ABSENHANCEDSTEREO = 9011;
		public static final int MULTICENTER_MEMBER = 9012;
		public static final int MULTICENTER_RELATED = 9013;
		public static final int LEAVING_GROUP = 9014;
		public static final int LEAVING_GROUP_RELATED = 9015; // related atom
		public static final int INDEX_IN_MOLECULE = 9016;
	}

}
