package beldetia.marvin.paint.internal;

import java.awt.geom.Area;

/**
 * Collects the screen areas covered by the atom labels of a drawing, so that later layers can
 * keep out of them.
 */
class CoveringLabelHandler {

    private final Area covered = new Area();

    void addArea(Area area) {
        // Null areas are skipped.
        if (area != null) {
            covered.add(area);
        }
    }

    /**
     * Returns the accumulated area itself, not a copy.
     */
    Area getCoveredArea() {
        return covered;
    }
}
