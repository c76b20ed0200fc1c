package beldetia.marvin.paint.internal;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Paints one kind of graphics object through a transform.
 */
public interface GraphicsPainter {

    /**
     * Paints one object per call, with colours supplied by the caller.
     */
    void paint(MObject mo, Graphics2D g, CTransform3D t, MolPainterCommon common, boolean isFocused, Color c,
            Color selc, Color focusc);
}
