/*
 * Shows an S-group as pointed at by wrapping it. Its marker is made by highlighting each member
 * atom in turn.
 */
package beldetia.marvin.sketch.hit;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;

/**
 * An S-group under the mouse.
 */
public class SgroupPO implements PointedObject {

    private final Sgroup sgroup;

    public SgroupPO(Sgroup sgroup) {
        this.sgroup = sgroup;
    }

    public Sgroup getSgroup() {
        return sgroup;
    }

    @Override
    public Object getContainedObject() {
        return sgroup;
    }

    /** Marks each atom of the group. */
    @Override
    public void paintMarker(Graphics2D g, MolPainterCommon common, MolPainterTransformations transformations, MDocument doc) {
        // Each atom gets a fresh AtomPO and that object's marker, so the group's highlight is the
        // set of its atom markers. A group with no atoms draws nothing.
        for (MolAtom a : sgroup.getAtomArray()) {
            new AtomPO(a).paintMarker(g, common, transformations, doc);
        }
    }
}
