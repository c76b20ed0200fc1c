/*
 * Finds where an expanded sgroup atom's attachment point numbers should start and which way they
 * should run, using the bond weights that the base PositionCalculator computes for the atom. The
 * atom's location is transformed into panel coordinates and shifted by the weight vector. When the
 * atom shows a visible label, the vertical offset is reworked so the point sits half a text cell
 * above or below the label area. The signs of the weight vector pick a quadrant, which also
 * decides right versus left painting, and setAtomAndCalculateBondWeights must be called before
 * getPosition or either direction check.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.position.calculation;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.Quadrants;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.SGroupAttachmentpointContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.DPoint3;

import com.google.common.base.Preconditions;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Calculates the position of the paintable attachment point
 */
public class AttachmentPointPositionCalculator extends PositionCalculator {

    private static final String DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH = "1";
    /**
     * An atom area no larger than this in either dimension is treated as having no visible label.
     */
    private static final int ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL = 2;
    private SGroupAttachmentpointContext context;

    public AttachmentPointPositionCalculator(SGroupAttachmentpointContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public double getAngle() {
        // Always 0, whatever the atom or its bonds.
        return 0;
    }

    @Override
    public Point2D getPosition() {
        LabelingSubject atom = getAtom();
        double[] bondWeights = getBondWeights();
        Preconditions.checkNotNull(atom, "atom must be not null! You have to call setAtomAndCalculateBondWeights first!");
        Preconditions.checkNotNull(bondWeights, "bondWeights must be not null! You have to call setAtomAndCalculateBondWeights first!");
        double directionX = bondWeights[0];
        double directionY = bondWeights[1];
        DPoint3 atomPoint = getAtomPoint(atom); // point is in panel coordinates

        // Without a visible label the point is simply the atom moved by the raw weight vector.
        double offsetX = directionX;
        double offsetY = directionY;

        Area atomArea = context.getAtomArea();
        Rectangle atomAreaBounds = atomArea.getBounds();
        double atomAreaHeight = atomAreaBounds.getHeight(); // it is only the label's height (if there is the label visible where the numbers painted)

        if (hasLabel(atomAreaBounds)) {
            Quadrants quadrant = getQuadrant(directionX, directionY);
            Rectangle cellBounds = getCellBounds();
            double attachmentPointY = atomPoint.y - directionY;
            Point atomAreaTopLeftCorner = atomAreaBounds.getLocation();

            double cellHeight = cellBounds.getHeight();
            double halfOfaCellHeight = cellBounds.getHeight() / 2;

            // Together with the next two lines this gives offset = height - (atomY - dy - top) +
            // halfCell.
            double offset = attachmentPointY - atomAreaTopLeftCorner.getY();
            double offsetOffset = atomAreaHeight - offset;
            offset = offsetOffset + halfOfaCellHeight;

            if (Quadrants.I.equals(quadrant)) {
                offsetY += atomAreaHeight - offset + cellHeight;
            } else if (Quadrants.II.equals(quadrant)) {
                offsetY += atomAreaHeight - offset + cellHeight;
            } else if (Quadrants.III.equals(quadrant)) {
                // For III and IV (dy < 0) offsetY ends as atomY - top - height - halfCell, so y =
                // top + height + halfCell; with top 100, height 20 and cell 10, y is 125, below
                // the label.
                offsetY -= offset;
            } else if (Quadrants.IV.equals(quadrant)) {
                offsetY -= offset;
            }
        }

        double x = atomPoint.x + offsetX;
        // offsetY is subtracted because panel y grows downward, so a positive offset moves the
        // point up.
        double y = atomPoint.y - offsetY;
        return new Point2D.Double(x, y);
    }

    @Override
    public Area getPositionedArea() {
        // Always throws, so this calculator yields only a point through getPosition.
        throw new UnsupportedOperationException("unused method");
    }

    private boolean hasLabel(Rectangle atomAreaBounds) {
        double atomAreaHeight = atomAreaBounds.getHeight(); // it is only the label's height (if there is the label visible where the numbers painted)
        double atomAreaWidth = atomAreaBounds.getWidth();

        boolean biggerThanTheDefault = atomAreaHeight > ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL;
        boolean widerThanTheDefault = atomAreaWidth > ATOM_LABEL_SIZE_WHEN_TEHRE_IS_NO_VISIBLE_LABEL;

        // Both dimensions must exceed 2, so a 30 by 2 area still counts as unlabeled.
        return biggerThanTheDefault && widerThanTheDefault;
    }

    private DPoint3 getAtomPoint(LabelingSubject atom) {
        DPoint3 location = new DPoint3(atom.getLocation());
        // The result is in panel coordinates, matching the atom area bounds used in getPosition.
        context.getTransform().transform(location);
        return location;
    }

    private Rectangle getCellBounds() {
        FontSettings fontSettings = context.getFontSettings();
        // Measures "1", while the painter measures "2", so the two cell sizes need not match.
        Rectangle2D textBounds = fontSettings.getBounds(DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH, FontType.Normal);
        return textBounds.getBounds();
    }

    public boolean isRightDirection() {
        double[] bondWeights = getBondWeights();
        Preconditions.checkNotNull(bondWeights, "bondWeights must be not null! You have to call setAtomAndCalculateBondWeights first!");
        double directionX = bondWeights[0];
        double directionY = bondWeights[1];
        Quadrants quadrant = getQuadrant(directionX, directionY);
        return quadrant.equals(Quadrants.I) || quadrant.equals(Quadrants.IV);
    }

    public boolean isLeftDirection() {
        double[] bondWeights = getBondWeights();
        Preconditions.checkNotNull(bondWeights, "bondWeights must be not null!  You have to call setAtomAndCalculateBondWeights first!");
        double directionX = bondWeights[0];
        double directionY = bondWeights[1];
        Quadrants quadrant = getQuadrant(directionX, directionY);
        return quadrant.equals(Quadrants.II) || quadrant.equals(Quadrants.III);
    }

    private Quadrants getQuadrant(double directionX, double directionY) {
        boolean XandYAreNegative = directionX < 0 && directionY < 0;
        // Zero counts as positive on both axes, so any pair of non-NaN values matches exactly one
        // of the four cases.
        boolean XandYArePositive = directionX >= 0 && directionY >= 0;
        boolean YPositiveXNegative = directionX < 0 && directionY >= 0;
        boolean YNegativeXPositive = directionX >= 0 && directionY < 0;

        if (XandYAreNegative) {
            return Quadrants.III;
        } else if (XandYArePositive) {
            return Quadrants.I;
        } else if (YPositiveXNegative) {
            return Quadrants.II;
        } else if (YNegativeXPositive) {
            return Quadrants.IV;
        }
        // Reached only when a component is NaN, since every comparison with NaN is false.
        throw new IllegalArgumentException(String.format("There is no available Quadrant for %s;%s", directionX, directionY));
    }
}
