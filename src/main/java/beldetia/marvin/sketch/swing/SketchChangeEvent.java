package beldetia.marvin.sketch.swing;

import java.util.EventObject;

/**
 * A change of the sketcher: its molecule (an edit, undo, redo) or its tool.
 */
public class SketchChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public static final int MOLECULE_CHANGED = 1;
    public static final int TOOL_CHANGED = 5;

    private final int type;

    /**
     * type is not checked against MOLECULE_CHANGED or TOOL_CHANGED; getType returns it as passed.
     */
    public SketchChangeEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
