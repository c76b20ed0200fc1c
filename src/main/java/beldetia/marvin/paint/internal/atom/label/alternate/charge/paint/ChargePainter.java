/*
 * Draws an atom's charge sign. It points the shared ChargeContext at the atom, lets
 * ChargeAtomLabelPositionCalculator place the sign shape, and fills the result with the graphics'
 * current paint. When debug logging is on, it also draws markers for the calculated points and
 * ellipses that outline the bounds of the placed sign and of the atom label.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge.paint;

import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.struc.DPoint3;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChargePainter extends AtomLabelPainter {

   private static final Logger LOG = LoggerFactory.getLogger(ChargePainter.class.getName());

   private final Graphics2D graphics;
   private final ChargeContext chargeContext;

   public ChargePainter(Graphics2D graphics, ChargeContext chargeContext) {
      this.graphics = graphics;
      this.chargeContext = chargeContext;
   }

   @Override
   public void paintTo(LabelingSubject atom) {
      // The context is shared and changed here, so the atom must be set before the calculator is
      // built from it.
      this.chargeContext.setAtom(atom);

      ChargeAtomLabelPositionCalculator calc = new ChargeAtomLabelPositionCalculator(this.chargeContext);

      Area positionedChargeSign = calc.getPositionedArea();
      // No colour is set here, so the fill uses whatever colour or paint the caller left on the
      // graphics.
      graphics.fill(positionedChargeSign);

      // The join position is marked with a 3-pixel blue square and the final position with a
      // 2-pixel cyan one. Both bounding boxes are outlined with light grey ellipses.
      if (LOG.isDebugEnabled()) {

         debugRectangle(calc.getJoinPosition(), 3, Color.BLUE);
         debugRectangle(calc.getPosition(), 2, Color.CYAN);

         Rectangle2D b = positionedChargeSign.getBounds2D();
         DPoint3 c = new DPoint3(b.getX(), b.getY(), 0);
         debugEllipse(c, (int) b.getWidth(), (int) b.getHeight(), Color.LIGHT_GRAY);

         Rectangle2D ba = chargeContext.getAtomLabelArea().getBounds2D();
         DPoint3 ca = new DPoint3(ba.getX(), ba.getY(), 0);
         debugEllipse(ca, (int) ba.getWidth(), (int) ba.getHeight(), Color.LIGHT_GRAY);

      }
   }

   /**
    * Centres a square of side w on p. w / 2 uses integer division, so w = 3 shifts by 1. The
    * previous colour is restored afterwards.
    */
   private void debugRectangle(Point2D p, int w, Color c) {
      Color bkp = graphics.getColor();
      graphics.setColor(c);
      graphics.drawRect((int) p.getX() - w / 2, (int) p.getY() - w / 2, w, w);
      graphics.setColor(bkp);
   }

   /**
    * drawOval treats p as the top-left corner, so the ellipse fits inside the w by h box that
    * starts at p.
    */
   private void debugEllipse(DPoint3 p, int w, int h, Color c) {
      Color bkp = graphics.getColor();
      graphics.setColor(c);
      graphics.drawOval((int) p.x, (int) p.y, w, h);
      graphics.setColor(bkp);
   }

}
