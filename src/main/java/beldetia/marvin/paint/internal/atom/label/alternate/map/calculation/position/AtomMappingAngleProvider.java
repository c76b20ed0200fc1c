package beldetia.marvin.paint.internal.atom.label.alternate.map.calculation.position;

import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

/**
 * Chooses the direction of an atom's map label: the free direction of its bonds turned to the
 * nearest multiple of the step angle.
 */
public class AtomMappingAngleProvider {

    private final LabelingSubject subject;
    private final double step;

    public AtomMappingAngleProvider(LabelingSubject subject, double stepRadian) {
        this.subject = subject;
        this.step = stepRadian;
    }

    /** The label's angle from the atom in radians, molecule orientation (y up). */
    public double getAngle() {
        DPoint3 p = subject.getLocation();
        double sx = 0;
        double sy = 0;
        for (MolAtom l : subject.getLigands()) {
            double dx = l.getX() - p.x;
            double dy = l.getY() - p.y;
            double r = Math.hypot(dx, dy);
            // A ligand at the atom's own location is skipped, which avoids dividing by zero.
            if (r > 0) {
                sx += dx / r;
                sy += dy / r;
            }
        }
        // The free direction is opposite the sum of unit bond vectors; no bonds, or bonds that
        // cancel out, give 45 degrees.
        double free = (sx == 0 && sy == 0) ? Math.PI / 4 : Math.atan2(-sy, -sx);
        // Snaps to the nearest multiple of step; with step pi/4, 100 degrees becomes 90. step must
        // not be zero.
        double angle = Math.round(free / step) * step;
        // At most eight more steps; if every direction tried still meets a bond, the last one is
        // returned anyway.
        for (int i = 0; i < 8 && hasConflictingLigand(angle); i++) {
            angle += step;
        }
        return angle;
    }

    /** Whether a bond leaves the atom within half a step of the angle. */
    public boolean hasConflictingLigand(double angle) {
        DPoint3 p = subject.getLocation();
        for (MolAtom l : subject.getLigands()) {
            double a = Math.atan2(l.getY() - p.y, l.getX() - p.x);
            // IEEEremainder brings the difference into [-pi, pi], so angles on either side of the
            // ±pi seam compare correctly.
            double d = Math.abs(Math.IEEEremainder(a - angle, 2 * Math.PI));
            if (d < step / 2) {
                return true;
            }
        }
        return false;
    }
}
