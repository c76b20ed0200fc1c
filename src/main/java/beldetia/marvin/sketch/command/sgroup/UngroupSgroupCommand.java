/*
 * Ungroups the resolved S-group in the contained molecule. When none is resolved, it ungroups all
 * S-groups and resets a peptide input format to mrv.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

public class UngroupSgroupCommand extends AbstractSgroupCommand {

    public UngroupSgroupCommand(PointedObject pointedObject) {
        super(pointedObject, GeneralAction.UNGROUP_ALL);
    }

    @Override
    void doSpecificSgroupAction(EditorContext context, Sgroup sgroup) {
        if (sgroup instanceof DataSgroup) {
            context.setDataSgroupObject(null);
        }
        // Only this one S-group is ungrouped, and the input format is left unchanged here.
        SgroupUtilShadow.ungroupSgroup(sgroup, context.getContainedMolecule());
    }
}
