/*
 * Lists what the atom mapping painters read from their surroundings: label shapes and bounds, ring
 * areas, font, bold bond width, attachment placement, label text, orientation, visibility checkers
 * for map and index, and the painter transformations.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelDirection;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomIndexStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.state.AtomMappingStateChecker;
import beldetia.struc.DPoint3;

import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * An interface describing a contract for access requirements in AtomMappingPainter.
 */
public interface AtomMappingPainterContext {

   Area getSanitizedAtomLabelArea();

   Area getAtomLabelArea();

   /**
    * AtomMappingGraphicsContext reads this rectangle's size and then moves it with setRect, so an
    * implementation should expect the returned object to change.
    */
   Rectangle2D getLabelTextBounds();

   List<Area> getRingSetAreas();

   Font getFont();

   double getScaledBoldBondWidth();

   DPoint3 getPlacementForAttach(LabelingSubject labelingSubject);

   String getLabel();

   LabelDirection getOrientation();

   /**
    * Together with the next checker, this decides whether AtomMapAndIndexPainter paints an atom at
    * all.
    */
   AtomMappingStateChecker getAtomMappingStateChecker();

   AtomIndexStateChecker getAtomIndexStateChecker();

   /**
    * Passed to LabelRegister together with the label rectangle.
    */
   MolPainterTransformations getTransformation();

}
