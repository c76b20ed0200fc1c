package beldetia.marvin.modules.datatransfer;

import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.util.Properties;

/**
 * One clipboard format of a molecule: it offers the molecule set on it, and reads one back from a clipboard
 * content set with {@link #setTransfer}.
 */
public interface MTransferable extends Transferable {

    /** Whether the clipboard content set with {@link #setTransfer} holds this format. */
    boolean isInputAvailable();

    /** Tells the system clipboard the platform's name of the format. */
    void registerNativeNames();

    /**
     * The molecule this format offers.
     */
    void setMolecule(Molecule mol);

    void setProperties(Properties props);

    /**
     * Must be called before isInputAvailable and before reading a molecule back.
     */
    void setTransfer(Transferable transfer);
}
