package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.EditorContext;
import beldetia.struc.MolBond;

/**
 * Bond changes of the editor.
 */
public final class BondUtil {

    private BondUtil() {
    }

    /** Sets the bond's type and stereo flags. */
    public static void setBondFlags(MolBond b, int flags, EditorContext context) {
        // flags combines a bond type with stereo bits, as in MolBond.SINGLE | MolBond.UP.
        b.setFlags(flags);
    }
}
