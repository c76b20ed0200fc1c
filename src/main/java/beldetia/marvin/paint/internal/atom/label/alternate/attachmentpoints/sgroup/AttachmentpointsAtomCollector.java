/*
 * Maps each atom that holds a superatom S-group attachment point to the orders of its points. A
 * point counts only if its atom is still in the molecule and has no bond to an atom outside the
 * group. The map keeps the order in which groups and points are visited. A graph that is not a
 * Molecule gives an empty map.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the atoms of expanded superatom S-groups that hold free attachment points (bonded to
 * nothing outside the group), with the orders of those points.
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
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sa = (SuperatomSgroup) sg;
                for (Integer order : sa.getAttachmentPointOrders()) {
                    MolAtom atom = sa.getAttachmentPoint(order).getAtom();
                    // Every ligand must be a group member. A single bond leaving the group means
                    // the point is already in use.
                    if (mol.indexOf(atom) >= 0 && !isBondedOutside(atom, sg)) {
                        // One atom can hold several points. For example, orders 1 and 2 on the
                        // same atom give [1, 2].
                        atoms.computeIfAbsent(atom, a -> new ArrayList<>()).add(order);
                    }
                }
            }
        }
        return atoms;
    }

    private static boolean isBondedOutside(MolAtom atom, Sgroup sg) {
        for (MolAtom l : atom.getLigands()) {
            boolean inside = false;
            // Members are compared by identity, and the scan stops at the first match for this
            // ligand.
            for (int i = 0; i < sg.getAtomCount() && !inside; i++) {
                inside = sg.getAtom(i) == l;
            }
            if (!inside) {
                return true;
            }
        }
        return false;
    }
}
