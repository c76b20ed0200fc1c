/*
 * Marks a "No Structure" object the editor points at by drawing a flat rectangle centred on its
 * transformed location.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.NoStructure;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A "No Structure" object under the mouse.
 */
public class NoStructurePO implements PointedObject {

    private final NoStructure noStructure;

    public NoStructurePO(NoStructure noStructure) {
        this.noStructure = noStructure;
    }

    @Override
    public Object getContainedObject() {
        return noStructure;
    }

    @Override
    public void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        DPoint3 p = noStructure.getLocation();
        transformations.transform(p);
        // r is half the transform scale, and the box is 4r wide and r high, centred on p; scale 20
        // gives r 10 and a 40 by 10 box.
        double r = 0.5 * transformations.getTransformScale();
        g.draw(new Rectangle2D.Double(p.x - 2 * r, p.y - r / 2, 4 * r, r));
    }
}
