/*
 * Gathers the four values a ChargeContext needs through chained setters and then creates the
 * context in one call to createChargeContext, which rejects any missing value.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.charge;

import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;

import com.google.common.base.Preconditions;

import java.awt.geom.Area;

/**
 * Setters may be called in any order and may overwrite earlier values; only createChargeContext
 * checks them.
 */
public class ChargeContextBuilder {

   private MolAtom atom;
   private CTransform3D transform;
   private Area chargeSign;
   private Area atomLabelArea;

   public ChargeContextBuilder withAtom(MolAtom atom) {
      this.atom = atom;
      return this;
   }

   public ChargeContextBuilder withTransform(CTransform3D transform) {
      this.transform = transform;
      return this;
   }

   public ChargeContextBuilder withChargeSign(Area chargeSign) {
      this.chargeSign = chargeSign;
      return this;
   }

   public ChargeContextBuilder withAtomLabelArea(Area atomLabelArea) {
      this.atomLabelArea = atomLabelArea;
      return this;
   }

   public ChargeContext createChargeContext() {
      // A null value fails here with a NullPointerException that carries the matching message,
      // before any context is created.
      Preconditions.checkNotNull(atom, "atom must be not null!");
      Preconditions.checkNotNull(transform, "transform must be not null!");
      Preconditions.checkNotNull(chargeSign, "chargeSign must be not null!");
      Preconditions.checkNotNull(atomLabelArea, "atomLabelArea must be not null!");
      // Each call wraps the MolAtom in a new LabelingSubject, while the transform and both areas
      // are passed on as the same objects.
      return new ChargeContext(new LabelingSubject(atom), transform, this.chargeSign, this.atomLabelArea);
   }

}
