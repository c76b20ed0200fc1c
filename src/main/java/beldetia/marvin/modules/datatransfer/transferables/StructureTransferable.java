/*
 * Copies a molecule as text in one file format and reads one back from clipboard content. For
 * copying, setMolecule stores the molecule and getTransferData writes it with MolExporter. For
 * pasting, setTransfer stores the content and getMolecule parses its data with MolImporter.
 * Subclasses must set format and extraFlavor, since both directions read them.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A molecule in one file format (subclasses set {@link #format} and its flavour {@link #extraFlavor}); plain
 * text gets the same string.
 */
public abstract class StructureTransferable implements MTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(StructureTransferable.class);

    protected DataFlavor extraFlavor;
    protected String format;
    private Molecule molecule;
    private Transferable transfer;

    @Override
    public void setMolecule(Molecule mol) {
        molecule = mol;
    }

    @Override
    public void setProperties(Properties props) {
    }

    @Override
    public void setTransfer(Transferable transfer) {
        this.transfer = transfer;
    }

    @Override
    public void registerNativeNames() {
    }

    /** The molecule in this format, or null if it cannot be written. */
    protected String getMoleculeString() {
        try {
            // Any failure, checked or runtime, is logged and yields null rather than propagating.
            return MolExporter.exportToFormat(molecule, format);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Cannot write the molecule as {}", format, e);
            return null;
        }
    }

    protected Object getDataToClipboard(DataFlavor flv) {
        // Every supported flavour, including plain text, gets the same exported string.
        return getMoleculeString();
    }

    /** The clipboard content of this format as a stream, or null. */
    protected InputStream getInputStreamFromClipboard() {
        try {
            Object o = transfer.getTransferData(extraFlavor);
            if (o instanceof InputStream) {
                return (InputStream) o;
            }
            // Non-stream data is turned into a stream of its text as ISO-8859-1 bytes, the same
            // charset getMolecule decodes with.
            return o == null ? null : new ByteArrayInputStream(o.toString().getBytes(StandardCharsets.ISO_8859_1));
        } catch (UnsupportedFlavorException | IOException e) {
            LOG.warn("Cannot read the clipboard as {}", format, e);
            return null;
        }
    }

    /** The molecule of the clipboard content set with {@link #setTransfer}, or null. */
    public Molecule getMolecule() throws IOException {
        // Without the format's flavour on the clipboard, no data is requested and the result is
        // null.
        InputStream is = isInputAvailable() ? getInputStreamFromClipboard() : null;
        if (is == null) {
            return null;
        }
        return MolImporter.importMol(new String(is.readAllBytes(), StandardCharsets.ISO_8859_1));
    }

    @Override
    public boolean isInputAvailable() {
        return transfer != null && transfer.isDataFlavorSupported(extraFlavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // The format's own flavour comes first, so it is listed before plain text.
        return new DataFlavor[] {extraFlavor, DataFlavor.stringFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return extraFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return getDataToClipboard(flavor);
    }
}
