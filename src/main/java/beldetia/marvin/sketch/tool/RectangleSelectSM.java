package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;

/**
 * A tool class that handles receiving mouse events directly from user.
 * Selects by selecting a rectangular shaped area in the component.
 */
public class RectangleSelectSM extends AbstractSelectSM {
    private static final long serialVersionUID = 1L;


    public RectangleSelectSM(final MolEditor e, final ToolOwner o) {
        super(e, o);
    }


    @Override
    protected boolean isSelecting() {
        // Uses the same selRect test as GroupSelectSM; only the dialog handler setup differs.
        return selectUtil.selRect != null;
    }


    @Override
    protected void beginSelection() {
        selectUtil.beginRectangleSelection();
    }


}
