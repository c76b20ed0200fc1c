/*
 * Rectangle selection that lends a group-creation dialog handler to the shared select utility
 * while a selection is in progress. beginSelection installs the handler before the rectangle
 * starts. endSelection clears it only when the inherited end reports a nonzero change mask. Two
 * instances count as the same tool only if they share the identical handler.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;

public class GroupSelectSM extends AbstractSelectSM {

    private static final long serialVersionUID = 1L;

    private GroupCreationDialog dialogHandler = null;


    public GroupSelectSM(final MolEditor e, final ToolOwner o, final GroupCreationDialog dialogHandler) {
        super(e, o);
        this.dialogHandler = dialogHandler;
    }


    @Override
    protected boolean isSelecting() {
        return selectUtil.selRect != null;
    }


    @Override
    protected void beginSelection() {
        selectUtil.setGroupCreationDialogHandler(dialogHandler);
        selectUtil.beginRectangleSelection();
    }


    @Override
    protected int endSelection(final int modifiers) {
        // The inherited selection end runs first, and its change mask decides whether the handler
        // is detached.
        final int result = super.endSelection(modifiers);
        if (result == 0) {
            // report a change even when the selection reported none, keeping the dialog handler
            return 2;
        }
        selectUtil.setGroupCreationDialogHandler(null);
        return result;
    }


    @Override
    public boolean containedObjectEquals(final EditorTool o) {
        // The exact class must match, so a subclass never equals this tool, and the handlers are
        // compared by identity rather than equals.
        return o != null && o.getClass() == getClass() && ((GroupSelectSM) o).dialogHandler == dialogHandler;
    }


}
