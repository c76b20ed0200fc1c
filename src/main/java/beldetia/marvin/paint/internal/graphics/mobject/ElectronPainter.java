/*
 * Paints an electron container belonging to an atom, either as one filled dot per electron or as a
 * stroked line joining consecutive electrons. Nothing is drawn unless lone pairs are enabled or
 * the atom carries a radical. The colour comes from the atom's atomic number, with the
 * dark-background variant chosen when the theme is not light.
 */
package beldetia.marvin.paint.internal.graphics.mobject;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.AtomProperty;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

@SuppressWarnings("restriction")
class ElectronPainter implements Painter {

    @Override
    public void paint(Graphics2D g, MDocument doc, PaintSettings paintSettings, MolPainterTransformations transformations, MObject o, boolean lonePairsArePainted) {
        Graphics2D graphics = (Graphics2D) g.create();
        MElectronContainer mec = (MElectronContainer) o;
        // Radical electrons are painted regardless of the lone-pair flag; plain lone pairs appear
        // only when lonePairsArePainted is true.
        if (lonePairsArePainted || !AtomProperty.Radical.NO_RADICAL.equals(mec.getAtom().getRadicalValue())) {
            ColorCollection colors = paintSettings.getColors();
            graphics.setColor(ColorCollection.getColor(mec.getAtom().getAtno(), !colors.isLight()));
            if (!isLonepairPaintedAsLine(mec)) {
                for (int i = 0; i < mec.getPointRefCount(); i++) {
                    // In dot mode the transform is passed to getPointRef as well as to
                    // getLocation; the line branch passes null to getPointRef.
                    MElectron e = mec.getPointRef(i, transformations.getTransformMatrix());
                    DPoint3 loc = e.getLocation(transformations.getTransformMatrix());
                    Double r = e.getRadius();
                    // The oval's box is the center minus the radius, truncated to int. For
                    // example, loc (10.6, 5.2) with r 2.0 gives fillOval(8, 3, 4, 4).
                    graphics.fillOval((int)(loc.x - r), (int)( loc.y - r), (int) (2 * r), (int) (2 * r));
                }
            } else {
                // In line mode the container radius becomes the stroke width, and round caps make
                // the segment ends look like dots.
                graphics.setStroke(new BasicStroke((float)mec.getRadius(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                // Segments join each point to the next, so n points give n-1 segments; three
                // points draw two lines.
                for (int i = 0; i < mec.getPointRefCount() - 1; i++) {
                    DPoint3 p1 = mec.getPointRef(i, null).getLocation(transformations.getTransformMatrix());
                    DPoint3 p2 = mec.getPointRef(i + 1, null).getLocation(transformations.getTransformMatrix());
                    Line2D line = new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
                    graphics.draw(line);
                }
            }
        }
        graphics.dispose();
    }


    /**
     * Line mode needs at least two points; a single electron falls back to dot painting even when
     * lines are requested.
     */
    private boolean isLonepairPaintedAsLine(MElectronContainer mec) {
        return mec.isLonePairsAsLines() && mec.getPointRefCount() > 1;
    }

    @Override
    public boolean accept(MObject o) {
        return o instanceof MElectronContainer;
    }
}
