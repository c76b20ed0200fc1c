/*
 * Marks the charge sign of an atom. The atom is the contained object, and the marker is a
 * rectangle around the area the label position calculator gives, drawn without using the
 * transformations.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The charge sign of an atom under the mouse.
 */
public class ChargePO implements PointedObject {

    private final MolAtom atom;
    private final ChargeAtomLabelPositionCalculator calculator;

    public ChargePO(MolAtom atom, ChargeAtomLabelPositionCalculator calculator) {
        this.atom = atom;
        this.calculator = calculator;
    }

    /** The atom that bears the charge. */
    @Override
    public Object getContainedObject() {
        return atom;
    }

    @Override
    public void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        Rectangle2D r = calculator.getPositionedArea().getBounds2D();
        // Pads the bounds by 2 units on each side: bounds at (100, 50) sized 10 by 8 give a
        // rectangle at (98, 48) sized 14 by 12.
        g.draw(new Rectangle2D.Double(r.getX() - 2, r.getY() - 2, r.getWidth() + 4, r.getHeight() + 4));
    }
}
