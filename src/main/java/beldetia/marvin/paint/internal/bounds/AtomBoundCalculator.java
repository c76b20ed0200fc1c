/*
 * Computes the screen-space rectangle covered by one atom's drawing. It grows a single rectangle
 * as each part is measured: the rendering-style ball, the atom label or a selection mark, the
 * charge sign, extra labels, registered label-subject rectangles and free attachment-point marks.
 * getBounds drives this sequence, and the order matters because the charge sign and the extra
 * labels are placed against the rectangle gathered so far. Positions come from the given
 * transformations, and fonts are chosen for the atom at the transform scale divided by the bond
 * length scale modifier.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.PositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContextBuilder;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.position.ChargeAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargeSignFactoryBuilder;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.FontUtil;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;

class AtomBoundCalculator {

    /**
     * Side length of the placeholder square used when no label is drawn. Its corner, not its
     * centre, sits at the atom position.
     */
    private static final double NO_ATOM_LABEL_SIZE = 1d;
    private final MolAtom atom;
    private final MoleculeGraph graph;
    private final int atomIndex;
    private final MolPainterTransformations transformations;
    private final FontSettings fontSettings;
    private final MolPainterCommon common;
    private final Point2D atomPos;
    private final AtomLabeller atomLabeller;
    private final ExtraLabelCalculator extraLabelPositionCalculator;
    /**
     * Union of all parts measured so far. It is null until the first part is added and is never
     * cleared, so each instance yields one result.
     */
    private Rectangle2D labelRect;
    private boolean addSelectionBoundsToAtom;

    AtomBoundCalculator(MolAtom atom, MoleculeGraph graph,
                               MolPainterTransformations transformations,
                               FontSettings fontSettings,
                               MolPainterCommon common,
                               AtomLabeller atomLabeller,
                               ExtraLabelCalculator extraLabelPositionCalculator,
                               boolean addSelectionBoundsToAtom) {
        this.atom = atom;
        this.graph = graph;
        this.atomIndex = graph.indexOf(atom);
        this.transformations = transformations;
        this.common = common;
        // Example: a transform scale of 30 with a modifier of 1.5 picks fonts for scale 20.
        double scale = (transformations.getTransformScale()) / common.getBondLengthScaleModifier();
        this.fontSettings = common.getAtomSetFontSettings(atom,
                graph.getDocument(),
                scale,
                null,
                fontSettings);
        this.atomLabeller = atomLabeller;
        this.extraLabelPositionCalculator = extraLabelPositionCalculator;
        this.addSelectionBoundsToAtom = addSelectionBoundsToAtom;

        // Atom position in screen coordinates, used as the origin for the ball, placeholder and
        // selection rectangles.
        atomPos = transformations.transform(atom.getLocation());
    }

    Rectangle2D getBounds() {

        // The shared labeller is reset and pointed at this graph before it is asked which label is
        // painted.
        atomLabeller.reset();
        atomLabeller.setMol(graph);
        int labelVisibility = atomLabeller.getLabelVisibility(atom);
        String atomLabel = atomLabeller.getTheActuallyPaintedLabel(atom, transformations.getViewTransform());
        appendBallRadious();
        appendAtomLabelBounds(atomLabel, labelVisibility);
        appendAtomLabelSubjects();
        List<Integer> freeAttachmentPoints = SgroupUtilShadow.getFreeAttachmentPoints(atom);
        boolean hasFreeAttachmentPoint = !freeAttachmentPoints.isEmpty();
        // Attachment-point marks are added only when attachment points are displayed and the atom
        // has at least one free point.
        if (common.areAttachmentPointsVisible() && hasFreeAttachmentPoint) {
            DPoint3 point3 = new DPoint3(atomPos.getX(), atomPos.getY(), 0d);
            DPoint3 coordinate = point3.clone();
            Rectangle2D downLeftCorner = PositionCalculator.calcSgroupAttachmentBounds(
                    new LabelingSubject(atom),
                    freeAttachmentPoints,
                    coordinate,
                    transformations.getTransformMatrix(),
                    transformations.getTransformScale(),
                    fontSettings);
            addOrAssignToRect(downLeftCorner);
        }
        // Never null at this point, because the label step always adds at least the placeholder
        // rectangle.
        return labelRect;
    }

    private void appendAtomLabelSubjects() {
        // Registered rectangles are in model coordinates. Each corner is transformed, and each
        // width and height is multiplied by the transform scale. A null collection adds nothing.
        Collection<Rectangle2D> rectangles = LabelRegister.getTransformed(new LabelingSubject(atom));
        if (rectangles != null) {
            for (Rectangle2D rectangle : rectangles) {
                Point2D rectanglePoint = transformations.transform(new DPoint3(rectangle.getX(), rectangle.getY(), 0d));
                double x = rectanglePoint.getX();
                double y = rectanglePoint.getY();
                double width = transformations.getTransformScale() * rectangle.getWidth();
                double height = transformations.getTransformScale() * rectangle.getHeight();
                Rectangle2D transformedRectangle = new Rectangle2D.Double(x, y, width, height);
                addOrAssignToRect(transformedRectangle);
            }
        }
    }

    /**
     * The first rectangle is kept by reference and later ones are added into it in place, so that
     * first object is modified as well.
     */
    private void addOrAssignToRect(Rectangle2D rect) {
        if (labelRect == null) {
            labelRect = rect;
        } else {
            labelRect.add(rect);
        }
    }

    private void appendBallRadious() {
        double ballRadius = getBallRadius();
        if (ballRadius > 0d) {
            addOrAssignToRect(new Rectangle2D.Double(atomPos.getX() - ballRadius,
                    atomPos.getY() - ballRadius,
                    ballRadius * 2d,
                    ballRadius * 2d));
        }
    }

    private double getBallRadius() {
        double ballRadius = 0d;
        // Ball-and-stick uses the covalent radius times the common ball radius factor, and
        // spacefill uses the plain covalent radius. Other styles give 0, which adds no ball
        // rectangle. The matrix scale converts the radius to screen units; for example, 0.5 at
        // scale 40 gives 20, which is a 40-wide square centred on the atom.
        if (isBallStick()) {
            ballRadius = common.getBallRadius() * MolAtom.covalentRadiusOf(atom.getAtno(), 1);
        }
        if (isSpacefill()) {
            ballRadius = MolAtom.covalentRadiusOf(atom.getAtno(), 1);
        }
        ballRadius *= Math.abs(transformations.getTransformMatrix().getScale());
        return ballRadius;
    }

    private Rectangle2D appendAtomLabelBounds(String atomSymbol, int labelVisibilityOpts) {
        Rectangle2D bounds = new Rectangle2D.Double(atomPos.getX(),
                atomPos.getY(),
                NO_ATOM_LABEL_SIZE,
                NO_ATOM_LABEL_SIZE);
        // The TeX-rendered label patch replaces the placeholder only when bit 1 of the visibility
        // options is set and the painted label is non-empty.
        if (((labelVisibilityOpts & 1) != 0) && !atomSymbol.isEmpty()) {
            Point2D.Double location = new Point2D.Double(atomPos.getX(), atomPos.getY());
            LabelPosition pos = atomLabeller.calculateLabelPosition(atom, transformations.getViewTransform());
            TeXGraphicsConfiguration conf = new TeXGraphicsConfiguration(atom, atomSymbol, fontSettings, pos);
            TeXGraphics texG = TeXGraphicsFactory.getTeXGraphics(conf);
            bounds = texG.getPatch(location).getBounds2D();
        } else if (addSelectionBoundsToAtom) {
            addSelectionBums();
        }
        addOrAssignToRect(bounds);
        // Charge and extra labels are measured after the label is added, because both take
        // labelRect as the area to place themselves around.
        appendChargeBounds();
        appendExtraLabelBounds();
        return bounds;
    }

    private void addSelectionBums() {
        if (atom.isSelected()) {
            // Example: ball radius 0.4, transform scale 20 and modifier 1 give a radius of 4, so
            // the square starts 4 left of and 4 above the atom and is 8.5 wide.
            double radius = common.getBallRadius() / 2 * transformations.getTransformScale() * common.getBondLengthScaleModifier();
            double width = radius * 2 + 0.5;
            Rectangle2D.Double rect = new Rectangle2D.Double(atomPos.getX() - radius, atomPos.getY() - radius, width, width);
            addOrAssignToRect(rect);
        }
    }

    private void appendExtraLabelBounds() {
        // An empty extra-label string skips this step. Otherwise the TeX bounds of each placed
        // label, at its computed location, are added.
        String atomExtraLabelsString = atomLabeller.getExtraLabels(atom, atomIndex);
        if (!atomExtraLabelsString.equals("")) {
            List<ExtraLabelData> labels = extraLabelPositionCalculator.calculateExtraLabelsToPaint(atom, atomExtraLabelsString,
                    new ColorCollection(Color.white),
                    labelRect, fontSettings, transformations.getTransformScale());
            for (ExtraLabelData eData : labels) {
                TeXGraphics extraLab = TeXGraphicsFactory.getTeXGraphics(eData.config);
                addOrAssignToRect(extraLab.getBounds2D(eData.location));
            }
        }
    }

    private void appendChargeBounds() {
        // An atom with zero charge adds nothing.
        if (atom.getCharge() == 0) {
            return;
        }

        ChargeSignFactoryBuilder chargeSignFactoryBuilder = new ChargeSignFactoryBuilder()
                .withCharge(atom.getCharge())
                .withFont(fontSettings.getSmallFont())
                .withFontRenderContext(FontUtil.getFontMetrics(fontSettings.getSmallFont(), null).getFontRenderContext())
                .withCircle(common.isChargeWithCircle());

        // The sign is positioned against the area of labelRect as gathered so far, under the
        // transform matrix, and the bounds of the positioned shape are added.
        ChargeContextBuilder builder = new ChargeContextBuilder()
                .withAtom(atom)
                .withTransform(transformations.getTransformMatrix())
                .withChargeSign(chargeSignFactoryBuilder.createChargeShape())
                .withAtomLabelArea(new Area(labelRect));

        ChargeContext createChargeContext = builder.createChargeContext();

        ChargeAtomLabelPositionCalculator cc = new ChargeAtomLabelPositionCalculator(createChargeContext);
        Area positionedChargeSign = cc.getPositionedArea();
        addOrAssignToRect(positionedChargeSign.getBounds2D());
    }

    private boolean isBallStick() {
        // A null rendering style counts as neither ball-and-stick nor spacefill.
        if (common.getRenderingStyle() != null) {
            return common.getRenderingStyle().equals(RenderingStyle.BALLSTICK);
        }
        return false;
    }

    private boolean isSpacefill() {
        if (common.getRenderingStyle() != null) {
            return common.getRenderingStyle().equals(RenderingStyle.SPACEFILL);
        }
        return false;
    }


}
