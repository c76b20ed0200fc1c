package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MBracket;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Painting Markush Rgroups to a graphics context with janus style brackets.
 * The painting starts from the topLeft and the bottomRight point. Then calculates the marvinRgroupLabel and paints that.
 *
 */
public class RgroupPainter {

    /**
     * The painted label reads as the display label followed by " =".
     */
    private static final String RGROUP_LABEL_SUFFIX = " =";

    /**
     * Corners are in screen coordinates and are both null when the Rgroup has no atoms.
     */
    private class BracketCoordinates {
        //Two corner coordinates to paint the bracket
        private final Point2D topLeft;
        private final Point2D bottomRight;

        public BracketCoordinates(Point2D topLeft, Point2D bottomRight) {
            this.topLeft = topLeft;
            this.bottomRight = bottomRight;
        }

        public Point2D getTopLeft() {
            return topLeft;
        }

        public Point2D getBottomRight() {
            return bottomRight;
        }
    }

    /**
     * y is the text baseline, so the top of the text is y - ascent.
     */
    private class LabelCoordinates {
        //the x, y coordinates, the ascent and the width and the height of the marvinRgroupLabel text.
        private final int x, y, ascent, width, height;

        public LabelCoordinates(int x, int y, int ascent, int width, int height) {
            this.x = x;
            this.y = y;
            this.ascent = ascent;
            this.width = width;
            this.height = height;
        }
    }

    private final List<Molecule> rgroupMolecule;
    private final Graphics2D graphics;
    private final MolPainterTransformations transformations;
    private final MolPainterCommon common;
    private final String rgroupDisplayLabel;

    /**
     * Painting Markush Rgroups to a graphics context with janus-style brackets.
     *
     * @param rgroupMolecule the rgroupMolecule what are painted
     * @param graphics       the graphics content that will be painted
     * @param transformations      the transformations how to calculate from 3D coordinate to graphical coordinates
     * @param common         MolPainterCommon object
     */
    public RgroupPainter(final List<Molecule> rgroupMolecule, final Graphics2D graphics,
                         final MolPainterTransformations transformations, final MolPainterCommon common) {
        this.rgroupMolecule = rgroupMolecule;
        this.graphics = graphics;
        this.transformations = transformations;
        this.common = common;
        // The label comes from the first member only; with no members it stays null and nothing is
        // shown or highlighted.
        if (!rgroupMolecule.isEmpty()) {
            rgroupDisplayLabel = getRgroupDisplayLabel(rgroupMolecule.get(0));
        } else {
            rgroupDisplayLabel = null;
        }
    }

    public static List<Molecule> getRgroupMoleculeList(final RgMolecule rgMolecule, final int rgroupIndex) {
        List<Molecule> rgroupMolecules = new ArrayList<Molecule>();
        // Null members are skipped, so the list can be shorter than the member count.
        for (int i = 0; i < rgMolecule.getRgroupMemberCount(rgroupIndex); i++) {
            Molecule rgroupMember = rgMolecule.getRgroupMember(rgroupIndex, i);
            if (null != rgroupMember) {
                rgroupMolecules.add(rgroupMember);
            }
        }
        return rgroupMolecules;
    }

    /**
     * iterates through the RgroupMolecules and paints one RgroupPainter per one Rgroup.
     *
     * @param g               the graphics context to be used for painting.
     * @param painterContext  Context which contains all the configurations needed to paint.
     * @param rgmol           the RgMolecule
     */
    static void showRgroupLabels(final Graphics2D g, GlobalPainterContext painterContext, final RgMolecule rgmol) {
        // One painter per Rgroup index, each built from that group's members.
        for (int rgroupIndex = 0; rgroupIndex < rgmol.getRgroupCount(); rgroupIndex++) {
            RgroupPainter rgroupPainter = new RgroupPainter(getRgroupMoleculeList(rgmol, rgroupIndex), g, painterContext.getTransformations(), painterContext.getCommon());
            rgroupPainter.showRgroupLabel();
        }
    }

    /**
     * Show the "Rx = " label the [***(.....)]Rx
     */
    void showRgroupLabel() {
        if (!rgroupMolecule.isEmpty() && rgroupDisplayLabel != null) {
            LabelCoordinates labelCoordinates = getLabelCoordinates(rgroupDisplayLabel);
            // Draws on a copy so the bold font does not stay on the caller's graphics; the copy is
            // disposed afterwards.
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            graphics2D.setFont(common.getFontSettingsFor(transformations.getTransformScale(), graphics2D).getBoldFont());
            graphics2D.drawString(rgroupDisplayLabel, labelCoordinates.x, labelCoordinates.y);
            graphics2D.dispose();
        }
    }

    /**
     * Paint the [ specific END bracket
     */
    public void paintBracket(final MDocument doc) {
        BracketCoordinates bracketCoordinates = getBracketCoordinates(transformations);
        // MBracket takes molecule coordinates, so the screen corners are transformed back; it uses
        // the current graphics color.
        MBracket bracket = new MBracket(new MPoint(transformations.invTransform(bracketCoordinates.getTopLeft())), new MPoint(transformations.invTransform(bracketCoordinates.getBottomRight())), graphics.getColor());
        bracket.setType(1);
        MObjectPainter painter = createMObjectPainter();
        painter.paint(graphics, doc, new PaintSettings(transformations.getTransformScale()), transformations, bracket, false);
    }

    /**
     * Highlights the area of the "Rx = " label the [***(.....)]Rx
     */
    public void highlightRgroupLabel() {
        if (!rgroupMolecule.isEmpty() && rgroupDisplayLabel != null) {
            LabelCoordinates labelCoordinates = getLabelCoordinates(rgroupDisplayLabel);
            graphics.fillRect(labelCoordinates.x, labelCoordinates.y - labelCoordinates.ascent, labelCoordinates.width, labelCoordinates.height);
        }
    }

    /**
     * Overridable factory for the bracket painter.
     */
    MObjectPainter createMObjectPainter() {
        return new MObjectPainter();
    }

    /**
     * Calculates the two corner coordinates to paint the []
     * It is done by calculating the enclosing rectangle of all the atoms includes in the RgroupMolecule.
     *
     * @param transformations the tranformations object.
     * @return the bracketCoordinates
     */
    private BracketCoordinates getBracketCoordinates(final MolPainterTransformations transformations) {
        Point2D bottomRight = null; //highest x and highest y coordinates
        Point2D topLeft = null; //lowest x and lowest y coordinates
        // Builds the screen bounding box over the atoms of all members.
        for (Molecule molecule : rgroupMolecule) {
            for (MolAtom atom : molecule.atoms()) {
                Point2D transformedLocation = transformations.transform(atom.getLocation());
                // The first atom seeds both corners; topLeft gets its own copy because both
                // corners are shifted in place below.
                if (bottomRight == null) {
                    bottomRight = transformedLocation;
                    topLeft = new Point2D.Double(transformedLocation.getX(), transformedLocation.getY());
                }
                if (bottomRight.getX() < transformedLocation.getX()) {
                    bottomRight = new Point2D.Double(transformedLocation.getX(), bottomRight.getY());
                }
                if (topLeft.getX() > transformedLocation.getX()) {
                    topLeft = new Point2D.Double(transformedLocation.getX(), topLeft.getY());
                }
                if (bottomRight.getY() < transformedLocation.getY()) {
                    bottomRight = new Point2D.Double(bottomRight.getX(), transformedLocation.getY());
                }
                if (topLeft.getY() > transformedLocation.getY()) {
                    topLeft = new Point2D.Double(topLeft.getX(), transformedLocation.getY());
                }
            }
        }
        if (topLeft != null && bottomRight != null) {
            // Padding around the atoms, e.g. scale 28 gives (int) 23.8 = 23 pixels on each side.
            int e = (int) (transformations.getTransformScale() * 0.85);
            topLeft.setLocation(topLeft.getX() - e, topLeft.getY() - e);
            bottomRight.setLocation(bottomRight.getX() + e, bottomRight.getY() + e);
        }
        return new BracketCoordinates(topLeft, bottomRight);
    }

    private LabelCoordinates getLabelCoordinates(final String rgroupLabel) {
        BracketCoordinates bracketCoordinates = getBracketCoordinates(transformations);
        // The sum is truncated before halving, e.g. y values 10.7 and 50.2 give (int) 60.9 / 2 =
        // 30.
        int centerY = ((int) (bracketCoordinates.bottomRight.getY() + bracketCoordinates.topLeft.getY()) / 2);
        int bracketX = (int) bracketCoordinates.topLeft.getX();
        int labelWidth = (int) (common.getFontSettingsFor(transformations.getTransformScale(), graphics).getBounds(rgroupLabel, FontType.Bold)).getWidth();
        int labelHeight = (int) common.getFontSettingsFor(transformations.getTransformScale(), graphics).getHeight(rgroupLabel, FontType.Bold);
        int ascent = (int) common.getFontSettingsFor(transformations.getTransformScale(), graphics).getAscent(rgroupLabel, FontType.Bold);
        int descent = (int) common.getFontSettingsFor(transformations.getTransformScale(), graphics).getDescent(rgroupLabel, FontType.Bold);
        // The label ends left of the bracket with a gap of 0.2 scale, e.g. bracketX 100, width 30,
        // scale 28 gives 100 - 30 - 5 = 65.
        final int labelX = bracketX - labelWidth - (int) (transformations.getTransformScale() * 0.2);
        // Baseline that centres the text on the bracket, e.g. centerY 30, ascent 12, descent 3
        // gives 33.
        final int labelY = centerY + ascent / 2 - descent;
        return new LabelCoordinates(labelX, labelY, ascent, labelWidth, labelHeight);
    }

    private String getRgroupDisplayLabel(final Molecule molecule) {
        String rgroupLabel = null;
        // An empty or null member yields no label.
        if (molecule != null && !molecule.atoms().isEmpty()) {
            MolAtom atom = molecule.getAtom(0);
            final RgMolecule rgMolecule = (new AtomPO(atom)).getRgMolecule();
            if (null != rgMolecule) {
                final int rgroupIndexOfAtom = rgMolecule.rgroupIndexOf(atom);
                // A negative index means the atom is outside every Rgroup, so no label is made.
                if (rgroupIndexOfAtom >= 0) {
                    rgroupLabel = rgMolecule.getRgroupDisplayLabel(rgroupIndexOfAtom) + RGROUP_LABEL_SUFFIX;
                }
            }
        }
        return rgroupLabel;
    }

}
