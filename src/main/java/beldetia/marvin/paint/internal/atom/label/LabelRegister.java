/*
 * Keeps a static record of the rectangles reserved for labels, keyed by labeling subject, so a new
 * label can be tested for overlap before it is placed. Each registration stores the rectangle
 * rounded to integer bounds in one map and, when transformations are given, a copy mapped back to
 * atomic coordinates in a second map. Both maps outlive any single paint until unregisterAllShapes
 * clears them. Keys compare by atomic number and location, so two subjects of the same element at
 * the same point share one entry.
 */
package beldetia.marvin.paint.internal.atom.label;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.DPoint3;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class LabelRegister {
    /**
     * Screen-space integer bounds per subject; values are LinkedBlockingDeque instances, which
     * allow adds while other threads iterate.
     */
    private static final Map<LabelingSubject, Collection<Rectangle>>          reservedLabelsShapes            = new ConcurrentHashMap<LabelingSubject, Collection<Rectangle>>();
    /**
     * Same rectangles in atomic coordinates; a subject has an entry here only if it was registered
     * with non-null transformations.
     */
    private static final Map<LabelingSubject, Collection<Rectangle2D>>        reservedLabelsShapesTransformed = new ConcurrentHashMap<LabelingSubject, Collection<Rectangle2D>>();

    public static void unregisterAllShapes() {
        reservedLabelsShapes.clear();
        reservedLabelsShapesTransformed.clear();
    }

    /**
     * Returns null, not an empty collection, for a subject never registered or after
     * unregisterAllShapes.
     */
    public static Collection<Rectangle> get(LabelingSubject atom) {
        return reservedLabelsShapes.get(atom);
    }

    public static Collection<Rectangle2D> getTransformed(LabelingSubject atom) {
        return reservedLabelsShapesTransformed.get(atom);
    }

    /**
     * Only the screen-space map is checked; transformed rectangles play no part. Returns false
     * when nothing is registered.
     */
    public static boolean hasConflictWithAnyRegisteredRectangles(Rectangle subjectRectangle) {
        for (Map.Entry<LabelingSubject, Collection<Rectangle>> labelableAtomListEntry : reservedLabelsShapes.entrySet()) {
            final Collection<Rectangle> rectangles = labelableAtomListEntry.getValue();

            if (hasConflict(subjectRectangle, rectangles)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasConflict(Rectangle subjectRectangle, Collection<Rectangle> rectangles) {
        for (Rectangle reservedLabelsShape : rectangles) {
            Rectangle2D reservedRectangleBounds = reservedLabelsShape.getBounds2D();
            // Rectangle2D.intersects needs overlapping interiors, so rectangles that only share an
            // edge, or have zero width or height, do not conflict.
            final boolean hasConflictWithAtomLabel = reservedRectangleBounds.intersects(subjectRectangle.getBounds2D());

            if (hasConflictWithAtomLabel) {
                return true;
            }
        }
        return false;
    }

    public static Rectangle registerRectangle(LabelingSubject atom, final Rectangle2D subjectRectangle2D, MolPainterTransformations transformations) {
        // getBounds rounds outward, e.g. (1.5, 2.2, 3.0, 1.0) becomes (1, 2, 4, 2); this rounded
        // copy is what is stored, checked for conflicts and returned.
        final Rectangle subjectRectangle = subjectRectangle2D.getBounds();
        registerRectangle(atom, subjectRectangle);
        // The atomic-coordinate copy is built from the unrounded rectangle, so it keeps fractional
        // precision.
        registerRectangleTransformed(atom, subjectRectangle2D, transformations);
        return subjectRectangle;
    }

    private static Rectangle registerRectangle(LabelingSubject atom, Rectangle subjectRectangle) {
        // Appends to the subject's existing deque or creates one on first registration; duplicate
        // rectangles are kept, not merged.
        if (LabelRegister.reservedLabelsShapes.containsKey(atom)) {
            final Collection<Rectangle> reservedAnglesForAtom = LabelRegister.reservedLabelsShapes.get(atom);
            reservedAnglesForAtom.add(subjectRectangle);
        } else {
            Collection<Rectangle> reservedLabelsShapes = new LinkedBlockingDeque<Rectangle>();
            reservedLabelsShapes.add(subjectRectangle);
            LabelRegister.reservedLabelsShapes.put(atom, reservedLabelsShapes);
        }
        return subjectRectangle;
    }

    private static Rectangle2D registerRectangleTransformed(LabelingSubject atom, Rectangle2D subjectRectangle, MolPainterTransformations transformations) {
        Rectangle2D transformedRectangle = null;
        // Without transformations nothing is stored and null is returned, leaving getTransformed
        // null for that subject.
        if (transformations != null) {
            transformedRectangle = transformRectangleToAtomicCoords(subjectRectangle, transformations);
            if (reservedLabelsShapesTransformed.containsKey(atom)) {
                final Collection<Rectangle2D> reservedAnglesForAtom = reservedLabelsShapesTransformed.get(atom);
                reservedAnglesForAtom.add(transformedRectangle);
            } else {
                Collection<Rectangle2D> reservedLabelsShapes = new LinkedBlockingDeque<Rectangle2D>();
                reservedLabelsShapes.add(transformedRectangle);
                reservedLabelsShapesTransformed.put(atom, reservedLabelsShapes);
            }
        }
        return transformedRectangle;
    }

    /**
     * Only the top-left corner goes through invTransform; width and height are divided by the
     * transform scale, e.g. with scale 20 a 40 by 10 rectangle becomes 2.0 by 0.5.
     */
    private static Rectangle2D transformRectangleToAtomicCoords(Rectangle2D rectangle, MolPainterTransformations transformations) {
        DPoint3 dPoint3 = new DPoint3(rectangle.getX(), rectangle.getY(), 0);
        transformations.invTransform(dPoint3);
        final double x = dPoint3.x;
        final double y = dPoint3.y;
        final double transformScale = transformations.getTransformScale();
        final double width = rectangle.getWidth() / transformScale;
        final double height = rectangle.getHeight() / transformScale;
        return new Rectangle2D.Double(x, y, width, height);
    }
}
