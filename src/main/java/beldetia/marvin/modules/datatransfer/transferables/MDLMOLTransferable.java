/*
 * Configures the MDL transferable for molfiles: the extra flavor is chemical/x-mdl-molfile, the
 * format is "mol:strict", and "MDL_MOL" is the native name on platforms other than Windows and
 * macOS.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MDLMOLTransferable extends MDLTransferable {

    private static final Logger LOG = LoggerFactory.getLogger(MDLMOLTransferable.class);

    public MDLMOLTransferable() {
        try {
            extraFlavor = new DataFlavor("chemical/x-mdl-molfile");
        } catch (ClassNotFoundException e) {
            // If the flavor cannot be built, the error is logged and extraFlavor is left unset.
            LOG.error("MDLMOLTransferable.init", e);
        }
        format = "mol:strict";
    }

    @Override
    public void registerNativeNames() {
        registerNativeNames("MDL_MOL");
    }


}
