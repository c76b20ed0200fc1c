/*
 * Reads property 0x32 of one node and passes each R-logic definition in it to a
 * MarkushStructureBuilder. For each definition, the builder receives the range text plus the
 * if-then value and the rest-H flag, keyed by the R-group index.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.util.ConversionUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses the R-logic property (0x32) of the node and passes the R-logic
 * definitions to the builder.
 */
public class SkcRLogicParser<A, B> {

    private final transient MarkushStructureBuilder<A, B> builder;

    private final transient SkcTreeNode node;

    public SkcRLogicParser(SkcTreeNode node, MarkushStructureBuilder<A, B> builder) {
        this.node = node;
        this.builder = builder;
    }

    public void parse() {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            if (entry.getKey() == 0x32) {
                parseType(entry.getValue());
            }
        }
    }

    /**
     * Reads the R-logic definitions: range, rest H flag and if-then value
     * for each R-group.
     */
    private void parseType(byte[] values) {
        int byteCount = 0;
        int numOfRDefinitions = 0;
        int rGroupIndx = 0;
        int lengthOfRange = 0;
        int ifThen = 0;
        // Counts, indices and lengths are single bytes
        numOfRDefinitions = ConversionUtil.joinToInt(values, byteCount++, byteCount);
        for (int i = 0; i < numOfRDefinitions; i++) {
            rGroupIndx = ConversionUtil.joinToInt(values, byteCount++, byteCount);
            lengthOfRange = ConversionUtil.joinToInt(values, byteCount++, byteCount);
            // The slice starts at the length byte itself and spans length + 1 bytes; e.g. with
            // byteCount 3 and length 4 it covers indices 2 to 6, and then restH is read at 7 and
            // ifThen at 8.
            String range = SkcParserUtil.readString(Arrays.copyOfRange(values, byteCount - 1, byteCount + lengthOfRange));
            byteCount += lengthOfRange;
            // Only a byte equal to exactly 1 sets restH; any other value clears it.
            boolean restH = values[byteCount++] == 0x01 ? true : false;
            ifThen = values[byteCount++] & 0xFF;

            builder.setRLogicRange(rGroupIndx, range);
            builder.setRLogic(rGroupIndx, ifThen, restH);
        }

    }
}
