/*
 * Base class for editor commands that act on one S-group or, if none can be found, on every
 * S-group. execute picks the target S-group from the pointed object and the editor context, then
 * passes it to the subclass's doSpecificSgroupAction. If there is no target, it runs the bulk
 * action given to the constructor instead. Either way, it then clears the pointed S-groups and the
 * selection and calls doHistorize.
 */
package beldetia.marvin.sketch.command.sgroup;

import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.SgroupPO;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.util.ArrayList;

public abstract class AbstractSgroupCommand extends DefaultRunnableSketchCommand {

    /**
     * The bulk action that runs only when execute finds no target S-group.
     */
    enum GeneralAction {
        CONTRACT_ALL, EXPAND_ALL, UNGROUP_ALL
    }

    private final GeneralAction action;

    private final PointedObject pointedObject;

    /**
     * A null pointedObject always leads to the bulk action, so action must not be null then,
     * because a switch on a null enum throws NullPointerException.
     */
    AbstractSgroupCommand(PointedObject pointedObject, GeneralAction action) {
        this.pointedObject = pointedObject;
        this.action = action;
    }

    @Override
    public void execute(EditorContext context) {
        Molecule mol = context.getContainedMolecule();

        Sgroup sgroup = null;
        if (pointedObject != null) {
            if (pointedObject instanceof SgroupPO) {
                // The S-group pointed by the mouse
                sgroup = ((SgroupPO) pointedObject).getSgroup();
            } else {
                // Decide which S-group to act on:
                // 1. The S-group of the context
                // 2. The S-group of the bond pointed by the mouse
                // 3. The S-group of the atom pointed by the mouse
                // 4. The S-group of the atom in SgroupAtom instance
                SgroupPO spo = context.getSgroupPO();
                // The context's S-group comes first, so the bond and atom lookups below run only
                // when the context has none.
                if (spo != null) {
                    sgroup = spo.getSgroup();
                } else if (pointedObject instanceof BondPO) {
                    spo = context.getSgroupPOfor((BondPO) pointedObject);
                    if (spo != null) {
                        sgroup = spo.getSgroup();
                    }
                } else if (pointedObject instanceof AtomPO) {
                    sgroup = mol.findSgroupOf(((AtomPO) pointedObject).getAtom());
                }
                // This check runs after the chain above, so an SgroupAtom's own S-group wins even
                // over the context's. For example, if the context gives group A but the pointed
                // atom is an SgroupAtom of group B, then B is used.
                if (pointedObject instanceof AtomPO) {
                    MolAtom atom = ((AtomPO) pointedObject).getAtom();
                    if (atom instanceof SgroupAtom) {
                        sgroup = ((SgroupAtom) atom).getSgroup();
                    }
                }
            }
        }

        if (sgroup != null) {
            if (sgroup instanceof DataSgroup) {
                context.setDataSgroupObject(null);
            }
            doSpecificSgroupAction(context, sgroup);
        } else {
            doGeneralSgroupAction(context);
        }

        // Runs after both branches, so the pointed S-groups and the selection are reset before
        // doHistorize is called.
        context.setPointedSgroups(new ArrayList<Sgroup>());
        context.unselect();
        doHistorize(context);
    }

    abstract void doSpecificSgroupAction(EditorContext context, Sgroup sgroup);

    private void doGeneralSgroupAction(EditorContext context) {
        switch (action) {
            case CONTRACT_ALL:
                SgroupUtilShadow.contractAll(context);
                break;
            case EXPAND_ALL:
                SgroupUtilShadow.expandAll(context);
                break;
            case UNGROUP_ALL:
                SgroupUtilShadow.ungroupAll(context);
                // Only the ungroup path rewrites the input format. Contracting and expanding leave
                // it as it is.
                fixInputFormat(context);
                break;
        }
    }

    /**
     * Uses the selected molecule when there is a selection, or else the whole molecule. A null
     * format, or one that does not start with "peptide", is left unchanged.
     */
    private void fixInputFormat(EditorContext context) {
        Molecule mol;
        if (context.hasSelection()) {
            mol = context.getMolSelection();
        } else {
            mol = context.getContainedMolecule();
        }
        
        String inf = mol.getInputFormat();
        if (inf != null && inf.startsWith("peptide")) {
            mol.setInputFormat("mrv");
        }
    }
    
}
