/*
 * Sets up a Graphics2D for drawing an atom's map or index label. setup applies a dark blue colour
 * and a slightly enlarged font, asks the position calculator where the label belongs, and
 * registers the label's rectangle with LabelRegister, centred on that point. It then translates
 * the graphics so that drawing at the origin puts the text at a corrected offset from the point.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.GraphicsContext;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Context for painting atom mapping.
 */
public class AtomMappingGraphicsContext implements GraphicsContext{

   private static final String DARK_BLUE_HEXA = "0x00009b";

   /**
    * The colour is decoded once from the hex string when the class loads.
    */
   private static final Color ATOM_MAP_NUMBER_COLOR = Color.decode(DARK_BLUE_HEXA);
   /**
    * The label's width is divided by this value and its height by the next one to move the text
    * origin left and down from the calculated position.
    */
   private static final double MAGIC_NUMBER_LABEL_WIDTH_CORRECTION_FACTOR = 1.8;
   private static final int MAGIC_NUMBER_LABEL_HEIGHT_CORRECTION_FACTOR = 3;
   private static final float MAGIC_NUMBER_FONT_SIZE_CORRECTION_FACTOR = 1.1f;
   private final LabelingSubject labelingSubject;
   private final LabelPositionCalculator labelPositionCalculator;
   private final AtomMappingPainterContext atomMappingPainterContext;

   public AtomMappingGraphicsContext(LabelingSubject labelingSubject, AtomMappingPainterContext atomMappingPainterContext,
                                     LabelPositionCalculator labelPositionCalculator) {
      this.labelingSubject = labelingSubject;
      this.atomMappingPainterContext = atomMappingPainterContext;
      this.labelPositionCalculator = labelPositionCalculator;
   }

   @Override
   public void setup(Graphics2D contextual) {

      contextual.setColor(ATOM_MAP_NUMBER_COLOR);
      contextual.setFont(getFont());

      // Example: position (100, 50) with text bounds 18 by 12 gives x = 100 - 18 / 1.8 = 90 and y
      // = 50 + 12 / 3 = 54.
      Point2D labelPosition = labelPositionCalculator.getPosition(labelingSubject);
      Rectangle2D labelTextBounds = atomMappingPainterContext.getLabelTextBounds();

      double widthWithCorrection = labelTextBounds.getWidth() / MAGIC_NUMBER_LABEL_WIDTH_CORRECTION_FACTOR;
      double heightWithCorrection = labelTextBounds.getHeight() / MAGIC_NUMBER_LABEL_HEIGHT_CORRECTION_FACTOR;

      double x = labelPosition.getX() - widthWithCorrection;
      double y = labelPosition.getY() + heightWithCorrection;
      // Registration uses the uncorrected position, so with the numbers above the registered
      // rectangle is (91, 44, 18, 12).
      registerRectangle(labelPosition);
      // translate adds to any translation already on the graphics, and it is called after the
      // colour and font are set.
      contextual.translate(x, y);
   }

   private Font getFont() {
      Font font = atomMappingPainterContext.getFont();
      // getSize returns an integer size, so a 10.5 point font counts as 10 and becomes 11.0.
      float newFontSize = font.getSize() * MAGIC_NUMBER_FONT_SIZE_CORRECTION_FACTOR;
      return font.deriveFont(newFontSize);
   }

   private void registerRectangle(Point2D labelPosition) {
      Rectangle2D labelTextBounds = atomMappingPainterContext.getLabelTextBounds();
      double x = labelPosition.getX() - labelTextBounds.getWidth() / 2;
      double y = labelPosition.getY() - labelTextBounds.getHeight() / 2;

      // setRect changes the rectangle object returned by getLabelTextBounds in place, keeping its
      // width and height.
      labelTextBounds.setRect(x, y, labelTextBounds.getWidth(), labelTextBounds.getHeight());
      LabelRegister.registerRectangle(labelingSubject, labelTextBounds, atomMappingPainterContext.getTransformation());
   }

   /**
    * Returns the label to be painted.
    *
    * @return the label of the mapping which is part of the context
    */
   public String getLabel() {
      return atomMappingPainterContext.getLabel();
   }
}
