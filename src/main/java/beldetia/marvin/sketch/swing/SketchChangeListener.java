package beldetia.marvin.sketch.swing;

import java.util.EventListener;

/**
 * Told when the sketcher's molecule or tool changes.
 */
public interface SketchChangeListener extends EventListener {

    /**
     * Check e.getType() to tell a molecule change from a tool change.
     */
    void stateChanged(SketchChangeEvent e);
}
