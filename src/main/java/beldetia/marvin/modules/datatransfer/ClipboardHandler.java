package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.datatransfer.transferables.DefaultTransferable;
import beldetia.marvin.modules.datatransfer.transferables.StructureTransferable;
import beldetia.struc.Molecule;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

/**
 * Copies molecules to a clipboard in the default formats and pastes them back.
 */
public final class ClipboardHandler {

    private ClipboardHandler() {
    }

    /** The system clipboard. */
    public static Clipboard getClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /** Puts a copy of the molecule on the clipboard. */
    public static void copy(Molecule mol, Clipboard clipboard) {
        DefaultTransferable t = new DefaultTransferable();
        // Native names are registered before the content is set.
        t.registerNativeNames();
        // The clipboard receives the result of cloneMolecule, not mol itself.
        t.setMolecule(mol.cloneMolecule());
        // A null owner means no lostOwnership notification.
        clipboard.setContents(t, null);
    }

    /** The molecule on the clipboard in one of the default formats, or null if there is none. */
    public static Molecule paste(Clipboard clipboard) throws IOException {
        Transferable content = clipboard.getContents(null);
        if (content == null) {
            return null;
        }
        // Fresh instances on each call. The first that has input and is a StructureTransferable
        // gives the molecule.
        for (MTransferable t : Transferables.getInstance().getDefaultTransferables()) {
            t.setTransfer(content);
            if (t.isInputAvailable() && t instanceof StructureTransferable) {
                return ((StructureTransferable) t).getMolecule();
            }
        }
        return null;
    }

    /** Called when the applet ends: the handler holds nothing beyond the clipboard's own content. */
    public static void releasePermanentResources() {
    }
}
