package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * A bond under the mouse.
 */
public class BondPO implements PointedObject {

    private final MolBond bond;

    public BondPO(MolBond bond) {
        this.bond = bond;
    }

    public MolBond getBond() {
        return bond;
    }

    @Override
    public Object getContainedObject() {
        return bond;
    }

    /** A wide line along the bond. */
    @Override
    public void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        // transform writes its result into its argument, so copies are transformed and whatever
        // getLocation returned stays as it was.
        DPoint3 p1 = new DPoint3(bond.getAtom1().getLocation());
        DPoint3 p2 = new DPoint3(bond.getAtom2().getLocation());
        transformations.transform(p1);
        transformations.transform(p2);
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(3f));
        g.draw(new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
        // Restoring the stroke keeps the wide line from changing whatever is drawn after the
        // marker.
        g.setStroke(old);
    }
}
