package beldetia.marvin.sketch.command.atomchanges.changestrategies;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;

/**
 * {@link AtomChangeStrategy} for changing the {@link MolAtom}'s enhanced stereo setting
 */
public class EnhancedStereoStrategy extends DefaultAtomChangeStrategy {
    @Override
    public boolean specificAction(MolAtom ma, int value, EditorContext context) {
        // low 16 bits: stereo group type, high bits: stereo group number
        int old = ma.getStereoGroupType() & (int) 0xffff;
        // Only types 2 and 3 carry a group number, so the packed form matches value's layout; e.g.
        // type 2, group 5 packs to 0x50002.
        if (old == 2 || old == 3) {
            old |= (ma.getStereoGroupNumber() << 16);
        }
        if (old != value) {
            // The atom's S-group is ungrouped before its stereo setting changes.
            SgroupUtilShadow.ungroupSgroupOf(ma, true, context);
            int g = value & (int) 0xffff;
            ma.setStereoGroupType(g);
            // For other types the stored group number is left untouched.
            if (g == 2 || g == 3) {
                ma.setStereoGroupNumber(value >> 16);
            }
            return true;
        }
        return false;
    }
}
