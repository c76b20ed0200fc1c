/*
 * Draws a blue round-capped line between the two atoms of an MAtomSetPoint; sets with any other
 * atom count draw nothing.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MAtomSetPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

@SuppressWarnings("restriction")
class AtomSetPainter implements Painter {

    public AtomSetPainter() {
        super();
    }

    @Override
    public boolean accept(MObject o) {
        return o instanceof MAtomSetPoint;
    }

    @Override
    public void paint(
        final Graphics2D g,
        final MDocument doc,
        final
        PaintSettings paintSettings,
        final
        MolPainterTransformations transformations,
        final
        MObject o, boolean lonePairsArePainted)
    {
        MolAtom[] atoms = ((MAtomSetPoint) o).getAtoms();
        // Only two-atom sets are drawn; one atom or three or more produce no output and create no
        // child graphics.
        if (atoms.length == 2) {
            Graphics2D graphics = (Graphics2D) g.create();
            graphics.setColor(Color.BLUE);
            // Line width grows with zoom: at a transform scale of 20 the width is 0.064 * 20 =
            // 1.28 pixels.
            double strokeWidth = 0.064 * transformations.getTransformScale();
            Stroke stroke = new BasicStroke((float) strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            graphics.setStroke(stroke);
            // Atom locations are model coordinates and are mapped through the transformations into
            // screen space before the line is built.
            Point2D atom1Loc = transformations.transform(atoms[0].getLocation());
            Point2D atom2Loc = transformations.transform(atoms[1].getLocation());
            graphics.draw(new Line2D.Double(atom1Loc, atom2Loc));
            graphics.dispose();
        }
    }
}
