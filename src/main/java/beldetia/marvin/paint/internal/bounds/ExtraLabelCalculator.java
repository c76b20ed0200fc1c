/*
 * Places the optional extra label of an atom next to its symbol and splits it into the pieces to
 * be painted. calculateExtraLabelsToPaint measures the label at 80% of the given font size, gets
 * its center point from getAtomExtraLabelPoisiton, and returns one entry, or three when the atom's
 * label contains a "|". The position lies on the bisector of the widest gap between the atom's
 * bonds, at a distance taken from an ellipse around the atom symbol. The angle is turned in steps
 * of 2π divided by the bond count while the label would land inside a ring. The ring outline is
 * built lazily from the shared transformations and is cached until reset is called.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.util.moleculeutil.RingSearchUtil;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

class ExtraLabelCalculator {

    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;
    /**
     * Union of all ring polygons in graphics coordinates; null until the first bonded atom is
     * placed and again after reset.
     */
    private Area moleculeArea;

    ExtraLabelCalculator(MolPainterCommon common, MolPainterTransformations transformations) {
        this.common = common;
        this.transformations = transformations;
        this.moleculeArea = null;
    }

    public List<ExtraLabelData> calculateExtraLabelsToPaint(MolAtom atom, String extraLabels, ColorCollection colors,
                                                            Rectangle2D symGraphBounds, FontSettings fontSettings, double scale) {
        List<ExtraLabelData> list = new ArrayList<>();
        // For extraLabelPosition calculations it's suitable to have extraLabelPart smaller than it is now.
        FontSettings smallerFontSettings = FontSettingsFactory.buildFromGraphicalFonts(fontSettings.getFont().deriveFont(fontSettings.getFont().getSize2D() * 0.8f), null);
        // This configuration covers the whole extraLabels string and is used both for measuring
        // and as the single piece in the non-split case.
        TeXGraphicsConfiguration labeCoreConf = new TeXGraphicsConfiguration(atom, extraLabels, smallerFontSettings, LabelPosition.CENTER);
        TeXGraphics labCoreGraphics = TeXGraphicsFactory.getTeXGraphics(labeCoreConf);
        // The center of the atom symbol bounds is the starting point of the placement.
        final DPoint3 labCenter = new DPoint3(symGraphBounds.getCenterX(), symGraphBounds.getCenterY(), 0);
        Point2D extraLabelCenterPosition = getAtomExtraLabelPoisiton(atom, symGraphBounds, labCoreGraphics.getBounds2D(new Point2D.Double()), labCenter, scale);
        String extraLabelOnly = atom.getExtraLabel();
        // The atom's own extra label is split and colored only when the given string is empty or
        // is exactly that label wrapped in \{...}; any other string is painted as one piece in the
        // default extra-label color.
        if (extraLabels.equals("") || extraLabels.equals("\\{" + extraLabelOnly + "}")) {
            if (extraLabelOnly != null && !"".equals(extraLabelOnly)) {
                if (extraLabelOnly.indexOf("|") == -1) {
                    TeXGraphicsConfiguration labText1Conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabelOnly + "}", smallerFontSettings, LabelPosition.CENTER);
                    // A stored color of 0 means the atom has no own color, so the collection's
                    // extra-label color is used.
                    Color c = atom.getExtraLabelColor(0) == 0 ? colors.getExtraLabelColor() : new Color(atom.getExtraLabelColor(0));
                    list.add(new ExtraLabelData(labText1Conf, c, extraLabelCenterPosition));
                } else {
                    // Splits at the first "|": the left part, a ";" separator in the foreground
                    // color, then the rest, which may still contain further bars. With widths 20,
                    // 4 and 30 the separator sits 10 + 2 = 12 to the right of the first center and
                    // the third piece 10 + 4 + 15 + 10 = 39.
                    int idx = extraLabelOnly.indexOf("|");
                    TeXGraphicsConfiguration labText1Conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabelOnly.substring(0, idx) + "}", smallerFontSettings, LabelPosition.CENTER);
                    Color c = atom.getExtraLabelColor(0) == 0 ? colors.getExtraLabelColor() : new Color(atom.getExtraLabelColor(0));
                    list.add(new ExtraLabelData(labText1Conf, c, extraLabelCenterPosition));
                    double label1_width = TeXGraphicsFactory.getTeXGraphics(labText1Conf).getBounds2D(new Point2D.Double()).getWidth();
                    TeXGraphicsConfiguration labText2Conf = new TeXGraphicsConfiguration(atom, "\\{;}", smallerFontSettings, LabelPosition.CENTER);
                    double label2_width = TeXGraphicsFactory.getTeXGraphics(labText2Conf).getBounds2D(new Point2D.Double()).getWidth();
                    Point2D.Double labText2Loc = new Point2D.Double(extraLabelCenterPosition.getX() + label1_width / 2 + label2_width / 2, extraLabelCenterPosition.getY());
                    list.add(new ExtraLabelData(labText2Conf, colors.getForeground(), labText2Loc));
                    TeXGraphicsConfiguration labText3Conf = new TeXGraphicsConfiguration(atom, "\\{" + extraLabelOnly.substring(idx + 1) + "}", smallerFontSettings, LabelPosition.CENTER);
                    // The second piece takes its color from index 1, with the same 0-means-default
                    // rule.
                    c = atom.getExtraLabelColor(1) == 0 ? colors.getExtraLabelColor() : new Color(atom.getExtraLabelColor(1));
                    double label3Width = TeXGraphicsFactory.getTeXGraphics(labText3Conf).getBounds2D(new Point2D.Double()).getWidth();
                    Point2D.Double labText3Loc = new Point2D.Double(extraLabelCenterPosition.getX() + label1_width / 2 + label2_width + label3Width / 2 + 10, extraLabelCenterPosition.getY());
                    list.add(new ExtraLabelData(labText3Conf, c, labText3Loc));
                }
            }
        } else {
            list.add(new ExtraLabelData(labeCoreConf, colors.getExtraLabelColor(), extraLabelCenterPosition));
        }
        return list;
    }

    /**
     * Returns the label center: for bonded atoms it is moved outward along a chosen angle, and for
     * atoms without bonds it is moved along y by one extra-label height. The ball-and-stick style
     * adds a further push.
     */
    private Point2D getAtomExtraLabelPoisiton(MolAtom atom, Rectangle2D atomLabelRect, Rectangle2D atomExtraLabelRect, DPoint3 atomPosition, double scale) {
        double toPaintPositionX = atomPosition.x;
        double toPaintPositionY = atomPosition.y;
        double realAngle = 0;
        // we set default startup radius distance depending of uplifted atom labels.
        // If extra is greater with it's height, ellipsed radius is extended to ensure some polar distance.
        if (atom.getBondCount() > 0) {
            // the atom core rect is made a bit smaller
            double atomLabelHeight = atomLabelRect.getHeight() * 0.6;
            // we apply also atom core's width to determine center of extra label
            double atomLabelWidth = atomLabelRect.getWidth() * 0.6;
            double atomExtraLabelHeight = atomExtraLabelRect.getHeight();
            double atomExtraLabelWidth = atomExtraLabelRect.getWidth();
            // Index 0 is used as the start angle of the widest bond gap and index 1 as its size,
            // so adding half the size gives the bisecting direction.
            double[] angleWithLargestDiff = GeomUtil.getLargestBondAngle2D(atom);
            double largestBondAngle = angleWithLargestDiff[0];
            double largestBondAngleDiff = angleWithLargestDiff[1];
            realAngle = largestBondAngle + largestBondAngleDiff / 2.0;
            // When the atom has free attachment points the angle is turned a further quarter of
            // the gap.
            if (!SgroupUtilShadow.getFreeAttachmentPoints(atom).isEmpty()) {
                realAngle += (largestBondAngleDiff / 4.0);
            }
            // Equation of ellipse  : x^2/a^2 + y^2/b^2 = 1
            // Equation of ellipsed radius from the center : r(phi) = a*b/(sqrt(b^2*cos(phi)^2+a^2*sin(phi)^2)) //  Radius
            double radiusOval = atomLabelHeight * atomLabelWidth / Math.sqrt(Math.pow(atomLabelWidth, 2) * Math.pow(Math.sin(realAngle), 2) + Math.pow(atomLabelHeight, 2) * Math.pow(Math.cos(realAngle), 2));
            double defaultRadius = atomExtraLabelHeight * 0.5;
            // The radius never drops below half the extra label height, so small symbols still
            // leave room.
            double radius = Math.max(defaultRadius, radiusOval);

            if (moleculeArea == null) { // lazy fetching
                moleculeArea = getMoleculeArea(atom.getParent());
            }
            // Negative infinity marks the first pass, so the loop body always runs at least once
            // and starts at realAngle.
            double ringCheckedAngle = Double.NEGATIVE_INFINITY;
            // One step per bond around the full circle; for three bonds each retry turns by 120
            // degrees.
            double shift = 2 * Math.PI / atom.getBondCount();
            final double defToX = toPaintPositionX;
            final double defToY = toPaintPositionY;
            // At most six candidate angles are tried; after that the last computed position is
            // kept even if it is still inside a ring.
            int ringCheckLimit = 6;
            // try further angles while the label center falls inside a ring
            while ((ringCheckedAngle == Double.NEGATIVE_INFINITY
                    || moleculeArea.contains(toPaintPositionX + atomExtraLabelRect.getCenterX(),
                    toPaintPositionY + atomExtraLabelRect.getCenterY()) && Math.abs(ringCheckedAngle - realAngle) > 0.1)
                    && ringCheckLimit > 0) {
                // Each candidate restarts from the symbol center, so offsets from earlier tries
                // are not added up.
                toPaintPositionX = defToX;
                toPaintPositionY = defToY;
                if (ringCheckedAngle == Double.NEGATIVE_INFINITY) {
                    ringCheckedAngle = realAngle;
                }
                toPaintPositionX += radius * Math.cos(ringCheckedAngle);
                //adjust extraLabel horizontal position to the atom position eccording to calculated angle
                toPaintPositionX += calcHorizontalDelta(atomExtraLabelWidth, ringCheckedAngle);
                //adjust extraLabel vertical position to the atom position eccording to calculated angle
                toPaintPositionY += calcVerticalDelta(atomExtraLabelHeight, ringCheckedAngle);
                // Subtracting the sine makes positive angles move the label upward in a y-down
                // coordinate space, matching the sign used in calcVerticalDelta.
                toPaintPositionY -= radius * Math.sin(ringCheckedAngle);

                ringCheckedAngle += shift;
                // Keeps the candidate angle within (-π, π] so the comparison with realAngle in the
                // loop condition stays meaningful.
                if (ringCheckedAngle > Math.PI) {
                    ringCheckedAngle -= (2 * Math.PI);
                }
                ringCheckLimit--;
            }
        } else {
            //atom without bonds
            toPaintPositionY = atomPosition.y + atomExtraLabelRect.getHeight();
        }
        // The extra push for ball-and-stick uses realAngle, not the last ring-checked angle, and
        // is half the ball radius scaled by the given scale.
        if (RenderingStyle.get(common.getDispopts()).equals(RenderingStyle.BALLSTICK)) {
            double spaceFillRadius = (common.getBallRadius() * scale) / 2.0;
            toPaintPositionX = toPaintPositionX + Math.cos(realAngle) * spaceFillRadius;
            toPaintPositionY = toPaintPositionY - Math.sin(realAngle) * spaceFillRadius;
        }
        return new Point2D.Double(toPaintPositionX, toPaintPositionY);
    }

    /**
     * The shift is zero straight right or straight up and reaches half the label height at 45
     * degrees, where |sin(π/2) - cos(π/2)| = 1.
     */
    private double calcVerticalDelta(double atomExtraLabelHeight, double angle) {
        boolean up = Math.sin(angle) > 0;
        if (up) {
            // Up turning
            return -atomExtraLabelHeight * 0.5 *
                    Math.abs(
                            Math.abs(Math.sin(angle + Math.PI / 4.))
                            - Math.abs(Math.cos(angle + Math.PI / 4.))
                    );
        } else {
            // Down turning
            return atomExtraLabelHeight * 0.5 *
                    Math.abs(
                            Math.abs(Math.sin(angle + Math.PI / 4.))
                            - Math.abs(Math.cos(angle + Math.PI / 4.))
                    );
        }
    }

    /**
     * Pulls the label half its width outward in proportion to |cos|: at angle 0 it adds half the
     * width, and at π/2 it adds nothing.
     */
    private double calcHorizontalDelta(double atomExtraLabelWidth, double angle) {
        boolean right = Math.cos(angle) > 0;
        if (right) {
            //Right turning
            return atomExtraLabelWidth * 0.5 * Math.abs(Math.cos(angle));
        } else {
            //Left turning
            return -(atomExtraLabelWidth * 0.5 * Math.abs(Math.cos(angle)));
        }
    }

    /**
     * Ring searches run on a clone, and atom indexes are resolved against that same clone;
     * aromatic and aliphatic smallest rings are merged into one area.
     */
    private Area getMoleculeArea(MoleculeGraph molecule) {
        Area area = new Area();
        MoleculeGraph mol = molecule.clone();
        int[][] aromSSSR = RingSearchUtil.getAromaticSSSR(mol, 1);
        area.add(getAreaForRingSet(mol, aromSSSR));
        int[][] aliphSSSR = RingSearchUtil.getAliphaticSSSR(mol, 1);
        area.add(getAreaForRingSet(mol, aliphSSSR));
        return area;
    }

    /**
     * Each ring becomes a polygon through its transformed atom locations; the first atom starts
     * the path and the others extend it. Area treats the open path as implicitly closed.
     */
    private Area getAreaForRingSet(MoleculeGraph fragment, int[][] ringSet) {
        Area area = new Area();
        for (int r[] : ringSet) {
            Path2D path = new GeneralPath();
            for (int atomIdx : r) {
                DPoint3 graphicalLocation = new DPoint3(fragment.getAtom(atomIdx).getLocation());
                transformations.transform(graphicalLocation);
                if (path.getCurrentPoint() != null) {
                    path.lineTo(graphicalLocation.x, graphicalLocation.y);
                } else {
                    path.moveTo(graphicalLocation.x, graphicalLocation.y);
                }
            }
            area.add(new Area(path));
        }
        return area;
    }

    /**
     * Drops the cached ring area so the next placement rebuilds it from the current molecule and
     * transformations.
     */
    public void reset() {
        this.moleculeArea = null;
    }
}
