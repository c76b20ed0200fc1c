/*
 * Contracts the resolved S-group in the contained molecule. When no S-group is resolved, it
 * contracts all S-groups instead.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

public class ContractSgroupCommand extends AbstractSgroupCommand {

    public ContractSgroupCommand(PointedObject pointedObject) {
        super(pointedObject, GeneralAction.CONTRACT_ALL);
    }

    @Override
    void doSpecificSgroupAction(EditorContext context, Sgroup sgroup) {
        // Clears the context's data S-group object before contracting, as the base execute also
        // does.
        if (sgroup instanceof DataSgroup) {
            context.setDataSgroupObject(null);
        }
        SgroupUtilShadow.contractSgroup(sgroup, context.getContainedMolecule());
    }
}
