/*
 * Repairs abbreviation nodes of an SKC tree in place before it is read. fix recurses into each
 * type-33 child that has children, so nested abbreviations are fixed before their parent. A
 * type-33 node whose property 60 count exceeds 2 has its attachment points marked and its atoms
 * and bonds lifted, using one index map shared by all children of a fix call. A type-34 node with
 * property 54 equal to 2, no property 61 and a property 164 count above 2 is reset to 54 = {0} and
 * 164 = {0, 0}.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkcWrongAbbreviationFixer {

    private SkcTreeNode root;

    public SkcWrongAbbreviationFixer(SkcTreeNode root) {
        this.root = root;
    }

    public void fix() throws MolFormatException {
        Map<Integer, Integer> indices = new HashMap<Integer, Integer>();
        for (int i = 0; i < this.root.getChildCount(); i++) {
            SkcTreeNode node = this.root.getChild(i);
            if (node.getType() == 33 && node.getChildCount() > 0) {
                SkcWrongAbbreviationFixer fixer = new SkcWrongAbbreviationFixer(node);
                fixer.fix();
                // attachmentCount and attachBondSize both come from the first byte of property 60.
                int attachmentCount = ConversionUtil.joinToInt(node.getProperty(60), 0, 1);
                if (attachmentCount > 2) {
                    node.addProperty(9000, null);
                    byte[] attachmentBonds = node.getProperty(60);
                    int attachBondSize = ConversionUtil.joinToInt(attachmentBonds, 0, 1);
                    byte[] values = findAttachmentInformation(node);
                    //marking the attachment points of the abbreviation
                    List<Integer> attachmentAtomIndices = SkcParserUtil.markAbbreviationAttachmentPoints(node, values, attachBondSize);
                    List<Integer> crossingBondIndices = SkcParserUtil.getCrossingBondIndices(attachmentBonds);
                    indices.putAll(SkcParserUtil.fixWrongAbbreviationNodes(attachmentAtomIndices, crossingBondIndices, node, i));
                    indices.putAll(SkcParserUtil.liftAtoms(node));
                    SkcParserUtil.liftBonds(node, indices);
                }
            }
            if (node.getType() == 34 && ConversionUtil.joinToInt(node.getProperty(54)) == 2 && !node.hasProperty(61)) {
                byte[] attachmentPoints = node.getProperty(164);
                int size = ConversionUtil.joinToInt(attachmentPoints, 0, 1);
                if (size > 2) {
                    byte[] newAttachmentPoints = {0, 0};
                    node.addProperty(54, new byte[]{0});
                    node.addProperty(164, newAttachmentPoints);
                }
            }
        }
    }

    /**
     * Returns property 164 of the first type-34 child that has property 61 and property 54 equal
     * to 2, or null if no child matches.
     */
    private byte[] findAttachmentInformation(final SkcTreeNode superAtomNode) {
        byte[] result = null;
        for (SkcTreeNode node : superAtomNode.getChildrenWithType(34)) {
            int type = ConversionUtil.joinToInt(node.getProperty(54));
            if (node.hasProperty(61) && type == 2) {
                return node.getProperty(164);
            }
        }
        return result;
    }
}
