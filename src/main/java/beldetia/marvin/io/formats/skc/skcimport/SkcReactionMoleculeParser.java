/*
 * Sorts the molecules of a reaction drawing into reactants, products and agents, and hands each
 * one to a molecule parser along with a component builder of that role. parse reads the position
 * record of the first reaction arrow and passes its tail and head to the reaction builder as
 * points. It then asks role for each molecule. Without a position record, every molecule becomes a
 * reactant.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.CoordinateReader;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.util.Arrays;

/**
 * Reads the molecules of a reaction drawing: a molecule before the tail of the reaction
 * arrow is a reactant, after its head a product, beside it an agent.
 */
public class SkcReactionMoleculeParser<A, B> {

    private final transient SkcTreeNode root;
    private final transient StructureBuilderFactory<A, B> factory;
    private final transient ReactionBuilder<A, B> builder;

    public SkcReactionMoleculeParser(SkcTreeNode root, StructureBuilderFactory<A, B> factory,
            ReactionBuilder<A, B> builder) {
        this.root = root;
        this.factory = factory;
        this.builder = builder;
    }

    public void parse() throws MolFormatException {
        // The position record holds four little-endian shorts: tail x and y at bytes 0 to 3, then
        // head x and y at bytes 4 to 7.
        byte[] arrow = root.getChildrenWithType(Constants.ObjectTypes.RXN_ARROW).get(0)
                .getProperty(Constants.ArrowConstants.POSITION);
        if (arrow != null) {
            builder.setArrow(point(arrow, 0), point(arrow, 4));
        }
        for (SkcTreeNode mol : root.getChildrenWithType(Constants.ObjectTypes.MOLECULE)) {
            ReactionBuilder.Role role = arrow == null ? ReactionBuilder.Role.REACTANT : role(mol, arrow);
            new SkcMoleculeParser<>(mol, builder.createComponentBuilder(role), factory).parse();
        }
    }

    /**
     * Builds a point from the two shorts at offsets at and at + 2, passing them through
     * SkcParserUtil.scale with z set to 0.
     */
    private static DPoint3 point(byte[] values, int at) {
        return SkcParserUtil.scale(CoordinateReader.bytesToShort(Arrays.copyOfRange(values, at, at + 2)),
                CoordinateReader.bytesToShort(Arrays.copyOfRange(values, at + 2, at + 4)), 0);
    }

    /** The role by the position of the molecule's atom center along the arrow. */
    private static ReactionBuilder.Role role(SkcTreeNode mol, byte[] arrow) {
        double x = 0;
        double y = 0;
        int n = 0;
        for (SkcTreeNode atom : mol.getChildrenWithType(Constants.ObjectTypes.ATOM)) {
            byte[] c = atom.getProperty(Constants.AtomConstants.COORDINATE);
            if (c != null) {
                x += Float.intBitsToFloat(ConversionUtil.joinToInt(c, 0, 4));
                y += Float.intBitsToFloat(ConversionUtil.joinToInt(c, 4, 8));
                n++;
            }
        }
        // The arrow stays in raw short units here, unlike the scaled points given to the builder.
        double tailX = CoordinateReader.bytesToShort(arrow);
        double tailY = CoordinateReader.bytesToShort(Arrays.copyOfRange(arrow, 2, 4));
        double dx = CoordinateReader.bytesToShort(Arrays.copyOfRange(arrow, 4, 6)) - tailX;
        double dy = CoordinateReader.bytesToShort(Arrays.copyOfRange(arrow, 6, 8)) - tailY;
        // t projects the mean atom position onto the arrow, with 0 at the tail and 1 at the head.
        // With tail (0,0), head (100,0) and mean x 150, t = 150*100/10000 = 1.5, so the molecule
        // is a product. A molecule with no atom coordinates gets t = 0 and so becomes an agent.
        double t = n == 0 ? 0 : ((x / n - tailX) * dx + (y / n - tailY) * dy) / (dx * dx + dy * dy);
        return t < 0 ? ReactionBuilder.Role.REACTANT : t > 1 ? ReactionBuilder.Role.PRODUCT : ReactionBuilder.Role.AGENT;
    }
}
