/*
 * Holds the atom, the 3D view transform, the charge-sign shape and the atom-label shape that a
 * charge position calculator needs, and answers its queries from these four values. The shown code
 * creates it through ChargeContextBuilder. ChargePainter swaps the atom in with setAtom before
 * each paint, so one context can serve several atoms in turn.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge;

import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

/**
 * Context for painting atom charges.
 */
public class ChargeContext implements PositionCalculatorContext {

   private LabelingSubject atom;
   private CTransform3D transform;
   private Area chargeSign;
   private Area atomLabelArea;

   ChargeContext(LabelingSubject atom, CTransform3D transform, Area chargeSign, Area atomLabelArea) {
      this.transform = transform;
      this.atom = atom;
      this.chargeSign = chargeSign;
      this.atomLabelArea = atomLabelArea;
   }

   /**
    * Runs the point returned by getLocation through transform.transform, which changes that point
    * in place, and returns the same object.
    */
   public DPoint3 getTransformedAtomLocation() {
      DPoint3 loc = getAtom().getLocation();
      transform.transform(loc);
      return loc;
   }

   public Area getAtomLabelArea() {
      return atomLabelArea;
   }

   public Area getChargeSignArea() {
      return chargeSign;
   }

   public boolean hasCharge() {
      return getAtom().hasCharge();
   }

   public LabelingSubject getAtom() {
      return atom;
   }

   public CTransform3D getTransform() {
      return transform;
   }

   /**
    * Returns the larger side of the label area's bounding box, so a 12 by 8 box gives 12.
    */
   public double getAtomAreaMaxBound() {
      Rectangle2D r = this.atomLabelArea.getBounds2D();
      return r.getWidth() > r.getHeight() ? r.getWidth() : r.getHeight();
   }

   /**
    * ChargePainter calls this before building its calculator, so the calculator reads the new
    * atom.
    */
   public void setAtom(LabelingSubject atom) {
      this.atom = atom;
   }

   /**
    * Returns the same transform object as getTransform.
    */
   @Override
   public CTransform3D getViewTransform() {
      return transform;
   }

   @Override
   public double getScale() {
      return transform.getScale();
   }
}
