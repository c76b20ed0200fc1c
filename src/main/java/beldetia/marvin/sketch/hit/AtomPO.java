/*
 * Marks an atom the editor points at. It returns that atom as the contained object, finds the
 * R-group molecule of the atom's document, and draws a circle around the atom on the canvas.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * An atom under the mouse.
 */
public class AtomPO implements PointedObject {

    /**
     * Radius in molecule units; it is multiplied by the transform scale, so at scale 20 the circle
     * has radius 5 and diameter 10 on screen.
     */
    private static final double MARKER_RADIUS = 0.25;

    private final MolAtom atom;

    public AtomPO(MolAtom atom) {
        this.atom = atom;
    }

    public MolAtom getAtom() {
        return atom;
    }

    @Override
    public Object getContainedObject() {
        return atom;
    }

    /** The R-group molecule of the document the atom is in, or null. */
    public RgMolecule getRgMolecule() {
        // Each step tolerates a missing parent, document or main graph and then yields null, as
        // does a main graph that is not an R-group molecule.
        MoleculeGraph parent = atom.getParent();
        MDocument doc = parent == null ? null : parent.getDocument();
        MoleculeGraph main = doc == null ? null : doc.getMainMoleculeGraph();
        return main instanceof RgMolecule ? (RgMolecule) main : null;
    }

    /** A circle around the atom. */
    @Override
    public void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        DPoint3 p = atom.getLocation();
        transformations.transform(p);
        double r = MARKER_RADIUS * transformations.getTransformScale();
        g.draw(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
    }
}
