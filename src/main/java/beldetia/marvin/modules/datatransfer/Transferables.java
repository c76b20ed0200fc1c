package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.datatransfer.transferables.MDLMOLTransferable;

import java.util.ArrayList;
import java.util.List;

/**
 * The clipboard formats a copied molecule is offered in.
 */
public final class Transferables {

    /**
     * Single shared instance.
     */
    private static final Transferables INSTANCE = new Transferables();

    private Transferables() {
    }

    public static Transferables getInstance() {
        return INSTANCE;
    }

    /** New transferables of the default formats: the MDL molfile. */
    public List<MTransferable> getDefaultTransferables() {
        // A new list and new instances on each call, so state set on them affects only that
        // caller.
        List<MTransferable> r = new ArrayList<>();
        r.add(new MDLMOLTransferable());
        return r;
    }
}
