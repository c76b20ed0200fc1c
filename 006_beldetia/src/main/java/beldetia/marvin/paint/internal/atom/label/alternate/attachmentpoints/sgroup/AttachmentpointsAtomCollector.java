package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the atoms of expanded superatom S-groups that hold free attachment points, with the
 * orders of those points.
 */
public class AttachmentpointsAtomCollector {

    private final MoleculeGraph moleculeGraph;

    public AttachmentpointsAtomCollector(MoleculeGraph moleculeGraph) {
        this.moleculeGraph = moleculeGraph;
    }

    public Map<MolAtom, List<Integer>> getAtoms() {
        Map<MolAtom, List<Integer>> atoms = new LinkedHashMap<>();
        if (!(moleculeGraph instanceof Molecule)) {
            return atoms;
        }
        Molecule mol = (Molecule) moleculeGraph;
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof SuperatomSgroup && !((SuperatomSgroup) sg).isContracted()) {
                for (AttachmentPoint ap : ((SuperatomSgroup) sg).getAttachmentPoints()) {
                    if (ap.isEmpty() && mol.indexOf(ap.getAtom()) >= 0) {
                        atoms.computeIfAbsent(ap.getAtom(), a -> new ArrayList<>()).add(ap.getOrder());
                    }
                }
            }
        }
        return atoms;
    }
}
