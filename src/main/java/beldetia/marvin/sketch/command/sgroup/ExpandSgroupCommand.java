/*
 * Expands the resolved S-group, then rebuilds the reaction in the contained molecule using the
 * stored automatic-calculation setting. When no S-group is resolved, it expands all S-groups
 * without that rebuild.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

public class ExpandSgroupCommand extends AbstractSgroupCommand {

    private final boolean automaticReactionCalculation;

    public ExpandSgroupCommand(PointedObject pointedObject, boolean automaticReactionCalculation) {
        super(pointedObject, GeneralAction.EXPAND_ALL);
        this.automaticReactionCalculation = automaticReactionCalculation;
    }

    @Override
    void doSpecificSgroupAction(EditorContext context, Sgroup sgroup) {
        if (sgroup instanceof DataSgroup) {
            context.setDataSgroupObject(null);
        }
        SgroupUtilShadow.expandSgroup(sgroup, context.getContainedMolecule());
        // The rebuild follows the expansion, so it works on the expanded structure.
        ReactionEditUtils.fixReaction(context.getContainedMolecule(), automaticReactionCalculation);
    }
}
