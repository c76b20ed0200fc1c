package beldetia.marvin.paint.internal.graphics;

import beldetia.marvin.paint.internal.GraphicsPainter;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Paints an MPolyline onto Graphics2D under a 3D transform. paint fills the polygon of transformed
 * points with the background when the polyline has a face. It then strokes each segment through
 * connect, adds a closing segment for closed polylines, and restores the caller's color and
 * stroke. connect transforms the endpoints, shortens them for arrow heads through calcArrowHeads
 * and for skips through shiftEndPoint, and draws or computes the heads. It then passes the shaft,
 * the arc angle and the head polygons to LinePainter. rotate and the shift helpers change their
 * DPoint3 arguments in place, so the endpoint objects are shared between these steps.
 */
public class MPolylinePainter implements GraphicsPainter {

    @Override
    public void paint(MObject mo, Graphics2D g, CTransform3D t, MolPainterCommon common,
            boolean isFocused, Color c, Color selc, Color focusc) {
        // Throws ClassCastException unless mo is an MPolyline.
        MPolyline mpl = (MPolyline) mo;
        int npoints = mo.getPointCount();
        // Scratch points passed to connect, which copies them before writing, so they stay
        // unchanged across segments.
        DPoint3 p1 = new DPoint3(0, 0, 0);
        DPoint3 p2 = new DPoint3(0, 0, 0);
        Stroke oldstroke, stroke;
        Color bg = mo.getBackground();
        Color lc;
        Color oldcolor = g.getColor();

        // Filling happens only when a background color exists and the polyline has a face; it is
        // painted before the outline, so the outline is drawn over it.
        if (bg != null && mpl.hasFace()) {
            double[] x = new double[npoints];
            double[] y = new double[npoints];
            DPoint3 p = new DPoint3(0, 0, 0);

            for (int i = 0; i < npoints; i++) {
                MPoint mp = mo.getPoint(i);
                // Writes the transformed location of point i into p; its x and y become the
                // polygon vertex and z is dropped.
                mp.getLocation(p, t);
                x[i] = p.x;
                y[i] = p.y;
            }
            g.setColor(bg);
            GraphicsUtil.fillPolygon(g, x, y);
        }
        if (mpl.hasOutline()) {
            // The selection color wins; otherwise the object's own line color is used, and when
            // that is null the default color c.
            lc = mo.isSelected() ? selc : (mo.getLineColor());
            if (lc == null) {
                lc = c;
            }
            g.setColor(lc);
            // Thickness is in model units and is scaled by the absolute transform scale, so a
            // mirrored transform still gives a positive width; for example, thickness 0.1 at scale
            // 20 gives a 2-unit stroke.
            double strokew = mpl.getThickness() * Math.abs(t.getScale());
            stroke = new BasicStroke((float) strokew, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
            oldstroke = g.getStroke();
            g.setStroke(stroke);

            // Connects each consecutive pair of points, giving npoints - 1 segments; fewer than
            // two points draw no segment here.
            for (int j = 1; j < npoints; j++) {
                connect(mpl, g, t, j-1, j, p1, p2, strokew);
            }
            // closed polyline: connect the last point to the first one
            if ((mpl.getFlags() & 1) != 0) {
                connect(mpl, g, t, npoints - 1, 0, p1, p2, strokew);
            }
            g.setStroke(oldstroke);
        }
        // Restores the caller's color on every path, including when neither the fill nor the
        // outline is drawn.
        g.setColor(oldcolor);
    }

    protected void connect(MPolyline mo, Graphics2D g, CTransform3D t, int index1, int index2,
            DPoint3 point1, DPoint3 point2, double strokew) {
        // Copies are made so the caller's scratch points are not changed by the shifts and
        // rotations below.
        DPoint3 p1 = new DPoint3(point1);
        DPoint3 p2 = new DPoint3(point2);
        getPointLocation(mo, t, index1, p1);
        getPointLocation(mo, t, index2, p2);
        double[] arrowWidth = mo.isArrow() ? new double[2] : null;
        double scale = Math.abs(t.getScale());
        double skips[] = null;

        // Skip distances are scaled to screen units, and the array is allocated only when at least
        // one end has a nonzero skip; for example, skip 0.5 at scale 20 shortens that end by 10.
        if (mo.getSkip(0) != 0 || mo.getSkip(1) != 0) {
            skips = new double[2];
            for (int i = 0; i < 2; i++) {
                skips[i] = mo.getSkip(i) * scale;
            }
        }

        double ct[] = null;

        DPoint3 q1[] = null;
        DPoint3 q2[] = null;

        // These keep the unshortened endpoints, while p1 and p2 may be replaced by calcArrowHeads
        // with points moved back to the head bases.
        DPoint3 p1orig = p1; // original positions
        DPoint3 p2orig = p2; // original positions

        // to calculate the rotation direction
        double sign = (t.determinant2D() > 0) ? -1 : 1;

        // The arc angle, in degrees, is negated when the transform's 2D determinant is positive,
        // so the sign depends on the transform's orientation.
        double angle = sign * mo.getArcAngle();
        if (mo.isArrow()) {
            q1 = new DPoint3[2];
            q2 = new DPoint3[2];
            double[] angle1 = new double[1];
            ct = new double[2];
            // Fills q1 and q2 with the back and front points of each head, arrowWidth with the
            // scaled head widths, ct with the half-width to length ratios, and angle1 with the arc
            // angle left for the shaft.
            DPoint3[] p12new = calcArrowHeads(mo, p1orig, p2orig, scale, angle, q1, q2, arrowWidth, angle1, ct);
            angle = angle1[0];
            p1 = p12new[0];
            p2 = p12new[1];
        }
        Stroke oldstroke = null;
        double[][] tmpx = new double[2][];
        double[][] tmpy = new double[2][];

        if (mo.isArrow() || skips != null) {
            if (mo.isArrow()) {
                oldstroke = g.getStroke();
                // Butt caps end the shaft exactly at its shortened endpoint, instead of extending
                // half a stroke width into the head.
                Stroke stroke = new BasicStroke((float) strokew,
                        BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER);
                g.setStroke(stroke);
            }
            // Index 0 is the start of the segment and index 1 is the end.
            for (int i = 0; i < 2; i++) {
                tmpx[i] = new double[4];
                tmpy[i] = new double[4];
                DPoint3 pback = (q1 != null) ? q1[i] : null;
                DPoint3 pfront = (q2 != null) ? q2[i] : null;
                if (skips != null) {
                    // Moves the endpoint and its head points along the chord or arc by the skip;
                    // the returned degrees, which are nonzero only for arcs, shorten the arc
                    // angle.
                    double d = shiftEndPoint(mo, skips[i], p1orig, p2orig, p1, p2, i, pfront, pback, sign);
                    angle -= d;
                }

                // calcArrowHeads sets the width to zero where a head has no length, so such ends
                // get no head.
                if (mo.isArrow() && arrowWidth != null && arrowWidth[i] != 0) {
                    int arf;
                    // mirrored arrow head: swap back and front points
                    if ((mo.getArrowFlags(i) & 1) != 0) {
                        DPoint3 tmp = pfront;
                        pfront = pback;
                        pback = tmp;
                        arf = getMirroredArrowFlags(mo, i);
                    } else {
                        arf = mo.getArrowFlags(i);
                    }
                    if (ct != null) {
                        // When either of the bits 0x18 is set in end 1's flags, the head outline
                        // is only computed into tmpx and tmpy and is not drawn here.
                        if ((mo.getArrowFlags(1) & 0x18) != 0) {
                            LinePainter.calculateArrowHead(pback, pfront, ct[i], tmpx[i], tmpy[i], arf);
                        } else {
                            LinePainter.drawArrowHead(g, pback, pfront, ct[i], tmpx[i], tmpy[i], arf);
                        }
                    }
                }
            }
        }

        // If either half-head bit of end 1 is set, end 0's flags choose the arrow type; otherwise
        // end 1's flags do.
        boolean arrow_head_half = (mo.getArrowFlags(1) & 6) != 0;
        int arrowType = arrow_head_half ? mo.getArrowFlags(0) : mo.getArrowFlags(1);

        // Draws the shaft as a line or an arc with the remaining angle. tmpx and tmpy hold
        // four-entry head arrays when the arrow or skip block ran, and null entries otherwise.
        LinePainter.draw_ArrowTail_Line_Arc(g, p1, p2, angle,
                tmpx,
                tmpy,
                arrowType, scale, strokew);

        // oldstroke is only saved for arrows, which matches this condition.
        if (mo.isArrow()) {
            g.setStroke(oldstroke);
        }
    }

    /**
     * Writes the transformed location of the point at index into destPointRef.
     */
    protected void getPointLocation(MPolyline line, CTransform3D transform, int index, DPoint3 destPointRef) {
        MPoint pointClone = line.getPoint(index);
        pointClone.getLocation(destPointRef, transform);
    }

    protected DPoint3[] calcArrowHeads(MPolyline mo, DPoint3 p1orig, DPoint3 p2orig,
            double scale, double angle, DPoint3[] q1, DPoint3[] q2, double[] arrowWidth, double[] angle1, double[] ct) {
        // 0 = origin
        // 1 = head
        double alpha = angle * Math.PI / 180;
        boolean isArc = alpha != 0;
        for (int i = 0; i < 2; i++) {
            arrowWidth[i] = mo.getArrowWidth(i) * scale;
        }

        // The chord vector from start to end and its length l; head positions are measured along
        // this chord.
        double lx = p2orig.x - p1orig.x, ly = p2orig.y - p1orig.y, lz = p2orig.z - p1orig.z;
        double l = Math.sqrt(lx * lx + ly * ly + lz * lz);
        DPoint3 p1 = p1orig;
        DPoint3 p2 = p2orig;
        double arcR = isArc ? MPolyline.getArcRadius(p1orig, p2orig, alpha * 180 / Math.PI) : 0d;

        double dalpha = 0.d;
        // Any of the bits 0xe0 in end 1's flags keeps the shaft endpoints at their original
        // positions; flags equal to exactly 128 keep the incoming arc angle instead of the
        // shortened one.
        boolean original_length = (mo.getArrowFlags(1) & 0xe0) != 0;
        boolean curved_arrow = mo.getArrowFlags(1) == 128;

        for (int i = 0; i < 2; i++) {
            double arrowLength = mo.getArrowLength(i) * scale;
            // A zero chord or a zero head length gives that end no head, which is marked by a zero
            // width.
            if (l != 0.0 && arrowLength != 0.0) {
                // cl is the head's share of the chord; for example, head length 10 on a chord of
                // 100 gives 0.1. ct[i] is half the width over the length, so width 8 and length 10
                // give 0.4.
                double cl = arrowLength / l;
                ct[i] = 0.5 * arrowWidth[i] / arrowLength;
                // check arrow / arc
                double lambda = 0d;
                double asin = mo.getArrowLength(i) / Math.sqrt(arcR);
                // Clamped to [-1, 1] so that Math.asin returns a real angle instead of NaN.
                asin = (asin > 1.d) ? 1.d : asin;
                asin = (asin < -1.d) ? -1.d : asin;

                if (isArc) {
                    lambda = Math.asin(asin);
                    if (alpha < 0) {
                        lambda = -lambda;
                    }
                }
                // At the end, q1 is the head base one head length back along the chord and q2 is
                // the tip at p2orig; the shaft ends at the base unless original_length is set.
                if (i == 1) {
                    q1[i] = new DPoint3(p2orig.x - cl * lx, p2orig.y - cl * ly, p2orig.z - cl * lz);
                    q2[i] = new DPoint3(p2orig);
                    p2 = original_length ? p2orig : q1[i];
                } else {
                    // At the start, q1 is the tip at p1orig and q2 is the base one head length
                    // forward along the chord.
                    q1[i] = new DPoint3(p1orig);
                    q2[i] = new DPoint3(p1orig.x + cl * lx, p1orig.y + cl * ly, p1orig.z + cl * lz);
                    p1 = original_length ? p1orig : q2[i];
                }

                if (isArc) {
                    // The base is rotated about the tip by phi, with opposite senses at the two
                    // ends.
                    double phi = alpha / 2 - lambda;
                    // rotate q1[i]/q2[i]
                    if (i == 1) {
                        rotate(q2[i], phi, q1[i]);
                    } else {
                        rotate(q1[i], -phi, q2[i]);
                    }
                }

                // The arc angle left for the shaft is reduced by 2 * lambda for each head.
                dalpha -= 2.0 * lambda;

            } else {
                arrowWidth[i] = 0.d;
            }
        }
        // Converted back to degrees, the unit that draw_ArrowTail_Line_Arc receives.
        angle1[0] = curved_arrow ? angle : (alpha + dalpha) * 180 / Math.PI;
        return new DPoint3[]{p1, p2};
    }

    /**
     * Swaps the two half-head bits 2 and 4 and keeps all other bits; for example, flags 10 (8 | 2)
     * become 12 (8 | 4). When both or neither bit is set, the flags are returned unchanged.
     */
    protected int getMirroredArrowFlags(MPolyline mo, int i) {
        int f = mo.getArrowFlags(i);
        // swap the two half arrow head flags
        int half = f & 6;
        int f0 = f & ~6;
        if (half == 2) {
            return f0 | 4;
        } else if (half == 4) {
            return f0 | 2;
        } else {
            return f;
        }
    }

    /**
     * Rotates p in place by dphi radians about center in the xy plane, keeping its distance from
     * center and its z; for example, center (0,0), p (1,0) and dphi π/2 move p to about (0,1).
     */
    protected void rotate(DPoint3 center, double dphi, DPoint3 p) {
        double phi = Math.atan2(p.y - center.y, p.x - center.x);
        double r = center.distance2D(p);
        phi = phi + dphi;
        p.x = center.x + r * Math.cos(phi);
        p.y = center.y + r * Math.sin(phi);
    }

    /**
     * Uses the same sign-corrected arc angle as connect to choose the helper: zero means a
     * straight segment.
     */
    protected double shiftEndPoint(MPolyline line, double skip, DPoint3 p1o, DPoint3 p2o, DPoint3 p1, DPoint3 p2, int i, DPoint3 p3, DPoint3 p4, double sign) {
        double angle = sign * line.getArcAngle();
        if (angle != 0) {
            return shiftEndPointsOfBentArrow(skip, p1o, p2o, p1, p2, i, p3, p4, angle);
        } else {
            return shiftEndPointsOfStraightArrow(skip, p1o, p2o, p1, p2, i, p3, p4);
        }
    }

    /**
     * Moves the start forward (i == 0) or the end backward (i == 1) along the chord by skip. Head
     * points p3 and p4 move by the same vector unless they are the endpoint object itself, which
     * would otherwise be shifted twice. For example, p1o (0,0,0), p2o (100,0,0), skip 10 and i 1
     * move p2 to x 90. Coincident endpoints give r12 0 and NaN offsets. Returns 0 because a
     * straight shift leaves the arc angle unchanged.
     */
    protected double shiftEndPointsOfStraightArrow(double skip, DPoint3 p1o, DPoint3 p2o, DPoint3 p1, DPoint3 p2, int i, DPoint3 p3, DPoint3 p4) {
        double r12 = p1o.distance(p2o);
        double ex12 = (p2o.x - p1o.x) / r12;
        double ey12 = (p2o.y - p1o.y) / r12;
        double ez12 = (p2o.z - p1o.z) / r12;
        double dx = ex12 * skip;
        double dy = ey12 * skip;
        double dz = ez12 * skip;
        if (i == 1) {
            p2.x -= dx;
            p2.y -= dy;
            p2.z -= dz;
            dx = -dx;
            dy = -dy;
            dz = -dz;
        } else {
            p1.x += dx;
            p1.y += dy;
            p1.z += dz;
        }
        if (p3 != null && p3 != p1 && p3 != p2) {
            p3.x += dx;
            p3.y += dy;
            p3.z += dz;
        }
        if (p4 != null && p4 != p1 && p4 != p2) {
            p4.x += dx;
            p4.y += dy;
            p4.z += dz;
        }
        return 0.0;
    }

    /**
     * Turns the skip, an arc length, into the angle skip / r with the arc's sign, and rotates the
     * endpoint and head points about the arc center by that angle. For example, skip 10 on radius
     * 100 gives 0.1 rad, which is returned as about 5.73 degrees for connect to subtract from the
     * arc angle.
     */
    protected double shiftEndPointsOfBentArrow(double skip, DPoint3 p1o, DPoint3 p2o, DPoint3 p1, DPoint3 p2, int i, DPoint3 p3, DPoint3 p4, double angle) {
        double phi = angle * Math.PI / 180.0;
        DPoint3 center = MPolyline.getArcCenter(p1o, p2o, angle);
        double r = center.distance(p1o);
        double dalpha = (phi < 0.0) ? (-skip / r) : (skip / r);
        double dphi = dalpha;
        if (i == 1) {
            // The end rotates back by -dphi, and dphi is then negated so the head points at this
            // end turn the same way.
            rotate(center, -dphi, p2);
            dphi = -dphi;
        } else {
            rotate(center, dphi, p1);
        }
        if (p3 != null && p3 != p1 && p3 != p2) {
            rotate(center, dphi, p3);
        }
        if (p4 != null && p4 != p1 && p4 != p2) {
            rotate(center, dphi, p4);
        }
        return dalpha * 180.0 / Math.PI;
    }
}
