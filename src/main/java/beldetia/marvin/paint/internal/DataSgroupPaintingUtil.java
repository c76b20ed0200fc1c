package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Where the data of a data S-group is written.
 */
public final class DataSgroupPaintingUtil {

    /** Distance of detached data from its atoms, in molecule length units. */
    private static final double DATA_OFFSET = 0.5;

    private DataSgroupPaintingUtil() {
    }

    /** Detached data: below the right end of the S-group's atoms. */
    public static DPoint3 calcDataLocation(DataSgroup dsg) {
        // An S-group without atoms uses its parent's corner. If that too has no atoms, the result
        // is a new default point.
        DPoint3 p = corner(dsg.getAtomCount() == 0 && dsg.getParentSgroup() != null ? dsg.getParentSgroup() : dsg);
        return p == null ? new DPoint3() : p;
    }

    /** Data of an S-group without atoms and brackets: at its parent S-group's corner, or null. */
    public static DPoint3 getParentDataLocation(DataSgroup dsg) {
        return dsg.getParentSgroup() == null ? null : corner(dsg.getParentSgroup());
    }

    private static DPoint3 corner(Sgroup sg) {
        if (sg.getAtomCount() == 0) {
            return null;
        }
        // Starting at the extremes lets the first atom set both values.
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            MolAtom a = sg.getAtom(i);
            maxX = Math.max(maxX, a.getX());
            minY = Math.min(minY, a.getY());
        }
        // The largest x and smallest y, each pushed out by the offset. For atoms with x from 1 to
        // 3 and y from 0 to 2 this gives (3.5, -0.5, 0).
        return new DPoint3(maxX + DATA_OFFSET, minY - DATA_OFFSET, 0);
    }
}
