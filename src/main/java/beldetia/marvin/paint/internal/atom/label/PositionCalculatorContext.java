package beldetia.marvin.paint.internal.atom.label;

import beldetia.struc.CTransform3D;

/**
 * What a label position calculator needs of the drawing.
 */
public interface PositionCalculatorContext {

    CTransform3D getViewTransform();

    double getScale();
}
