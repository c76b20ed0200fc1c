/*
 * Finds how far a double bond's two parallel lines reach into a label patch by casting five rays
 * offset sideways from the bond axis and keeping the largest distance. The alignment decides
 * whether the pair is centred on the axis or shifted to one side. When it is shifted, the main
 * line may use the bold width.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.calculation.endpoints;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.calculation.DoubleBondAlignment;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.geom.Area;
import java.awt.geom.Point2D;

/**
 * Calculation of a bond endpoint, which represents a double bond.
 *
 * @see SingleBondEndpointCalculator
 */
public class DoubleBondEndPointCalculator extends AbstractEndPointCalculator {

    @Override
    double getIntersectionDistance(BondConfigurer config, MolBond bond, MolAtom atom, Point2D from, Point2D to, double angle) {
        Area patch = config.getPatchForAtomLabel(atom);
        DoubleBondAlignment.Value alignment = DoubleBondAlignment.getAlignmentOf(bond, config.isLabel1Visible(bond), config.isLabel2Visible(bond));
        double spacing = config.getLineSpacing();
        double offset = 0;
        double flatness = config.getDefaultFlattnesForPath();

        double halfLineWidth1 = getMainLineWidth(config, bond, alignment) / 2.0;
        double halfLineWidth2 = config.getLineWidth(bond) / 2f;

        // Left alignment moves the pair by +spacing/2, so the line at -spacing/2 lands on the bond
        // axis. Right alignment does the mirror image.
        if (alignment.equals(DoubleBondAlignment.Value.ALIGN_LEFT)) {
            offset = spacing / 2.0;
        } else if (alignment.equals(DoubleBondAlignment.Value.ALIGN_RIGHT)) {
            // The widths are swapped so that the possibly bold main width applies to the line that
            // right alignment places on the bond axis.
            double temp = halfLineWidth1;
            halfLineWidth1 = halfLineWidth2;
            halfLineWidth2 = temp;
            offset = -spacing / 2.0;
        }
        // The rays hit both edges of each line, plus the midpoint between the lines. With spacing
        // 4, half widths 0.5 and centred alignment, the offsets are -2.5, -1.5, 0, 1.5 and 2.5.
        // With left alignment they are -0.5, 0.5, 2, 3.5 and 4.5.
        double dist1 = getIntersectionDistance(offset - spacing/2 - halfLineWidth1, patch, from, to, angle, flatness);
        double dist2 = getIntersectionDistance(offset - spacing/2 + halfLineWidth1, patch, from, to, angle, flatness);

        double dist3 = getIntersectionDistance(offset, patch, from, to, angle, flatness);

        double dist4 = getIntersectionDistance(offset + spacing/2 - halfLineWidth2, patch, from, to, angle, flatness);
        double dist5 = getIntersectionDistance(offset + spacing/2 + halfLineWidth2, patch, from, to, angle, flatness);

        return Math.max(Math.max(Math.max(Math.max(dist1, dist2), dist3), dist4), dist5);
    }

    /**
     * The bold width applies only to a bold bond that is not centred; in every other case the
     * normal line width is used.
     */
    double getMainLineWidth(BondConfigurer config, MolBond bond, DoubleBondAlignment.Value alignment) {
        if(!alignment.equals(DoubleBondAlignment.Value.ALIGN_CENTER) && bond.isBold()) {
            return config.getBoldLineWidth();
        } else {
            return config.getLineWidth(bond);
        }
    }

}
