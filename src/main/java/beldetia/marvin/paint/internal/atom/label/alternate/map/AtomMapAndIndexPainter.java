/*
 * Draws atom map numbers and atom indices next to an atom. Graphics and context must be supplied
 * through the fluent setters before paintFor runs. paintFor returns without drawing unless the
 * context's map or index checker reports the atom as visible. For a visible atom it builds a
 * 45-degree angle provider, a position calculator and an AtomMappingGraphicsContext, then passes
 * them to a new AtomMapPainter.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.GraphicsConfigurator;
import beldetia.marvin.paint.internal.atom.label.Angles;
import beldetia.marvin.paint.internal.atom.label.LabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingAngleProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.paint.AtomMapPainter;
import beldetia.struc.MolAtom;

import com.google.common.base.Preconditions;

import java.awt.Graphics2D;

/**
 * Paints atom map numbers on atoms.
 *
 */
public class AtomMapAndIndexPainter {

   /**
    * Both fields stay null until the fluent setters run; paintFor rejects a null in either.
    */
   private Graphics2D graphics;
   private AtomMappingPainterContext context;

   public AtomMapAndIndexPainter graphics(Graphics2D graphics) {
      this.graphics = graphics;
      return this;
   }

   public AtomMapAndIndexPainter context(AtomMappingPainterContext context) {
      this.context = context;
      return this;
   }

   /**
    * A null atom, graphics or context throws a NullPointerException before anything is drawn.
    */
   public void paintFor(MolAtom atom) {
      Preconditions.checkNotNull(atom, "'atom' must be not null!");
      Preconditions.checkNotNull(graphics, "'graphics' must be not null!");
      Preconditions.checkNotNull(context, "'context' must be not null!");

      AtomMappingStateChecker mapStateChecker = this.context.getAtomMappingStateChecker();
      AtomIndexStateChecker indexStateChecker = this.context.getAtomIndexStateChecker();
      // An atom is painted when either label kind is visible; the text for each case is produced
      // elsewhere, for example by IndexAndMapLabelProvider.
      if (mapStateChecker.isVisibleFor(atom) || indexStateChecker.isVisibleFor(atom)) {
         LabelingSubject labelingSubject = new LabelingSubject(atom);
         paintFor(labelingSubject);
      }
   }

   private void paintFor(LabelingSubject labelingSubject) {

      // The 45-degree angle is converted to radians before it is given to the angle provider.
      AtomMappingAngleProvider angleProvider = new AtomMappingAngleProvider(labelingSubject, Angles.ANGLE_45.asRadian());
      LabelPositionCalculator mappingLabelPositionCalculator = new AtomMappingPositionCalculator(context, angleProvider);

      // This local variable hides the field of the same name, so this.context on the following
      // lines means the painter context.
      AtomMappingGraphicsContext context = new AtomMappingGraphicsContext(labelingSubject, this.context, mappingLabelPositionCalculator);
      GraphicsConfigurator graphicsConfigurator = new GraphicsConfigurator(this.graphics);
      AtomMapPainter painter = new AtomMapPainter(graphicsConfigurator,context);
      painter.paintTo(labelingSubject);
   }

}
