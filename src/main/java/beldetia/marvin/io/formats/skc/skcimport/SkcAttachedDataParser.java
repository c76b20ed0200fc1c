/*
 * Builds one attached-data entry (name, value, position and the atoms it refers to) from an skc
 * tree node and adds it through an AttachedDataBuilder. The three constructors differ only in
 * where that builder comes from: an S-group builder, an expanded abbreviation builder or the
 * molecule builder itself. pBuilder is used only by the third constructor. parse walks the node's
 * properties in iterator order, dispatches four known keys, ignores the rest and then calls add.
 * The atoms map resolves indexes found in relations to atom objects.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.util.Iterator;
import java.util.Map;

/**
 *  Tool to read attached text, name, property data objects from a skc file.
 *
 * @param <A>  the class used for atoms
 * @param <B>  the class used for bonds
 */
public class SkcAttachedDataParser<A, B> {

	private final transient AttachedDataBuilder<A> builder;
	/**
	 * Reference to atoms in the molecule, needed for property relations
	 */
	private final transient Map<Integer, A> atoms;
	private final transient SkcTreeNode node;

	public SkcAttachedDataParser(final MoleculeBuilder<A, B> pBuilder,
			final Map<Integer, A> atoms,
			final SkcTreeNode node,
			final SgroupBuilder<A, B> sgroupBuilder) {

		this.builder = sgroupBuilder.createAttachedDataBuilder();
		this.atoms = atoms;
		this.node = node;
	}

	public SkcAttachedDataParser(final MoleculeBuilder<A, B> pBuilder,
			final Map<Integer, A> atoms,
			final SkcTreeNode node,
			final ExpandedAbbreviationBuilder<A, B> abbrevBuilder) {

		this.builder = abbrevBuilder.createAttachedDataBuilder();
		this.atoms = atoms;
		this.node = node;
	}

	public SkcAttachedDataParser(
			final MoleculeBuilder<A, B> pBuilder,
			final Map<Integer, A> atoms,
			final SkcTreeNode node) {
		this.builder = pBuilder.createAttachedDataBuilder();
		this.atoms = atoms;
		this.node = node;
	}

	/**
	 * Constructs an attached data object and adds it to the molecule implementation
	 */
	public void parse() {
		Map.Entry<Integer, byte[]> entry;
		for (Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator(); propertyIterator.hasNext();) {
			entry = propertyIterator.next();
			switch (entry.getKey()) {
				case 251:
					parseRelations(entry.getValue());
					break;
				case 13:
					parsePosition(entry.getValue());
					break;
				case 21:
					parseText(entry.getValue());
					break;
				case 252:
					parseName(entry.getValue());
					break;
				default:
					break;
			}
		}
		builder.add();
	}

	private void parseRelations(final byte[] values) {
        // Relations and context are worked out from the parent node, because the referenced atoms
        // belong to it.
        Map<Integer, AttachedDataBuilder.ContextType> relations = SkcParserUtil.parseRelations(node.getParent(), values);
        final AttachedDataBuilder.ContextType context = SkcParserUtil.checkContext(node.getParent(), relations);
        builder.setContext(context);
        // Only ATOM relations add members here; other context types only influence the context set
        // above.
        for (Integer index : relations.keySet()) {
            if (relations.get(index) == AttachedDataBuilder.ContextType.ATOM) {
                builder.addAtom(atoms.get(index));
            }
        }
	} 

	private void parsePosition(final byte[] values) {
		// Unlike atom coordinates, these are two-byte integers at bytes 0-1 and 2-3, not float bit
		// patterns.
		final double xCoord = ConversionUtil.joinToInt(values, 0, 2);
		final double yCoord = ConversionUtil.joinToInt(values, 2, 4);
		final DPoint3 coord = SkcParserUtil.scale(xCoord, yCoord, 0);
		builder.setCoordinates(coord.x, coord.y);
	}

	private void parseText(final byte[] values) {
        // Bytes 14-15 hold the text length, and the text itself starts at offset 63.
        final int textSize = (int) ConversionUtil.joinToInt(values, 14, 16);
        String text = SkcParserUtil.readDataText(values, 63, textSize);
        // For example, "a = 5" sets tag 'a' and leaves "5".
        if (text.indexOf('=') == 2) { //Tag specified
            builder.setTag(text.charAt(0));
            text = text.substring(4);
        }
        // Each operator prefix is removed together with one following separator character, so
        // "between 1 and 5" leaves "1 and 5". Two-character operators are tested before ">" and
        // "<", so ">= 3" yields GREATEROREQUAL and "3".
        if (text.indexOf("between") == 0) {
            builder.setQueryOperator(AttachedDataBuilder.OperatorType.BETWEEN);
            text = text.substring(8);
        } else if (text.indexOf("contains") == 0) {
            builder.setQueryOperator(AttachedDataBuilder.OperatorType.CONTAINS);
            text = text.substring(9);
        } else if (text.indexOf("like") == 0) {
            builder.setQueryOperator(AttachedDataBuilder.OperatorType.LIKE);
            text = text.substring(5);
        } else if (text.indexOf(">=") == 0) {
            builder.setQueryOperator(AttachedDataBuilder.OperatorType.GREATEROREQUAL);
            text = text.substring(3);
        } else if (text.indexOf("<=") == 0) {
            builder.setQueryOperator(AttachedDataBuilder.OperatorType.LESSOREQUAL);
            text = text.substring(3);
        } else if (text.indexOf("<>") == 0) {
            builder.setQueryOperator(AttachedDataBuilder.OperatorType.LESSGREATER);
            text = text.substring(3);
        } else if (text.indexOf('>') == 0) {
            builder.setQueryOperator(AttachedDataBuilder.OperatorType.GREATER);
            text = text.substring(2);
        } else if (text.indexOf('<') == 0) {
            builder.setQueryOperator(AttachedDataBuilder.OperatorType.LESS);
            text = text.substring(2);
        }
        // Whatever remains after the tag and operator are removed becomes the value; if there is
        // no operator, the whole text is kept.
        builder.setValue(text);
	}

	private void parseName(final byte[] values) {
		String name = SkcParserUtil.readString(values);
		builder.setName(name);
	}
}
