/*
 * Shortens a bond line so that it stops short of the atom balls or the atom labels at its ends.
 * getEndPoints starts from both atoms' graphical locations and, when cap calculation is needed,
 * derives a gap from the line width. In ball-and-stick style each end is cut where the segment
 * crosses a circle sized from the atom's covalent radius. Otherwise each end with a visible label
 * moves forward by the distance that the subclass's getIntersectionDistance reports, using the
 * helpers here that shift the bond line sideways and intersect it with the label patch. The gap is
 * then added along the bond, after transformSpareSpaceToBond adjusts it.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.BondGeometry;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * A common base for Bond endpoint calculations.
 */
public abstract class AbstractEndPointCalculator implements EndpointCalculator {

    /**
     * Considers the following:
     * <ul>
     *     <li>rendering style (if it is {@link RenderingStyle#BALLSTICK}</li>
     *     <li>if labels are visible at each end of the bond</li>
     *     <li>the width of the line (if cap calculation is needed)</li>
     * </ul>
     * Returns with the points where a bond should start and end based on these.
     * @param bond the bond to be calculated
     * @param configurer the {@link BondConfigurer} to get the configuration from
     * @return an array with length 2: the first and second element are the start and end point of the {@link MolBond} parameter respectively
     */
    @Override
    public final Point2D[] getEndPoints(MolBond bond, BondConfigurer configurer) {
        Point2D from = configurer.getGraphicalLocation(bond.getAtom1());
        Point2D to = configurer.getGraphicalLocation(bond.getAtom2());
        // The gap stays zero unless cap calculation is needed, so without caps the ends sit
        // exactly on the ball or label outline.
        double gapBetweenAtomAndBond = 0;
        if (configurer.isCapCalculationNeeded()) {
            // The gap is twice the line width: a line width of 2 gives a cap width of 1 and a gap
            // of 4.
            double capWidth = configurer.getLineWidth(bond) / 2f;
            gapBetweenAtomAndBond = capWidth * 4;
        }
        if (configurer.getRenderingStyle().equals(RenderingStyle.BALLSTICK)) {
            // The ball radius is the covalent radius of the atom scaled by the configured ball
            // radius factor, and the circle is centred on the atom's own end.
            from = cutBondWithBall(configurer, from, to, MolAtom.covalentRadiusOf(bond.getAtom1().getAtno(), 1) * configurer.getBallRadius(), gapBetweenAtomAndBond);
            // The already cut from point serves only as the direction reference for cutting the
            // second end.
            to = cutBondWithBall(configurer, to, from, MolAtom.covalentRadiusOf(bond.getAtom2().getAtno(), 1) * configurer.getBallRadius(), gapBetweenAtomAndBond);
        } else {
            boolean label1Visible = configurer.isLabel1Visible(bond);
            boolean label2Visible = configurer.isLabel2Visible(bond);
            if (label1Visible || label2Visible) {
                // An end whose atom has atomic number 137 keeps its unshortened point even when
                // its label is visible.
                if (label1Visible && bond.getAtom1().getAtno() != 137) {
                    from = calculateBondPoint(configurer, bond, bond.getAtom1(), from, to, gapBetweenAtomAndBond);
                }
                if (label2Visible && bond.getAtom2().getAtno() != 137) {
                    // The arguments are swapped, so the distance is measured from atom 2 back
                    // toward atom 1.
                    to = calculateBondPoint(configurer, bond, bond.getAtom2(), to, from, gapBetweenAtomAndBond);
                }
            }
        }
        return new Point2D[]{from, to};
    }

    /**
     * Moves the bond end to the furthest point where the segment from → to meets a circle of
     * graphical radius around from, then adds the gap along the bond. When no intersection point
     * comes back, the end stays on the atom centre and gets no gap.
     */
    private Point2D cutBondWithBall(BondConfigurer config, Point2D from, Point2D to, double r, double spareSpace) {
        double radius = config.scaleToGraphicalLength(r);
        Ellipse2D ring = new Ellipse2D.Double(from.getX() - radius, from.getY() - radius, 2 * radius, 2 * radius);
        Point2D intersection = BondGeometry.getFurthestIntersectionPointFromLineP1(ring, new Line2D.Double(from, to), config.getDefaultFlattnesForPath());
        if (intersection == null) {
            return from;
        }
        double angle = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
        return addSpareSpace(spareSpace, angle, intersection);
    }

    /**
     * Subclasses return how far, measured from from toward to, the drawn lines of their bond type
     * reach into the atom's label patch; a value of 0 leaves the end at the atom.
     */
    abstract double getIntersectionDistance(BondConfigurer config, MolBond bond, MolAtom atom, Point2D from, Point2D to, double angle);

    /**
     * Gives the gap unchanged by default; subclasses can scale it for one end.
     */
    double transformSpareSpaceToBond(double spareSpace, MolBond bond, MolAtom atom, BondConfigurer config) {
        return spareSpace;
    }

    /**
     * Example: from (0,0), to (10,0), a distance of 3 and a gap of 4 give an angle of 0, a
     * candidate point of (3,0) and an end point of (7,0).
     */
    private Point2D calculateBondPoint(BondConfigurer config, MolBond bond, MolAtom atom, Point2D from, Point2D to, double spareSpace) {
        double angle = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
        double distance = getIntersectionDistance(config, bond, atom, from, to, angle);
        Point2D endPointCandidate = new Point2D.Double(
                from.getX() + distance * Math.cos(angle),
                from.getY() + distance * Math.sin(angle)
        );
        return addSpareSpace(transformSpareSpaceToBond(spareSpace, bond, atom, config), angle, endPointCandidate);
    }

    /**
     * Tests both edges of a line of the given width, at ±width/2 from the centreline, and keeps
     * the farther intersection, so a thick line clears the label on both sides.
     */
    double getBiggerIntersectionDistanceFromSides(Point2D from, Point2D to, Area patch, double angle, double flatness, double width) {
        double dist1 = getIntersectionDistance(width / 2, patch, from, to, angle, flatness);
        double dist2 = getIntersectionDistance(-width / 2, patch, from, to, angle, flatness);
        return Math.max(dist1, dist2);
    }

    /**
     * Shifts the whole segment perpendicular to the bond by distanceFromLineCenter, intersects it
     * with the patch and measures from the shifted start. For example, an angle of 0 and an offset
     * of 1 move both points by (0,1). No intersection gives 0.
     */
    double getIntersectionDistance(double distanceFromLineCenter, Area patch, Point2D from, Point2D to, double angle, double flatness) {
        double xCorrection = Math.cos(angle + Math.PI / 2) * distanceFromLineCenter;
        double yCorrection = Math.sin(angle + Math.PI / 2) * distanceFromLineCenter;
        Point2D modifiedFrom = new Point2D.Double(
                from.getX() + xCorrection,
                from.getY() + yCorrection
        );
        Point2D modifiedTo = new Point2D.Double(
                to.getX() + xCorrection,
                to.getY() + yCorrection
        );
        Line2D line = new Line2D.Double(modifiedFrom, modifiedTo);
        Point2D intersection = BondGeometry.getFurthestIntersectionPointFromLineP1(patch, line, flatness);
        if (intersection != null) {
            return intersection.distance(modifiedFrom);
        } else {
            return 0;
        }
    }

    /**
     * Moves the point by spareSpace in the bond's direction.
     */
    private Point2D addSpareSpace(double spareSpace, double angle, Point2D intersection) {
        double intersectx = intersection.getX() + spareSpace * Math.cos(angle);
        double intersecty = intersection.getY() + spareSpace * Math.sin(angle);
        return new Point2D.Double(intersectx, intersecty);
    }

}
