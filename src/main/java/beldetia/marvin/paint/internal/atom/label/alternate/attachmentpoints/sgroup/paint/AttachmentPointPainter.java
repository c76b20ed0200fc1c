/*
 * Draws the sgroup attachment point numbers of an expanded atom as a row of green outlined boxes,
 * each holding its number in the label color. paintTo hands the atom to an
 * AttachmentPointPositionCalculator, which must compute bond weights before it can give the start
 * point and a direction. The row then grows rightward from the first number or leftward from the
 * last. Each box is sized from the font bounds of its number string, registered with LabelRegister
 * and then drawn, and the graphics color is restored once the row is done.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.paint;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.DebugShape;
import beldetia.marvin.paint.internal.atom.label.AtomLabelPainter;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.SGroupAttachmentpointContext;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.position.calculation.AttachmentPointPositionCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Paints the attachment points for sgroup's expanded atoms.
 */
public class AttachmentPointPainter extends AtomLabelPainter {

    private final boolean DEBUG = false; // use this for drawing debug frames and points

    /**
     * Measured for every box to get a text cell; half its width and height shift each box and
     * label up and left from the computed point.
     */
    private static final String DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH = "2";

    private static final Color ATTACHMENT_BOX_COLOR_GREEN = new Color(0, 204, 51);

    /**
     * Gap in pixels between neighbouring boxes; its integer half, 2, widens each box past its
     * text.
     */
    static final int ATTACHMENT_BOX_PADDING = 4;
    static final int HALF_OF_ATTACHMENT_POINT_BOX_PADDING = ATTACHMENT_BOX_PADDING /2;
    static final int MAGIC_NUMBER_ADJUST_Y_POSITION = 6;
    static final int MAGIC_NUMBER_ADJUST_X_POSITION = 10;

    private final SGroupAttachmentpointContext context;
    private final AttachmentPointPositionCalculator positionCalculator;
    private final Graphics graphics;
    private final List<Integer> attachmentPoints;
    /**
     * Set by each paintTo call and read when boxes are registered, so each registered rectangle
     * belongs to the atom currently being painted.
     */
    private LabelingSubject atom;

    public AttachmentPointPainter(SGroupAttachmentpointContext context, AttachmentPointPositionCalculator positionCalculator) {
        this.context = context;
        this.positionCalculator = positionCalculator;
        this.graphics = context.getGraphics();
        this.attachmentPoints = context.getAttachmentPoints();
    }

    @Override
    public void paintTo(LabelingSubject atom) {
        Preconditions.checkNotNull(atom, "atom must be not null!");
        this.atom = atom;

        // Saved because the box and label steps switch the shared Graphics color for every box.
        Color oldColor = graphics.getColor();

        // Must run before getPosition and the direction checks, which otherwise fail their null
        // checks on the bond weights.
        positionCalculator.setAtomAndCalculateBondWeights(atom);

        Point2D attachmentPoint = positionCalculator.getPosition();
        double labelXCoord = attachmentPoint.getX();
        double labelYCoord = attachmentPoint.getY();

        if (DEBUG) {
            paintDebugShapes(attachmentPoint);
        }

        if (positionCalculator.isRightDirection()) {
            paintAttachmentPointsToTheRight(labelXCoord, labelYCoord);
        } else if (positionCalculator.isLeftDirection()) {
            paintAttachmentPointsToTheLeft(labelXCoord, labelYCoord);
        }
        graphics.setColor(oldColor);
    }

    private void paintDebugShapes(Point2D attachmentPoint) {
        DebugShape.point(graphics, attachmentPoint);
        DebugShape.point(graphics, attachmentPoint);
        DebugShape.areaWithLocation(graphics, context.getAtomArea());
        DebugShape.point(graphics, context.getAtomArea().getBounds().getLocation(), 5, Color.RED);
    }

    /**
     * Walks the list from its end while moving left, so that read left to right the numbers still
     * appear in list order.
     */
    void paintAttachmentPointsToTheLeft(double labelXCoord, double labelYCoord) {
        int lastElementIndex = attachmentPoints.size() - 1;
        for (int i = lastElementIndex; i >= 0 ; i--) {
            labelXCoord = paintAttachmentPointToTheLeft(labelXCoord, labelYCoord, i);
        }
    }

    double paintAttachmentPointToTheLeft(double labelXCoord, double labelYCoord, int i) {
        double paintedAttachmentPointPosition = paintAttachmentPointBox(labelXCoord, labelYCoord, i);
        // The next box starts left of this one by its text width plus 4; for example x 50 with a
        // number 7 pixels wide gives 39.
        return labelXCoord - paintedAttachmentPointPosition - ATTACHMENT_BOX_PADDING;
    }

    void paintAttachmentPointsToTheRight(double labelXCoord, double labelYCoord) {
        int firstElementIndex = 0;
        for (int i = firstElementIndex; i < attachmentPoints.size(); i++) {
            labelXCoord = paintAttachmentPointToTheRight(labelXCoord, labelYCoord, i);
        }
    }

    double paintAttachmentPointToTheRight(double labelXCoord, double labelYCoord, int i) {
        double currentAttachmentPointPosition = paintAttachmentPointBox(labelXCoord, labelYCoord, i);
        // The next box starts right of this one by its text width plus 4; for example x 50 with a
        // width of 7 gives 61.
        return labelXCoord + currentAttachmentPointPosition + ATTACHMENT_BOX_PADDING;
    }

    /**
     * Paints the green attachment point boxes to screen.
     * @return The width of the painted attachment point text.
     */
    double paintAttachmentPointBox(double labelXCoord, double labelYCoord, int i) {
        // Box and label are both placed from the same parameters, so they stay aligned for each
        // number.
        AttachmentPointPainterParameters painterParameters = getPainterParameters(labelXCoord, labelYCoord, i);

        paintAttachmentPointBox(painterParameters);
        paintAttachmentPointLabel(painterParameters);

        // Returns the bare text width, not the box width, which is 2 pixels wider; callers step x
        // by this value plus the padding.
        return painterParameters.getAttachmentPointTextWidth();
    }

    AttachmentPointPainterParameters getPainterParameters(double labelXCoord, double labelYCoord, int i) {
        Rectangle cellBounds = getCellBounds();
        // Uses the integer bounds of "2" halved as doubles, so a 7 by 13 cell gives offsets 3.5
        // and 6.5.
        double offsetX = cellBounds.getWidth() /2;
        double offsetY = cellBounds.getHeight() /2;

        // The number is painted as its decimal string, so 12 yields a wider, two-digit box than 3.
        int attachPoint = attachmentPoints.get(i);
        String attachPointText = String.valueOf(attachPoint);
        FontSettings fontSettings = context.getFontSettings();
        Rectangle2D fontSettingsBounds = fontSettings.getBounds(attachPointText, FontType.Normal);
        double attachmentPointTextWidth = fontSettingsBounds.getWidth();
        double attachmentPointTextHeight = fontSettingsBounds.getHeight();

        return new AttachmentPointPainterParameters(labelXCoord
                , labelYCoord
                , offsetX
                , offsetY
                , attachmentPointTextWidth
                , attachmentPointTextHeight
                , attachPointText
        );
    }

    private Rectangle getCellBounds() {
        FontSettings fontSettings = context.getFontSettings();
        Rectangle2D textBounds = fontSettings.getBounds(DEFAULT_TEXT_FOR_MEASURING_LABEL_WIDTH, FontType.Normal);
        return textBounds.getBounds();
    }

    private void paintAttachmentPointLabel(AttachmentPointPainterParameters painterParameters) {
        graphics.setColor(context.getLabelColor());

        double attachmentPointTextHeight = painterParameters.getAttachmentPointTextHeight();
        double attachmentPointTextWidth = painterParameters.getAttachmentPointTextWidth();
        double textYCorrugation = getYCorrugation(attachmentPointTextHeight);
        double textXCorrugation = getXCorrugation(attachmentPointTextWidth);
        // Adds a small x shift of (width + 2) / 10, for example 1.0 for a width of 8, then
        // truncates to int.
        int labelX = (int) (painterParameters.getLabelXCoord() - painterParameters.getOffsetX() + textXCorrugation);
        // Puts the baseline 5/6 of the text height below the box top, for example 10 for a height
        // of 12, so the digits sit inside the box.
        int labelY = (int) (painterParameters.getLabelYCoord() - painterParameters.getOffsetY() + textYCorrugation);
        graphics.drawString(painterParameters.getAttachPointText(), labelX, labelY); // Paint the number inside the green box
    }

    double getXCorrugation(double attachmentPointTextWidth) {
        return (attachmentPointTextWidth + HALF_OF_ATTACHMENT_POINT_BOX_PADDING) / MAGIC_NUMBER_ADJUST_X_POSITION;
    }

    double getYCorrugation(double attachmentPointTextHeight) {
        return attachmentPointTextHeight - (attachmentPointTextHeight / MAGIC_NUMBER_ADJUST_Y_POSITION);
    }

    private void paintAttachmentPointBox(AttachmentPointPainterParameters painterContext) {
        graphics.setColor(ATTACHMENT_BOX_COLOR_GREEN);

        // The top-left corner is the start point moved up and left by half a text cell.
        double rectXCoord = painterContext.getLabelXCoord() - painterContext.getOffsetX();
        double rectYCoord = painterContext.getLabelYCoord() - painterContext.getOffsetY();
        double rectWidth = painterContext.getAttachmentPointTextWidth() + HALF_OF_ATTACHMENT_POINT_BOX_PADDING;
        double rectHeight = painterContext.getAttachmentPointTextHeight();

        // Registered with double precision before drawing, while drawRect below receives values
        // truncated to int.
        registerRectangle(rectXCoord, rectYCoord, rectWidth, rectHeight);

        graphics.drawRect((int) rectXCoord, (int) rectYCoord, (int) rectWidth, (int) rectHeight);
    }

    private void registerRectangle(double rectXCoord, double rectYCoord, double rectWidth, double rectHeight) {
        Rectangle2D.Double rectangle = new Rectangle2D.Double(rectXCoord, rectYCoord, rectWidth, rectHeight);
        // Registration also passes the context transformations and uses the atom stored by the
        // latest paintTo call.
        LabelRegister.registerRectangle(atom, rectangle, context.getTransformations());
    }



}
