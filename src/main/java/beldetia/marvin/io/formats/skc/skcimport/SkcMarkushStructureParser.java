package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

/**
 * Reads a Markush structure: a molecule with an R-group definition property (59, the R-group
 * id) is a member of that R-group, the other molecules form the root structure; R-logic
 * objects give the R-logic.
 */
public class SkcMarkushStructureParser<A, B> {

    private final transient MarkushStructureBuilder<A, B> builder;
    private final transient SkcTreeNode root;
    private final transient StructureBuilderFactory<A, B> factory;

    /**
     * @param docBuilder the document builder that holds the structure, or null for a plain structure
     */
    public SkcMarkushStructureParser(DocumentBuilder<A, B> docBuilder, SkcTreeNode root,
            StructureBuilderFactory<A, B> factory) {
        // A null document builder means a plain structure built from the factory.
        this.builder = docBuilder == null ? factory.createMarkushStructureBuilder()
                : docBuilder.createMarkushStructureBuilder();
        this.root = root;
        this.factory = factory;
    }

    public StructureForBuilder parse() throws MolFormatException {
        builder.getRootBuilder().setName(SkcParserUtil.readMoleculeName(root));
        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == Constants.ObjectTypes.MOLECULE) {
                // A molecule without this property goes into the root structure. With it, the
                // joined integer is the R-group id of which the molecule becomes a member.
                byte[] id = node.getProperty(Constants.MoleculeConstants.RGROUP_DEFINITION);
                new SkcMoleculeParser<>(node, id == null ? builder.getRootBuilder()
                        : builder.createRgroupMemberBuilder(ConversionUtil.joinToInt(id)), factory).parse();
            } else if (node.getType() == Constants.ObjectTypes.RLOGIC) {
                new SkcRLogicParser<>(node, builder).parse();
            }
        }
        // Construction happens only after every child molecule and R-logic object has been parsed.
        return builder.construct();
    }
}
