package beldetia.marvin.sketch.tool;

import beldetia.marvin.sketch.MolEditor;

/**
 * A tool class that handles receiving mouse events directly from user. Selects
 * by lassoing the object.
 */
public class LassoSelectSM extends AbstractSelectSM {
    private static final long serialVersionUID = 1L;


    public LassoSelectSM(final MolEditor e, final ToolOwner o) {
        super(e, o);
    }


    @Override
    protected void beginSelection() {
        selectUtil.beginPolygonSelection();
    }


    @Override
    protected boolean isSelecting() {
        // Selection is in progress while selPoly exists, the polygon counterpart of selRect in the
        // rectangle tools.
        return selectUtil.selPoly != null;
    }


}
