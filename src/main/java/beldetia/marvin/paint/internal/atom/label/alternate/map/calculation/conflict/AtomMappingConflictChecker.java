/*
 * Decides whether a candidate position for an atom-map label is free, and whether that label would
 * sit on a ring. A candidate passes only when the angle provider reports no conflicting ligand at
 * its angle, LabelRegister reports no overlap with a registered rectangle, and the label misses
 * the strip of the atom label left once the sanitized area is cut away on the side set by the
 * context's orientation. Both collaborators are fixed at construction and read on every call.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.conflict;

import beldetia.marvin.paint.internal.atom.label.LabelDirection;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position.AtomMappingAngleProvider;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class AtomMappingConflictChecker {

    // the map label is shrunk to this ratio before its corners are tested
    private static final double MAGIC_NUMBER_SCALING_ATOM_LABEL = 0.9;

    private final AtomMappingAngleProvider atomMappingAngleProvider;
    private final AtomMappingPainterContext atomMappingPainterContext;


    public AtomMappingConflictChecker(AtomMappingAngleProvider atomMappingAngleProvider,
                                      AtomMappingPainterContext atomMappingPainterContext) {
        this.atomMappingAngleProvider = atomMappingAngleProvider;
        this.atomMappingPainterContext = atomMappingPainterContext;
    }


    /**
     * Each test is stored in a local before the results are combined, so all three run on every
     * call even when an earlier one already fails. getBounds rounds outward to the smallest
     * enclosing integer rectangle.
     */
    public boolean thereIsNoConflict(final Rectangle2D labelBounds, final Double angle) {
        final Rectangle bounds = labelBounds.getBounds();

        final boolean thereIsNoConflictingLigands = !atomMappingAngleProvider.hasConflictingLigand(angle);
        final boolean thereIsNoConflictingRectangles = !LabelRegister.hasConflictWithAnyRegisteredRectangles(bounds);
        final boolean thereIsNoConflictingAtomLabelParts = !hasConflictingAtomLabelParts(bounds);

        return thereIsNoConflictingLigands && thereIsNoConflictingRectangles && thereIsNoConflictingAtomLabelParts;
    }

    /**
     * Returns true at the first ring area that contains the label's center, and false when there
     * are no ring areas; only the center is tested, so a label overlapping a ring with its center
     * outside counts as off the ring.
     */
    public boolean isOnRingShape(final Rectangle2D mappingLabelBlounds) {
        for ( final Area area : atomMappingPainterContext.getRingSetAreas()) {
            final double centerX = mappingLabelBlounds.getCenterX();
            final double centerY = mappingLabelBlounds.getCenterY();
            if (area.contains(centerX, centerY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shrinks the map label about its center by the scaling constant, then tests that center and
     * the four shrunk corners against the second part. For a 20 by 10 label centred at (50, 30)
     * the corners are (41, 25.5), (59, 25.5), (41, 34.5) and (59, 34.5). Only these five points
     * are checked, so a thin part passing between them is not reported.
     */
    private boolean hasConflictingAtomLabelParts(final Rectangle atomMapLabel) {
        final Rectangle2D atomLabelImplicitHydrogenPart = getAtomLabelSecondPart();

        final double atomMapLabelWidth = atomMapLabel.getWidth() * MAGIC_NUMBER_SCALING_ATOM_LABEL;
        final double atomMapLabelHeight = atomMapLabel.getHeight() * MAGIC_NUMBER_SCALING_ATOM_LABEL;

        final double halfOfAtomMapLabelWidth = atomMapLabelWidth / 2;
        final double halfOfAtomMapLabelHeigth = atomMapLabelHeight / 2;

        final Point2D.Double atomMapLabelCenter =
                new Point2D.Double(atomMapLabel.getCenterX(), atomMapLabel.getCenterY());

        final Point2D.Double atomMapLabelTopLeftCorner =
                new Point2D.Double(atomMapLabel.getCenterX() - halfOfAtomMapLabelWidth, atomMapLabel.getCenterY() - halfOfAtomMapLabelHeigth);
        final Point2D.Double atomMapLabelBottomLeftCorner =
                new Point2D.Double(atomMapLabel.getCenterX() - halfOfAtomMapLabelWidth, atomMapLabel.getCenterY() + halfOfAtomMapLabelHeigth);

        final Point2D.Double atomMapLabelTopRightCorner =
                new Point2D.Double(atomMapLabel.getCenterX() + halfOfAtomMapLabelWidth, atomMapLabel.getCenterY() - halfOfAtomMapLabelHeigth);
        final Point2D.Double atomMapLabelBottomRightCorner =
                new Point2D.Double(atomMapLabel.getCenterX() + halfOfAtomMapLabelWidth, atomMapLabel.getCenterY() + halfOfAtomMapLabelHeigth);


        // Rectangle2D.contains counts points on the left and top edges but not the right and
        // bottom ones, and no point at all when width or height is zero, as when the sanitized
        // area fills the atom label.
        return  atomLabelImplicitHydrogenPart.contains(atomMapLabelCenter) ||

        atomLabelImplicitHydrogenPart.contains(atomMapLabelTopLeftCorner)      ||
                atomLabelImplicitHydrogenPart.contains(atomMapLabelBottomLeftCorner)   ||
                atomLabelImplicitHydrogenPart.contains(atomMapLabelTopRightCorner)     ||
                atomLabelImplicitHydrogenPart.contains(atomMapLabelBottomRightCorner);

    }

    /**
     * Only the sanitized box's width or height is used, not its position, and the strip is cut
     * from the side opposite the orientation.
     */
    private Rectangle2D getAtomLabelSecondPart() {
        final Area sanitizedAtomArea = atomMappingPainterContext.getSanitizedAtomLabelArea();
        final Area atomArea = atomMappingPainterContext.getAtomLabelArea();

        final Rectangle atomAreaBounds = atomArea.getBounds();
        final Rectangle sanitizedAtomAreaBounds = sanitizedAtomArea.getBounds();

        final LabelDirection labelDirection = atomMappingPainterContext.getOrientation();
        final Rectangle2D atomLabelSecondPart;

        if (LabelDirection.TOP.equals(labelDirection)) {
            // TOP keeps the strip below the sanitized height: atom bounds (0, 0, 30, 20) with
            // sanitized height 12 give (0, 12, 30, 8).
            final double y = atomAreaBounds.y + sanitizedAtomAreaBounds.getHeight();
            final double height = atomAreaBounds.height - sanitizedAtomAreaBounds.getHeight();

            atomLabelSecondPart = new Rectangle2D.Double(atomAreaBounds.x, y, atomAreaBounds.width, height);
        } else if (LabelDirection.BOTTOM.equals(labelDirection)) {
            final double height = atomAreaBounds.height - sanitizedAtomAreaBounds.getHeight();
            atomLabelSecondPart = new Rectangle2D.Double(atomAreaBounds.x, atomAreaBounds.y, atomAreaBounds.width, height);
        } else if (LabelDirection.LEFT.equals(labelDirection)) {
            final double x = atomAreaBounds.x + sanitizedAtomAreaBounds.getWidth();
            final double width = atomAreaBounds.width - sanitizedAtomAreaBounds.getWidth();
            atomLabelSecondPart = new Rectangle2D.Double(x, atomAreaBounds.y, width, atomAreaBounds.height);
        } else if (LabelDirection.RIGHT.equals(labelDirection)) {
            final double width = atomAreaBounds.width - sanitizedAtomAreaBounds.getWidth();
            final int height = atomAreaBounds.height;
            atomLabelSecondPart = new Rectangle2D.Double(atomAreaBounds.x, atomAreaBounds.y, width, height);
        } else {
            // Any other orientation, including null because equals is called on the constants,
            // treats the whole atom bounds as the second part.
            atomLabelSecondPart = atomAreaBounds;
        }

        return atomLabelSecondPart;
    }

}
