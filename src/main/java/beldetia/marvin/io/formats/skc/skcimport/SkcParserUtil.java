package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AttachedDataBuilder.ContextType;
import beldetia.marvin.io.formats.skc.utils.CoordinateReader;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the SKC parsers: tree checks, marking of the nodes with the CXN properties
 * ({@link Constants.CXNConstants}) before the parsers read them, and decoding of the record
 * bytes.
 * <p>
 * Record layouts read here: strings start with their length byte; coordinates are
 * little-endian floats (atoms) or signed shorts (shapes); a list of node references
 * (crossing bonds, relations) is a count byte followed by 2 byte child indices of the parent
 * node; an attachment record (164) is a count byte, a flag byte and 7 bytes for each
 * attachment: crossing bond index (2), atom index (2), label character, order and a flag
 * that is 1 if the atom index refers to a fragment.
 */
public final class SkcParserUtil {

    /** SKC drawing units of one standard bond length. */
    private static final double SKC_BOND_LENGTH = Constants.HelperConstants.BONDLENGTH_SCALE_FACTOR;
    /** Bond length of the structure model. */
    private static final double BOND_LENGTH = 1.54;
    /** Line width (in structure model units) of one SKC width unit. */
    private static final double THICKNESS_SCALE = 0.0625;
    /**
     * Written into the 2 byte slot of a crossing bond that leads to no leaving group. Both of its
     * bytes are 0xFF.
     */
    private static final int NO_INDEX = 65535;

    private SkcParserUtil() {
    }

    // ---- tree checks --------------------------------------------------------------------

    /** A node with a reaction arrow among its children holds a reaction. */
    public static boolean isItReaction(SkcTreeNode node) {
        return !node.getChildrenWithType(Constants.ObjectTypes.RXN_ARROW).isEmpty();
    }

    /** A node holds a Markush structure if it has R-group definitions or R-logic. */
    public static boolean isItMarkushStructure(SkcTreeNode node) {
        for (SkcTreeNode child : node.getChildren()) {
            // && binds tighter than ||, so R-logic alone is enough, while a molecule child counts
            // only if it has an R-group definition.
            if (child.getType() == Constants.ObjectTypes.RLOGIC
                    || child.getType() == Constants.ObjectTypes.MOLECULE
                    && child.hasProperty(Constants.MoleculeConstants.RGROUP_DEFINITION)) {
                return true;
            }
        }
        return false;
    }

    /** The index of the node among the children of its parent, -1 for the root. */
    public static int getNodeIndex(SkcTreeNode node) {
        return node.getParent() == null ? -1 : node.getParent().getChildren().indexOf(node);
    }

    // ---- marking ------------------------------------------------------------------------

    /**
     * A bond with a multicenter property (207) joins its first head atom to the center of the
     * atoms listed in the property (count byte, 2 byte indices). The bond is ignored, the
     * members get the bond's index (9012), the head atom lists it among its related
     * multicenters (9013: count byte, 1 byte indices).
     */
    public static void markSimpleMultiCenters(SkcTreeNode mol) {
        for (int i = 0; i < mol.getChildCount(); i++) {
            SkcTreeNode bond = mol.getChild(i);
            if (bond.getType() != Constants.ObjectTypes.BOND
                    || !bond.hasProperty(Constants.BondConstants.MULTICENTER_BOND)) {
                continue;
            }
            // The bond itself is excluded; what it stands for is kept in the member and head atom
            // marks below.
            bond.addProperty(Constants.CXNConstants.IGNORE, null);
            for (int member : getCrossingBondIndices(bond.getProperty(Constants.BondConstants.MULTICENTER_BOND))) {
                // Each member gets the bond's child index as a single byte, so only the low 8 bits
                // of i are kept.
                mol.getChild(member).addProperty(Constants.CXNConstants.MULTICENTER_MEMBER, new byte[]{(byte) i});
            }
            // The head atom is the first 2 byte index of the bond's head atom record.
            SkcTreeNode related = mol.getChild(ConversionUtil.joinToInt(bond.getProperty(Constants.BondConstants.HEADATOMS), 0, 2));
            byte[] old = related.getProperty(Constants.CXNConstants.MULTICENTER_RELATED);
            // Grows the list by one byte. A new list starts as {0, 0} and becomes {1, i}. An
            // existing {1, 4} with i = 9 becomes {2, 4, 9}.
            byte[] list = Arrays.copyOf(old == null ? new byte[1] : old, old == null ? 2 : old.length + 1);
            list[0]++;
            list[list.length - 1] = (byte) i;
            related.addProperty(Constants.CXNConstants.MULTICENTER_RELATED, list);
        }
    }

    /**
     * A link node S-group (type 1) marks the atoms of its attachment record with its repeat
     * count (9006).
     */
    public static void markLinkNodes(SkcTreeNode mol) {
        for (SkcTreeNode sgroup : mol.getChildrenWithType(Constants.ObjectTypes.SGROUP)) {
            if (sgroup.hasProperty(Constants.SgroupConstants.TYPE)
                    && ConversionUtil.joinToInt(sgroup.getProperty(Constants.SgroupConstants.TYPE)) == Constants.SgroupTypes.LINKNODE
                    && sgroup.hasProperty(Constants.SgroupConstants.ATTACH_POINTS)) {
                byte[] repeat = sgroup.getProperty(Constants.SgroupConstants.REPEAT_COUNT);
                for (int[] entry : readAttachments(sgroup.getProperty(Constants.SgroupConstants.ATTACH_POINTS))) {
                    mol.getChild(entry[1]).addProperty(Constants.CXNConstants.LINKNODE, repeat == null ? new byte[]{1} : repeat);
                }
                sgroup.addProperty(Constants.CXNConstants.PARSED, null);
            }
        }
    }

    /**
     * Attached data related to an S-group is read with the S-group: the data node is marked
     * parsed (9007), the S-group lists the data node indices (9008, 2 bytes each).
     */
    public static void markAttachedDataForSgroups(SkcTreeNode mol) {
        for (int i = 0; i < mol.getChildCount(); i++) {
            SkcTreeNode data = mol.getChild(i);
            if (data.getType() != Constants.ObjectTypes.ATTACHED_DATA
                    || !data.hasProperty(Constants.AttachedDataConstants.RELATIONS)) {
                continue;
            }
            // The relations keep their record order.
            Map<Integer, ContextType> relations = parseRelations(mol, data.getProperty(Constants.AttachedDataConstants.RELATIONS));
            for (Map.Entry<Integer, ContextType> e : relations.entrySet()) {
                if (e.getValue() == ContextType.GROUP) {
                    SkcTreeNode sgroup = mol.getChild(e.getKey());
                    byte[] old = sgroup.getProperty(Constants.CXNConstants.HASDATA);
                    // Appends i as a 2 byte index, low byte first. For example, i = 300 appends
                    // 0x2C, 0x01.
                    byte[] list = old == null ? new byte[2] : Arrays.copyOf(old, old.length + 2);
                    list[list.length - 2] = (byte) i;
                    list[list.length - 1] = (byte) (i >> 8);
                    sgroup.addProperty(Constants.CXNConstants.HASDATA, list);
                    // Only data related to at least one S-group is marked. Data related only to
                    // atoms or bonds stays unmarked.
                    data.addProperty(Constants.CXNConstants.PARSED, null);
                }
            }
        }
    }

    /**
     * Attached data with the text "abs", "andN"/"&amp;N" or "orN" related to atoms gives the
     * enhanced stereo group of those atoms (9011, 9010, 9009 with the group number); the
     * data node is marked parsed.
     */
    public static void markEnchancedStereo(SkcTreeNode mol) {
        for (SkcTreeNode data : mol.getChildrenWithType(Constants.ObjectTypes.ATTACHED_DATA)) {
            byte[] text = data.getProperty(Constants.AttachedDataConstants.TEXTBOX);
            byte[] rel = data.getProperty(Constants.AttachedDataConstants.RELATIONS);
            // The text starts at offset 63, and its length is the 2 byte value at 14. A record
            // shorter than 63 bytes has no text.
            if (text == null || rel == null || text.length < 63) {
                continue;
            }
            // Trimmed and lower-cased, so "ABS " and "And1" also match.
            String label = readDataText(text, 63, ConversionUtil.joinToInt(text, 14, 16)).trim().toLowerCase();
            int key;
            String number;
            if (label.equals("abs")) {
                key = Constants.CXNConstants.ABSENHANCEDSTEREO;
                number = "0";
            } else if (label.matches("(and|&)\\d+")) {
                key = Constants.CXNConstants.ANDENHANCEDSTEREO;
                // Keeps only the digits: "&1" gives "1" and "and12" gives "12".
                number = label.replaceAll("\\D", "");
            } else if (label.matches("or\\d+")) {
                key = Constants.CXNConstants.ORENHANCEDSTEREO;
                number = label.substring(2);
            } else {
                continue;
            }
            for (Map.Entry<Integer, ContextType> e : parseRelations(mol, rel).entrySet()) {
                if (e.getValue() == ContextType.ATOM) {
                    // The group number is stored in one byte, so only its low 8 bits are kept:
                    // "and300" gives 44.
                    mol.getChild(e.getKey()).addProperty(key, new byte[]{(byte) Integer.parseInt(number)});
                }
            }
            // Marked parsed even when none of the relations is an atom.
            data.addProperty(Constants.CXNConstants.PARSED, null);
        }
    }

    /**
     * A leaving group is an atom (not an R-atom) of the molecule that has a single crossing
     * bond record (60) and either no children or a contracted "LGRP" S-group. When the
     * crossing bond joins it to an abbreviation, the leaving group and the bond are
     * excluded from the molecule (9014, 9000) and the abbreviation lists, in the order of its
     * crossing bonds, the index of the leaving group or 65535 (9015).
     */
    public static void markLeavingGroups(SkcTreeNode mol) {
        for (int i = 0; i < mol.getChildCount(); i++) {
            SkcTreeNode abbrev = mol.getChild(i);
            // Only atoms with children can be abbreviations, and an atom that is itself a leaving
            // group is never treated as one.
            if (abbrev.getType() != Constants.ObjectTypes.ATOM || abbrev.getChildCount() == 0 || isLeavingGroup(abbrev)) {
                continue;
            }
            // Without a crossing bond record, the record is built from the parent's bonds.
            byte[] crossing = abbrev.hasProperty(Constants.SuperAtomConstants.CROSSING_BONDS)
                    ? abbrev.getProperty(Constants.SuperAtomConstants.CROSSING_BONDS) : findCrossingBonds(abbrev);
            List<Integer> bonds = getCrossingBondIndices(crossing);
            byte[] related = new byte[2 * bonds.size()];
            boolean found = false;
            for (int k = 0; k < bonds.size(); k++) {
                SkcTreeNode bond = mol.getChild(bonds.get(k));
                byte[] head = bond.getProperty(Constants.BondConstants.HEADATOMS);
                int a1 = ConversionUtil.joinToInt(head, 0, 2);
                // If the first head atom is not this abbreviation, the first head atom is the
                // other end.
                int other = a1 == i ? ConversionUtil.joinToInt(head, 2, 4) : a1;
                int value = NO_INDEX;
                if (isLeavingGroup(mol.getChild(other))) {
                    mol.getChild(other).addProperty(Constants.CXNConstants.LEAVING_GROUP, null);
                    bond.addProperty(Constants.CXNConstants.IGNORE, null);
                    value = other;
                    found = true;
                }
                // Every crossing bond gets a slot in record order, so this list stays aligned with
                // the crossing bond record. NO_INDEX fills the slots with no leaving group.
                related[2 * k] = (byte) value;
                related[2 * k + 1] = (byte) (value >> 8);
            }
            // The list is stored only if at least one leaving group was found.
            if (found) {
                abbrev.addProperty(Constants.CXNConstants.LEAVING_GROUP_RELATED, related);
            }
        }
    }

    private static boolean isLeavingGroup(SkcTreeNode node) {
        byte[] crossing = node.getProperty(Constants.AtomConstants.ATTACHMENT_BONDS);
        byte[] atno = node.getProperty(Constants.AtomConstants.ATOMIC_NUMBER);
        // A 3 byte record holds exactly one crossing bond: the count byte plus one 2 byte index.
        if (node.getType() != Constants.ObjectTypes.ATOM || crossing == null || crossing.length != 3
                || atno != null && ConversionUtil.joinToInt(atno, 0, 2) == 275) {
            return false;
        }
        for (SkcTreeNode sgroup : node.getChildrenWithType(Constants.ObjectTypes.SGROUP)) {
            byte[] type = sgroup.getProperty(Constants.SgroupConstants.SUPERATOM_TYPE);
            if (type != null && readString(type).equals("LGRP")) {
                return true;
            }
        }
        // Without an LGRP S-group, only an atom with no children counts.
        return node.getChildCount() == 0;
    }

    // ---- abbreviations ------------------------------------------------------------------

    /**
     * Marks the attachment atoms of the abbreviation: the first <code>attachBondSize</code>
     * attachments of the record belong to the crossing bonds in their order. Each attachment
     * atom gets its attachment orders (9001, one byte each).
     *
     * @return the child index of the attachment atom of each crossing bond
     */
    public static List<Integer> markAbbreviationAttachmentPoints(SkcTreeNode node, byte[] attachmentPoints, int attachBondSize) {
        List<Integer> result = new ArrayList<>();
        List<int[]> entries = readAttachments(attachmentPoints);
        // Attachments beyond attachBondSize are skipped. Fewer attachments than bonds gives a
        // shorter result.
        for (int k = 0; k < Math.min(attachBondSize, entries.size()); k++) {
            int[] entry = entries.get(k);
            SkcTreeNode atom = node.getChild(entry[1]);
            byte[] old = atom.getProperty(Constants.CXNConstants.ATTACHMENT_ORDER);
            byte[] orders = old == null ? new byte[1] : Arrays.copyOf(old, old.length + 1);
            // An order of 0 or less falls back to the 1-based position, so a third attachment with
            // no order gets 3. The order byte is signed, so values 128 to 255 also fall back.
            orders[orders.length - 1] = (byte) (entry[2] > 0 ? entry[2] : k + 1);
            atom.addProperty(Constants.CXNConstants.ATTACHMENT_ORDER, orders);
            result.add(entry[1]);
        }
        return result;
    }

    /** The attachments of an attachment record: {bond, atom, order, fragment flag}. */
    private static List<int[]> readAttachments(byte[] values) {
        List<int[]> result = new ArrayList<>();
        // An empty record gives no attachments. Byte 1 is the flag byte, so entries start at 2.
        int count = values.length == 0 ? 0 : values[0] & 0xFF;
        // Only complete 7 byte entries are read, even when the count claims more.
        for (int i = 0, pos = 2; i < count && pos + 7 <= values.length; i++, pos += 7) {
            result.add(new int[]{ConversionUtil.joinToInt(values, pos, pos + 2),
                    ConversionUtil.joinToInt(values, pos + 2, pos + 4), values[pos + 5], values[pos + 6]});
        }
        return result;
    }

    /** The bonds of the parent that join the node to another node, as a crossing bond record. */
    public static byte[] findCrossingBonds(SkcTreeNode node) {
        SkcTreeNode parent = node.getParent();
        int index = getNodeIndex(node);
        List<Integer> bonds = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            byte[] head = parent.getChild(i).getProperty(Constants.BondConstants.HEADATOMS);
            if (parent.getChild(i).getType() == Constants.ObjectTypes.BOND && head != null
                    && (ConversionUtil.joinToInt(head, 0, 2) == index) != (ConversionUtil.joinToInt(head, 2, 4) == index)) {
                bonds.add(i);
            }
        }
        byte[] result = new byte[1 + 2 * bonds.size()];
        // The count is kept in one byte.
        result[0] = (byte) bonds.size();
        for (int k = 0; k < bonds.size(); k++) {
            // Each index is written low byte first, in the layout getCrossingBondIndices reads.
            result[1 + 2 * k] = (byte) (int) bonds.get(k);
            result[2 + 2 * k] = (byte) (bonds.get(k) >> 8);
        }
        return result;
    }

    /** The indices of a count byte + 2 byte index list. */
    public static List<Integer> getCrossingBondIndices(byte[] values) {
        List<Integer> result = new ArrayList<>();
        // Reads no more entries than the count byte says and stops when the bytes run out. An
        // empty array gives an empty list.
        for (int i = 1; i + 1 < values.length && result.size() < (values[0] & 0xFF); i += 2) {
            result.add(ConversionUtil.joinToInt(values, i, i + 2));
        }
        return result;
    }

    /**
     * Points the crossing bonds of a wrong abbreviation (node, at nodeIndex in its parent) to
     * the attachment atoms they belong to, at the indices {@link #liftAtoms} gives them.
     *
     * @return the new parent index of each attachment atom by its child index
     */
    public static Map<Integer, Integer> fixWrongAbbreviationNodes(List<Integer> attachmentAtomIndices,
            List<Integer> crossingBondIndices, SkcTreeNode node, int nodeIndex) {
        // Must be computed before liftAtoms runs. After the atoms are appended, the parent's child
        // count has grown and the numbering would shift.
        Map<Integer, Integer> lifted = liftedIndices(node);
        Map<Integer, Integer> result = new HashMap<>();
        SkcTreeNode parent = node.getParent();
        for (int k = 0; k < Math.min(attachmentAtomIndices.size(), crossingBondIndices.size()); k++) {
            int atom = attachmentAtomIndices.get(k);
            int newIndex = lifted.get(atom);
            SkcTreeNode bond = parent.getChild(crossingBondIndices.get(k));
            // The record is copied and the copy replaces it, so the stored array is not changed in
            // place.
            byte[] head = bond.getProperty(Constants.BondConstants.HEADATOMS).clone();
            // Replaces whichever end refers to the abbreviation. If the first end is not
            // nodeIndex, the second end is replaced.
            int at = ConversionUtil.joinToInt(head, 0, 2) == nodeIndex ? 0 : 2;
            head[at] = (byte) newIndex;
            head[at + 1] = (byte) (newIndex >> 8);
            bond.addProperty(Constants.BondConstants.HEADATOMS, head);
            result.put(atom, newIndex);
        }
        return result;
    }

    /** The parent indices the atom children of the node get when appended to the parent. */
    private static Map<Integer, Integer> liftedIndices(SkcTreeNode node) {
        Map<Integer, Integer> result = new HashMap<>();
        // Numbering starts at the parent's current child count. For example, 10 parent children
        // and node children {atom, bond, atom} give {0: 10, 2: 11}.
        int next = node.getParent().getChildCount();
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).getType() == Constants.ObjectTypes.ATOM) {
                result.put(i, next++);
            }
        }
        return result;
    }

    /**
     * Appends the atom children of the node to its parent.
     *
     * @return the new parent index of each atom by its child index
     */
    public static Map<Integer, Integer> liftAtoms(SkcTreeNode node) {
        Map<Integer, Integer> result = liftedIndices(node);
        for (int i = 0; i < node.getChildCount(); i++) {
            // Atoms are appended in child order, the same order liftedIndices numbers them, so the
            // returned map matches the new positions.
            if (result.containsKey(i)) {
                node.getParent().addChild(node.getChild(i));
            }
        }
        return result;
    }

    /** Appends the bond children of the node to its parent, with their atoms mapped by indices. */
    public static void liftBonds(SkcTreeNode node, Map<Integer, Integer> indices) {
        SkcTreeNode parent = node.getParent();
        // Iterates over a copy of the bond list.
        for (SkcTreeNode bond : new ArrayList<>(node.getChildrenWithType(Constants.ObjectTypes.BOND))) {
            byte[] head = bond.getProperty(Constants.BondConstants.HEADATOMS).clone();
            // Both ends are remapped, so the map must contain both atoms of every bond, as the map
            // from liftAtoms does.
            for (int at = 0; at < 4; at += 2) {
                int newIndex = indices.get(ConversionUtil.joinToInt(head, at, at + 2));
                head[at] = (byte) newIndex;
                head[at + 1] = (byte) (newIndex >> 8);
            }
            bond.addProperty(Constants.BondConstants.HEADATOMS, head);
            parent.addChild(bond);
        }
    }

    // ---- attached data ------------------------------------------------------------------

    /** The related nodes of a relation list (count byte + 2 byte indices) by their kind. */
    public static Map<Integer, ContextType> parseRelations(SkcTreeNode parent, byte[] values) {
        Map<Integer, ContextType> result = new LinkedHashMap<>();
        // Related nodes that are not an atom, a bond or an S-group count as the molecule.
        for (int index : getCrossingBondIndices(values)) {
            switch (parent.getChild(index).getType()) {
                case Constants.ObjectTypes.ATOM:
                    result.put(index, ContextType.ATOM);
                    break;
                case Constants.ObjectTypes.BOND:
                    result.put(index, ContextType.BOND);
                    break;
                case Constants.ObjectTypes.SGROUP:
                    result.put(index, ContextType.GROUP);
                    break;
                default:
                    result.put(index, ContextType.MOLECULE);
            }
        }
        return result;
    }

    /**
     * The context of the relations: the molecule if there are none or they cover all atoms
     * of the parent, else the kind of the first related node.
     */
    public static ContextType checkContext(SkcTreeNode parent, Map<Integer, ContextType> relations) {
        int atoms = parent.getChildrenWithType(Constants.ObjectTypes.ATOM).size();
        // The molecule context applies when every atom child is related: 5 of 5 related atoms
        // gives MOLECULE, 4 of 5 does not. The atoms > 0 check means a parent with no atoms never
        // matches by this count.
        if (relations.isEmpty() || atoms > 0 && atoms == Collections.frequency(relations.values(), ContextType.ATOM)) {
            return ContextType.MOLECULE;
        }
        // The first related node in record order.
        return relations.values().iterator().next();
    }

    // ---- decoding -----------------------------------------------------------------------

    /** The bond type of an SKC bond type number. */
    public static BondType convertBondNumberToBondType(int number) {
        return BondType.createBondType(number);
    }

    /** A color record: red, green, blue bytes. */
    public static Color parseColor(byte[] values) {
        // Masking keeps byte values 128 to 255 positive, as Color needs the range 0 to 255.
        return new Color(values[0] & 0xFF, values[1] & 0xFF, values[2] & 0xFF);
    }

    /**
     * A font record: the name (22 bytes, zero terminated), at 32 the style (bit 0 bold, bit 1
     * italic) and at 33 the size in tenth points.
     */
    public static Font parseFont(byte[] values) {
        // Only bits 0 and 1 are kept. Records of 32 bytes or fewer get a plain style.
        int style = values.length > 32 ? values[32] & 3 : 0;
        // The 2 byte size at 33 is in tenths of a point, and integer division drops the fraction:
        // 120 gives 12 and 95 gives 9. Shorter records get size 10.
        int size = values.length > 34 ? ConversionUtil.joinToInt(values, 33, 35) / 10 : 10;
        return new Font(readFont(Arrays.copyOfRange(values, 0, Math.min(22, values.length))),
                (style & 1) * Font.BOLD | (style >> 1) * Font.ITALIC, size);
    }

    /** A zero terminated font name. */
    public static String readFont(byte[] values) {
        int end = 0;
        while (end < values.length && values[end] != 0) {
            end++;
        }
        // ISO-8859-1 maps each byte to one character.
        return new String(values, 0, end, StandardCharsets.ISO_8859_1).trim();
    }

    /** A string led by its length byte. */
    public static String readString(byte[] values) {
        // The length byte is clamped to the bytes present, so a length of 10 in a 5 byte array
        // reads 4 characters.
        int length = values.length == 0 ? 0 : Math.min(values[0] & 0xFF, values.length - 1);
        return new String(values, 1, length, StandardCharsets.ISO_8859_1);
    }

    /** The molecule name of the header, or null. */
    public static String readMoleculeName(SkcTreeNode root) {
        byte[] name = root.getProperty(Constants.HeaderConstants.MOLECULE_NAME);
        return name == null ? null : readString(name);
    }

    /** The <code>length</code> characters of a text record from <code>offset</code>, with line ends as \n. */
    public static String readDataText(byte[] values, int offset, int length) {
        int end = Math.min(values.length, offset + length);
        return new String(values, offset, Math.max(0, end - offset), StandardCharsets.ISO_8859_1)
                .replace("\r\n", "\n").replace('\r', '\n');
    }

    /** The style index of each character of a text record, stored after the characters. */
    public static int[] readTextSyteIndexes(byte[] values, int offset, int length) {
        // One style byte per character follows the characters. A record that is cut short gives
        // fewer entries.
        int from = Math.min(values.length, offset + length);
        int to = Math.min(values.length, offset + 2 * length);
        int[] result = new int[to - from];
        for (int i = 0; i < result.length; i++) {
            result[i] = values[from + i] & 0xFF;
        }
        return result;
    }

    /** Bracket corners: signed short x, y pairs. */
    public static DPoint3[] parseBracketCoordinates(byte[] values) {
        // Each corner takes 4 bytes; trailing bytes that do not fill a corner are ignored.
        DPoint3[] result = new DPoint3[values.length / 4];
        for (int i = 0; i < result.length; i++) {
            result[i] = scale(CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 4 * i, 4 * i + 2)),
                    CoordinateReader.bytesToShort(Arrays.copyOfRange(values, 4 * i + 2, 4 * i + 4)), 0);
        }
        return result;
    }

    /** An S-group has its own bracket drawn if its bracket corners are not all the same point. */
    public static boolean hasDifferentBracketCoordinates(SkcTreeNode node) {
        byte[] values = node.getProperty(Constants.SgroupConstants.BRACKET_COORDINATE);
        if (values == null || values.length < 8) {
            return false;
        }
        // Each later corner is compared with the first corner. Fewer than two corners gives false.
        for (int i = 4; i + 4 <= values.length; i += 4) {
            if (!Arrays.equals(Arrays.copyOfRange(values, 0, 4), Arrays.copyOfRange(values, i, i + 4))) {
                return true;
            }
        }
        return false;
    }

    // ---- scaling ------------------------------------------------------------------------

    /** SKC drawing coordinates (y downwards) to structure coordinates (y upwards). */
    public static DPoint3 scale(double x, double y, int z) {
        double f = BOND_LENGTH / SKC_BOND_LENGTH;
        // y is negated because SKC y grows downwards. One SKC bond length maps to 1.54.
        return new DPoint3(x * f, -y * f, z * f);
    }

    public static double scaleBondThickness(double thickness) {
        // For example, 16 SKC width units give 1.0.
        return thickness * THICKNESS_SCALE;
    }

    public static double scaleThickness(int thickness) {
        return thickness * THICKNESS_SCALE;
    }
}
