package beldetia.struc;

import java.util.List;

/** A structure that holds graphical objects of its own (such as a reaction's arrow). */
public interface MObjectContainer {
    /**
     * Objects kept by the structure itself, beside its atoms and bonds.
     */
    List<MObject> getAllObjects();
}
