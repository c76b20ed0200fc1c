/*
 * An immutable value that carries one attachment point box: its label coordinates, its offsets,
 * the text's measured width and height, and the text itself. All values are fixed at construction
 * and read back through getters.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.paint;

/**
 * Where and what one attachment point box shows.
 */
public class AttachmentPointPainterParameters {

    private final double labelXCoord;
    private final double labelYCoord;
    /**
     * The offsets are kept apart from the label coordinates, and this class never adds them
     * together.
     */
    private final double offsetX;
    private final double offsetY;
    /**
     * The measured size of attachPointText is stored as given. Nothing checks it against the text.
     */
    private final double attachmentPointTextWidth;
    private final double attachmentPointTextHeight;
    private final String attachPointText;

    public AttachmentPointPainterParameters(double labelXCoord, double labelYCoord, double offsetX, double offsetY,
            double attachmentPointTextWidth, double attachmentPointTextHeight, String attachPointText) {
        this.labelXCoord = labelXCoord;
        this.labelYCoord = labelYCoord;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.attachmentPointTextWidth = attachmentPointTextWidth;
        this.attachmentPointTextHeight = attachmentPointTextHeight;
        this.attachPointText = attachPointText;
    }

    public double getLabelXCoord() {
        return labelXCoord;
    }

    public double getLabelYCoord() {
        return labelYCoord;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public double getAttachmentPointTextWidth() {
        return attachmentPointTextWidth;
    }

    public double getAttachmentPointTextHeight() {
        return attachmentPointTextHeight;
    }

    public String getAttachPointText() {
        return attachPointText;
    }
}
