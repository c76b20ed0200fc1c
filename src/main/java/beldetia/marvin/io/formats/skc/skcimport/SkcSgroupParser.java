/*
 * Builds one S-group of a molecule from its SKC node. parse maps the type code to an SgroupType,
 * adds the atoms named by the attachment record, sets a subscript, and reads each linked
 * attached-data node against the same S-group builder. Only then does it call add, so everything
 * must be set before that last call. The atoms and mols maps, filled by the caller, translate
 * record indices into atoms that are already built: single atoms, or all the atoms of a fragment.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.SgroupType;
import beldetia.util.ConversionUtil;

import java.util.Collection;
import java.util.Map;

/**
 * Reads an S-group (not a contracted abbreviation) of a molecule. Its atoms are the atoms
 * and fragments of its attachment record; its subscript is the SRU label, the alias or the
 * repeat count; attached data related to it (9008) is read with it.
 */
public class SkcSgroupParser<A, B> {

    private final transient SkcTreeNode node;
    private final transient MoleculeBuilder<A, B> molBuilder;
    private final transient Map<Integer, A> atoms;
    private final transient Map<Integer, Collection<A>> mols;

    public SkcSgroupParser(SkcTreeNode node, MoleculeBuilder<A, B> builder, Map<Integer, A> atoms,
            Map<Integer, B> bonds, Map<Integer, Collection<A>> mols) {
        this.node = node;
        this.molBuilder = builder;
        this.atoms = atoms;
        this.mols = mols;
    }

    public void parse() {
        int type = ConversionUtil.joinToInt(node.getProperty(Constants.SgroupConstants.TYPE));
        SgroupBuilder<A, B> builder = molBuilder.createSgroupBuilder(toSgroupType(type));
        byte[] attachments = node.getProperty(Constants.SgroupConstants.ATTACH_POINTS);
        // The first byte, read unsigned, is the entry count; a missing or empty record gives zero
        // entries.
        int count = attachments == null || attachments.length == 0 ? 0 : attachments[0] & 0xFF;
        // Entries are 7 bytes each, starting at byte 2. The pos + 7 check stops before an entry
        // that would run past the array, so a count of 3 with 16 bytes reads only the entries at 2
        // and 9.
        for (int i = 0, pos = 2; i < count && pos + 7 <= attachments.length; i++, pos += 7) {
            int index = ConversionUtil.joinToInt(attachments, pos + 2, pos + 4);
            // Byte 6 of an entry set to 1 marks the index as a fragment, and all its atoms are
            // added; otherwise the index names one atom. An index found in neither map is skipped.
            if (attachments[pos + 6] == 1 && mols.containsKey(index)) {
                mols.get(index).forEach(builder::addAtom);
            } else if (atoms.containsKey(index)) {
                builder.addAtom(atoms.get(index));
            }
        }
        // The SRU label wins over the alias. The repeat count, written as a decimal string, is
        // used only when neither is present.
        byte[] label = node.hasProperty(Constants.SgroupConstants.SRU_LABEL)
                ? node.getProperty(Constants.SgroupConstants.SRU_LABEL) : node.getProperty(Constants.SgroupConstants.ALIAS);
        if (label != null) {
            builder.setSubscript(SkcParserUtil.readString(label));
        } else if (node.hasProperty(Constants.SgroupConstants.REPEAT_COUNT)) {
            builder.setSubscript(String.valueOf(ConversionUtil.joinToInt(node.getProperty(Constants.SgroupConstants.REPEAT_COUNT))));
        }
        byte[] data = node.getProperty(Constants.CXNConstants.HASDATA);
        // Each pair of bytes gives the id of a sibling of this node that holds attached data; an
        // odd trailing byte is ignored.
        for (int i = 0; data != null && i + 1 < data.length; i += 2) {
            new SkcAttachedDataParser<>(molBuilder, atoms, node.getParent().getChild(ConversionUtil.joinToInt(data, i, i + 2)),
                    builder).parse();
        }
        builder.add();
    }

    /**
     * The four copolymer codes fold into COPOLYMER, and any code not listed becomes ANY_POLYMER
     * instead of failing.
     */
    private static SgroupType toSgroupType(int type) {
        switch (type) {
            case Constants.SgroupTypes.ST_SUPERATOM:
                return SgroupType.SUPERATOM;
            case Constants.SgroupTypes.ST_SRU:
                return SgroupType.SRU;
            case Constants.SgroupTypes.ST_MONOMER:
                return SgroupType.MONOMER;
            case Constants.SgroupTypes.ST_MER:
                return SgroupType.MER;
            case Constants.SgroupTypes.ST_COPOLYMER:
            case Constants.SgroupTypes.ST_COPOLYMER_ALT:
            case Constants.SgroupTypes.ST_COPOLYMER_RAN:
            case Constants.SgroupTypes.ST_COPOLYMER_BLK:
                return SgroupType.COPOLYMER;
            case Constants.SgroupTypes.ST_CROSSLINK:
                return SgroupType.CROSSLINK;
            case Constants.SgroupTypes.ST_GRAFT:
                return SgroupType.GRAFT;
            case Constants.SgroupTypes.ST_MODIFICATION:
                return SgroupType.MODIFICATION;
            case Constants.SgroupTypes.ST_COMPONENT:
                return SgroupType.COMPONENT;
            case Constants.SgroupTypes.ST_MIXTURE:
                return SgroupType.MIXTURE;
            case Constants.SgroupTypes.ST_FORMULATION:
                return SgroupType.FORMULATION;
            case Constants.SgroupTypes.ST_MULTIPLE:
                return SgroupType.MULTIPLE;
            case Constants.SgroupTypes.ST_GENERIC:
                return SgroupType.GENERIC;
            default:
                return SgroupType.ANY_POLYMER;
        }
    }
}
