/*
 * Builds, once in its constructor, the filled outline of a dative bond. This is a round-capped
 * line between the calculated end points, plus a triangular head at the second point when the
 * style is ARROW. paint and getBounds only use that stored area.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.representation;

import beldetia.marvin.paint.constants.CoordinateBondStyle;
import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints.CoordinateBondEndpointCalculator;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A coordinate (dative) bond: a line with an arrow head at the acceptor, the second atom.
 */
public class CoordinateBond implements BondRepresentation {

    /**
     * The line and the head are merged into one Area, so one fill paints both.
     */
    private final Area area;

    public CoordinateBond(MolBond bond, BondConfigurer config) {
        Point2D[] p = new CoordinateBondEndpointCalculator().getEndPoints(bond, config);
        double w = config.getLineWidth(bond);
        area = new Area(new BasicStroke((float) w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(new Line2D.Double(p[0], p[1])));
        if (config.getCoordinateBondStyle() == CoordinateBondStyle.ARROW) {
            double dx = p[1].getX() - p[0].getX();
            double dy = p[1].getY() - p[0].getY();
            double r = Math.hypot(dx, dy);
            // A zero-length bond gets no head, which also avoids dividing by zero below.
            if (r > 0) {
                // The head length is a third of the line, up to at most 1.5 line spacings. For
                // example, r=30 with a spacing of 4 gives min(10, 6) = 6.
                double len = Math.min(r / 3, 3 * config.getLineSpacing() / 2);
                double ux = dx / r;
                double uy = dy / r;
                // (bx, by) is the middle of the head's base, len back from the tip along the unit
                // direction.
                double bx = p[1].getX() - ux * len;
                double by = p[1].getY() - uy * len;
                GeneralPath head = new GeneralPath();
                head.moveTo(p[1].getX(), p[1].getY());
                // The base corners lie len/2 to each side along the normal (-uy, ux). For a line
                // from (0,0) to (30,0) with len 6, they are (24,3) and (24,-3).
                head.lineTo(bx - uy * len / 2, by + ux * len / 2);
                head.lineTo(bx + uy * len / 2, by - ux * len / 2);
                head.closePath();
                area.add(new Area(head));
            }
        }
    }

    @Override
    public void paint(Graphics2D g) {
        g.fill(area);
    }

    @Override
    public Rectangle2D getBounds() {
        return area.getBounds2D();
    }
}
