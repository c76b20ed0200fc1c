/*
 * Draws a stereo label next to an atom. paintTo takes the target rectangle and transformations
 * from the position calculator and registers them with LabelRegister. It then draws the provider's
 * label text at the rectangle's left edge, with the baseline raised above its bottom.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint;

import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position.StereoPainterAtomLabelPositionCalculator;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class StereoPainter extends AtomLabelPainter {
    private static final boolean DEBUG = false;
    /**
     * Public and mutable, so callers may swap the target graphics after construction.
     */
    public Graphics2D graphics;

    private final StereoPainterAtomLabelPositionCalculator positionCalculator;
    private final StereoLabelProvider labelProvider;
    
    public StereoPainter(Graphics2D graphics, StereoPainterAtomLabelPositionCalculator positionCalculator, StereoLabelProvider stereoLabelProvider) {
        this.graphics = graphics;
        this.positionCalculator = positionCalculator;
        this.labelProvider = stereoLabelProvider;
    }
    
    @Override
    public void paintTo(LabelingSubject atom) {
        Rectangle2D alignedRectangle = positionCalculator.getAlignedRectangle();
        // Registration happens before the label is computed, so the rectangle is registered even
        // when getLabel returns an empty string.
        LabelRegister.registerRectangle(atom, alignedRectangle, positionCalculator.getTransformations());
        // Example: height 20 at y 100 gives a correction of 4 and a baseline of 100 + 20 - 4 =
        // 116.
        double yCorrection = alignedRectangle.getHeight() / 5.0;

        float x = (float) alignedRectangle.getX();
        float y = (float) (alignedRectangle.getY() + alignedRectangle.getHeight() - yCorrection);
        String label = labelProvider.getLabel();
        graphics.drawString(label, x, y);
    }

}
