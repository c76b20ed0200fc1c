package beldetia.marvin.beans;

import java.io.Serializable;

/**
 * The serializable form of a sketcher window's state: its sketch pane.
 */
public class MSketch implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MSketchPane writes itself as settings and document only, so serializing this stores just
     * those.
     */
    private final MSketchPane sketchPane;

    public MSketch(MSketchPane sketchPane) {
        this.sketchPane = sketchPane;
    }

    public MSketchPane getMSketchPane() {
        return sketchPane;
    }
}
