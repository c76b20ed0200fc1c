package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.Transferable;
import java.util.List;

/**
 * A transferable that offers the formats of several others.
 */
public abstract class CompositeTransferable<T extends Transferable> implements Transferable {

    /**
     * Filled by the subclass. List order decides which part answers first.
     */
    protected List<T> transferables;
}
