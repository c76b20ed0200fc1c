/*
 * Moves molecule text through the clipboard in a length-prefixed line format. Outgoing text is
 * split into lines, each written as one length byte followed by its characters. Incoming data is
 * read back with the same framing and joined with '\n'. The native clipboard name is picked per OS
 * and mapped to extraFlavor in both directions, while stringFlavor requests go to the superclass
 * unchanged.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MDLTransferable extends StructureTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(MDLTransferable.class);

    /**
     * Thread safe
     */
    private byte[] convertMolfileToMDLCT(String molfile) {
        // A "\r\n" or "\n\r" pair counts as one break, but "\n\n" produces an empty record of
        // length 0. Example: "AB\r\nC" gives the bytes 2,'A','B',1,'C'. write(int) keeps only the
        // low 8 bits, so each length and character must fit in 0..255.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int prev = 0;

        for (int i = 0; i < molfile.length(); i++) {
            int c = molfile.charAt(i);
            if ((c == '\n') || (c == '\r')) {
                os.write(i - prev);
                for (int j = prev; j < i; j++) {
                    os.write(molfile.charAt(j));
                }

                if (i < molfile.length() - 1) {
                    int cc = molfile.charAt(i + 1);
                    if ((cc == '\n') || (cc == '\r')) {
                        if (cc != c) {
                            i++;
                    }
                }
                }
                prev = i + 1;
            }
        }

        // A last line with no terminator is still written with its own length byte.
        if (prev < molfile.length()) {
            os.write(molfile.length() - prev);
            for (int j = prev; j < molfile.length(); j++) {
                os.write(molfile.charAt(j));
            }
        }

        return os.toByteArray();
        }

    /**
     * Thread safe
     */
    private static byte[] convertMDLCTtoMolfile(InputStream is)
            throws IOException {
        int len;
        byte[] buf = new byte[256];
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // Each record is one length byte followed by that many bytes; the 256-byte buffer fits the
        // 255 maximum. 2,'A','B',1,'C' comes back as "AB\nC\n".
        while ((len = is.read()) != -1) {
            is.read(buf, 0, len);
            os.write(buf, 0, len);
            os.write('\n');
        }

        return os.toByteArray();
    }

    public void registerNativeNames(String defaultnative) {
        String mdlnativename = defaultnative;
        // Windows uses "MDLCT" and macOS uses "swsC"; any other OS keeps the name passed in.
        if (BasicEnvironment.isWindows()) {
            mdlnativename = "MDLCT";
        }
        if (BasicEnvironment.isMacOs()) {
            mdlnativename = "swsC";
        }

        SystemFlavorMap map =
                (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        // Mapping in both directions lets the flavor resolve to the native name and the native
        // name back to the flavor.
        map.addUnencodedNativeForFlavor(extraFlavor, mdlnativename);
        map.addFlavorForUnencodedNative(mdlnativename, extraFlavor);
    }

    @Override
    protected Object getDataToClipboard(DataFlavor flv) {
        // Every flavor except stringFlavor receives the framed bytes as a stream.
        if (!flv.equals(DataFlavor.stringFlavor)) {
            String ret = getMoleculeString();
            return new ByteArrayInputStream(convertMolfileToMDLCT(ret));
        } else {
            return super.getDataToClipboard(flv);
        }
    }

    /**
     * For MDL transferables
     */
    @Override
    protected InputStream getInputStreamFromClipboard() {
        InputStream is = super.getInputStreamFromClipboard();
        try {
            byte[] b = convertMDLCTtoMolfile(is);
            if (b == null) {
                return null;
            } else {
                return new ByteArrayInputStream(b);
            }
        } catch (IOException e) {
            // A read failure is logged and null is returned.
            LOG.error("IOException", e);
        }
        return null;
    }


}
