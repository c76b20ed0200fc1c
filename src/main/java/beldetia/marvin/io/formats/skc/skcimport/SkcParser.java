/*
 * Turns a sketch byte stream into an SkcTreeNode tree. The stream is a run of records, each made
 * of a property code byte, a two-byte size and a payload. A header record creates the root, object
 * records create child nodes, segment records move a parent stack up or down, and every other
 * record becomes a property of the last object read. Records before the header are read and
 * dropped.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * Parses a sketch input into a syntax tree.
 */
public final class SkcParser {

    public static final int SKC_OBJECT = 0x03;

    public static final int SKC_SEGMENT_START = 0x13;

    public static final int SKC_SEGMENT_END = 0x14;

    public static final Logger LOGGER = Logger.getLogger(SkcParser.class.getName());

    private SkcParser() {
    }

    /**
     * Joins two unsigned bytes with the second as the high byte, then subtracts 2, e.g. 0x05, 0x00
     * gives 3.
     */
    private static int readSizeInfo(DataInputStream dis) throws IOException {
        int byte1 = dis.readUnsignedByte();
        int byte2 = dis.readUnsignedByte();
        return ((byte2 << 8) | byte1) - 0x02;
    }

    /**
     * Reads the given number of bytes and returns them as unsigned values.
     */
    private static int[] readBytes(DataInputStream dis, int length) throws IOException {
        byte[] buff = new byte[length];
        dis.readFully(buff, 0, length);
        int[] ret = new int[length];
        for (int i = 0; i < length; i++) {
            ret[i] = buff[i] & 0xFF;
        }
        return ret;
    }


    /**
     * Reading ends at a 0x00 code or at end of stream; either way the tree built so far is
     * returned, or null if no header record appeared.
     */
    public static SkcTreeNode read(DataInputStream dis) throws IOException {

        LOGGER.fine("Start parsing data stream.");
        SkcTreeNode root = null;
        SkcTreeNode last = null;
        boolean headerFound = false;
        boolean configAtBeginning = false;

// Segments define node hierarchy (tree). Every parsable node must be added to
// root of the tree where the segments should be the break points of the
// hierarchy!!
        Stack<SkcTreeNode> parentStack = new Stack<>();

        try {
            // Placeholder target for properties until the first object or header is read.
            SkcTreeNode current = new SkcTreeNode();
            int propertyCode = dis.readUnsignedByte();
            while (propertyCode > 0) { // propertyCode 0x00 terminates reading

                if (propertyCode == 0x01) {
                    headerFound = true;
                    root = new SkcTreeNode(propertyCode);
                    root.setType(0x01);
                    LOGGER.finest("Reading header");
                    // Skip the header bytes
                    int size = readSizeInfo(dis);
                    LOGGER.fine("Reading " + size + " bytes.");
                    readBytes(dis, size);
                    parentStack.push(root);
                    last = root;
                    current = root;
                } else {

                    if (propertyCode == 0xFF) {
                        // A 0xFF code is extended by the next byte, e.g. 0xFF followed by 0x10
                        // gives 0x10F.
                        propertyCode += dis.readUnsignedByte();
                    }


                    int size = readSizeInfo(dis);
                    LOGGER.fine("Reading " + size + " bytes.");
                    // Stored sizes below 2 would give a negative size, which is clamped to an
                    // empty payload.
                    if (size < 0) size = 0;
                    byte[] dump = new byte[size];
                    dis.readFully(dump);
                    if (propertyCode == 0x18 && size == 1) {
                        // Special case - a count byte followed by 2 * count bytes
                        int atomCount = dump[0] & 0xFF;
                        dump = new byte[atomCount * 2 + 1];
                        dump[0] = (byte) atomCount;
                        dis.readFully(dump, 1, atomCount * 2);
                    }

                    if (headerFound) {
                        if (propertyCode == 0x13) {
                            // segment start
                            LOGGER.finest("Segment start.");
                            // The last object read becomes the parent of the objects that follow
                            // until the matching segment end.
                            parentStack.push(last);
                        } else if (propertyCode == 0x14) {
                            // pop the parent, the root always stays on the stack
                            LOGGER.finest("Segment end.");
                            SkcTreeNode top = parentStack.pop();
                            // Re-pushing the root keeps the stack from emptying, so a surplus
                            // segment end cannot make peek fail.
                            if (top == root) {
                                parentStack.push(top);
                            }
                        } else if (propertyCode == SKC_OBJECT) {
                            // object
                            current = new SkcTreeNode();
                            // The object's type is its first payload byte, stored as a signed
                            // byte.
                            current.setType(dump[0]);
                            LOGGER.finest("Reading object with type" + dump[0]);
                            SkcTreeNode parent = parentStack.peek();
                            parent.addChild(current);
                            last = current;
                        } else {
                            // property
                            current.addProperty(propertyCode, dump);
                        }
                    } else {
                        configAtBeginning = true;
                    }
                }
                propertyCode = dis.readUnsignedByte();
            }
        } catch (EOFException ex) {
            // Terminate
        }

        if (configAtBeginning) {
            LOGGER.fine("Configuration data found at begin at the beginning. Skipped.");
        }

        LOGGER.fine("Data stream parsing finished.");
        return root;
    }

}
