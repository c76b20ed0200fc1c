/*
 * Acts as a composite MTransferable that takes its children from
 * Transferables.getDefaultTransferables(). Setup calls are passed on to every child in list order.
 * Data requests are served by the first child that supports the flavor and passes a filter:
 * ImageTransferable children are always skipped, and on macOS string and image flavors are
 * withheld from the others too. getTransferDataFlavors applies the same filter and removes
 * duplicates.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.modules.datatransfer.MTransferable;
import beldetia.marvin.modules.datatransfer.Transferables;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTransferable extends CompositeTransferable<MTransferable> implements MTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultTransferable.class);

    public DefaultTransferable() {
        // The order of this list sets the priority in every loop below.
        transferables = Transferables.getInstance().getDefaultTransferables();
    }

    @Override
    public boolean isInputAvailable() {
        // The composite never reports input as available, whatever its children report.
        return false;
    }

    @Override
    public void registerNativeNames() {
        for (MTransferable t : transferables) {
            t.registerNativeNames();
        }
    }

    @Override
    public void setMolecule(Molecule mol) {
        for (MTransferable t : transferables) {
            t.setMolecule(mol);
        }
    }

    @Override
    public void setProperties(Properties props) {
        for (MTransferable t : transferables) {
            t.setProperties(props);
        }
    }

    @Override
    public void setTransfer(Transferable transfer) {
        for (MTransferable t : transferables) {
            t.setTransfer(transfer);
        }
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // A child that fails the filter or throws is skipped, and the next one is tried. If none
        // succeeds, null is returned rather than UnsupportedFlavorException.
        for (MTransferable transferable : transferables) {
            if (transferable.isDataFlavorSupported(flavor)) {
                try {
					LOG.debug("Getting transfer data from {}", transferable);
                    boolean isNotImageFormat = !isImageFormat(transferable);
                    boolean isNotMacSupported = !BasicEnvironment.isMacOs();
                    boolean isNotStringOrImage = isNotStringOrImage(flavor);
                    // Example: for stringFlavor, a non-image child answers on Windows but is
                    // skipped on macOS; no flavor is ever served by an ImageTransferable.
                    if (isNotImageFormat && (isNotStringOrImage || isNotMacSupported)) {
                        return transferable.getTransferData(flavor);
                    }
                } catch (Exception t) {
					LOG.warn("Error during getting transfer data from {}", transferable, t);
                }
            }
        }
        return null;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        List<DataFlavor> dataFlavors = new ArrayList<>();
        DataFlavor[] transferDataFlavors = new DataFlavor[0];
        for (MTransferable transferable : transferables) {
            transferDataFlavors = transferable.getTransferDataFlavors();
            boolean isNotImageFormat = !isImageFormat(transferable);
            boolean isNotMacSupported = !BasicEnvironment.isMacOs();
            for (DataFlavor flavor : transferDataFlavors) {
                boolean isNotStringOrImage = isNotStringOrImage(flavor);
                // contains() compares with DataFlavor.equals, so the first occurrence keeps its
                // position and later duplicates are dropped.
                if (isNotImageFormat && (isNotStringOrImage || isNotMacSupported) && !dataFlavors.contains(flavor)) {
                    dataFlavors.add(flavor);
                }
            }
        }
        return dataFlavors.toArray(new DataFlavor[0]);
    }

    private boolean isNotStringOrImage(DataFlavor flavor) {
        return !DataFlavor.stringFlavor.equals(flavor) && !DataFlavor.imageFlavor.equals(flavor);
    }

    private boolean isImageFormat(MTransferable transferable) {
        return transferable instanceof ImageTransferable;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Unlike getTransferData, this check applies neither the image filter nor the macOS
        // filter.
        for (MTransferable t : transferables) {
            if (t.isDataFlavorSupported(flavor)) {
                return true;
            }
        }
        return false;
    }

}
