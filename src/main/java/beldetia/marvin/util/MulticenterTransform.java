/*
 * Replaces the central atom of each multicenter sgroup whose central atom's first bond has the
 * coordinate type with direct bonds from every sgroup atom to that atom's bond partners.
 * transformWithoutRestore does this permanently and then ungroups the affected sgroups.
 * transformMulticenters does it reversibly: it keeps one MulticenterSgroupTransform record per
 * sgroup in mst, with positions saved as indices. restoreMulticenters must run after it, on a
 * molecule with the same atom, bond and sgroup order, to rebuild the original central atoms and
 * bonds.
 */
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Molecule conversion transform for MulticenterSgroups whose central atom has a
 * coordinate bond.
 * The central atom is removed and its bonds are represented by explicit bonds from
 * every atom of the sgroup; the original central atom can be restored afterwards.
 */
public class MulticenterTransform {

    /**
     * Records from the last transformMulticenters call, in descending sgroup-index order; null
     * before that call, so restoreMulticenters depends on it.
     */
    private MulticenterSgroupTransform[] mst;

    /**
     * True when at least one multicenter sgroup passes containsCoordinateBond; a null molecule
     * gives false.
     */
    public static boolean hasTransformableMulticenters(Molecule mol) {
        if (mol == null) {
            return false;
        }
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup sgr = (MulticenterSgroup)mol.getSgroup(i);
                if (containsCoordinateBond(sgr)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void transformWithoutRestore(Molecule mol) {
        if (mol == null) {
            return;
        }
        // Holds the processed sgroups plus partner sgroups found by transformCentral; being a set,
        // a partner reached from several sgroups is ungrouped once.
        HashSet<MulticenterSgroup> multiCenterList = new HashSet<MulticenterSgroup>();
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup sgr = (MulticenterSgroup)mol.getSgroup(i);
                if (containsCoordinateBond(sgr)) {
                    transformCentral(mol, i, multiCenterList);
                    multiCenterList.add(sgr);
                }
            }
        }
        // Ungrouping waits until the scan is over, so the scan's sgroup indices are not shifted by
        // it.
        Iterator<MulticenterSgroup> it = multiCenterList.iterator();
        while (it.hasNext()) {
            MulticenterSgroup sgr = it.next();
            mol.ungroupSgroup(sgr);
        }
        mol.valenceCheck();
    }

    /**
     * Uses only bond 0 of the central atom and adds one bond of its type per sgroup atom; the
     * central atom itself is not removed here. If the partner is another sgroup's central atom,
     * each sgroup atom is bonded to every atom of that partner sgroup, which is recorded for
     * ungrouping: a 3-atom sgroup facing a 2-atom partner sgroup gives 3 × 2 = 6 bonds.
     */
    private static void transformCentral(Molecule mol, int index, HashSet<MulticenterSgroup> multiCenterList) {
        MulticenterSgroup sgroup = (MulticenterSgroup)mol.getSgroup(index);
        MolBond obond = sgroup.getCentralAtom().getBond(0);
        MolAtom other = obond.getOtherAtom(sgroup.getCentralAtom());
        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            // 137: the partner is itself the central atom of another multicenter sgroup
            if (other.getAtno() == 137) {
                MulticenterSgroup msg = findContainingGroup(other, mol);
                multiCenterList.add(msg);
                if (msg != null) {
                    for (int k = msg.getAtomCount() - 1; k >= 0; k--) {
                        MolBond bond = new MolBond(sgroup.getAtom(i), msg.getAtom(k));
                        bond.setType(obond.getType());
                        mol.add(bond);
                    }
                }
                mol.removeAtom(other, -161);
            } else {
                MolBond bond = new MolBond(sgroup.getAtom(i), other);
                bond.setType(obond.getType());
                mol.add(bond);
            }
        }
    }

    /**
     * Matches by object identity on the central atom, searching from the highest index; null when
     * nothing matches.
     */
    private static MulticenterSgroup findContainingGroup(MolAtom other, Molecule mol) {
        if (mol == null) {
            return null;
        }
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup msg = (MulticenterSgroup) mol.getSgroup(i);
                if (msg.getCentralAtom() == other) {
                    return msg;
                }
            }
        }
        return null;
    }

    
    public void transformMulticenters(Molecule mol) {
        if (mol == null) {
            return;
        }

        ArrayList<MulticenterSgroupTransform> list = new ArrayList<MulticenterSgroupTransform>();
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup sgr = (MulticenterSgroup)mol.getSgroup(i);
                if (sgr.getCentralAtom() == null) { continue; }

                if (containsCoordinateBond(sgr)) {
                    MulticenterSgroupTransform transformation = new MulticenterSgroupTransform(i);
                    list.add(transformation);
                    transformation.replaceCentralAtom(mol);
                }
            }
        }
        // Indices are taken only after every central atom has been removed, because each removal
        // can shift atom and bond indices.
        mst = new MulticenterSgroupTransform[list.size()];
        list.toArray(mst);
        for (int i = mst.length - 1; i >= 0; i--) {
            mst[i].convertToIndices(mol);
        }
        mol.valenceCheck();
    }

    /**
     * Every record is turned back into references before any central atom is restored, since
     * restoring removes bonds and adds atoms and would make the remaining stored indices wrong.
     */
    public void restoreMulticenters(Molecule mol) {
        for (int i = mst.length - 1; i >= 0; i--) {
            mst[i].convertToReferences(mol);
        }
        for (int i = mst.length - 1; i >= 0; i--) {
            mst[i].restoreCentralAtom(mol);
        }
        mol.valenceCheck();
    }

    /**
     * Keeps what one sgroup's transformation changed: the created bonds, the removed central atom
     * with its original bonds and partners, and index copies of partners and created bonds.
     * sgroupIndex ties the record to a slot in the sgroup list, so that list must not be reordered
     * before restoring.
     */
    private class MulticenterSgroupTransform {
        private MolBond[] representedBonds   = null;
        private MolAtom[] connectionAtoms    = null;
        private MolBond[] connectionBonds    = null;
        private MolAtom savedCenter          = null;
        private int[] connectionAtomIndices;
        private int[] representedBondIndices;
        public int sgroupIndex               = -1;

        public MulticenterSgroupTransform(int index) {
            sgroupIndex = index;
        }

        /**
         * For each central-atom bond and each sgroup atom, adds a bond from that atom to the
         * bond's partner, then removes the central atom. Example: 2 bonds and a 3-atom sgroup with
         * ordinary partners give 2 × 3 = 6 represented bonds. Returns early if the slot is no
         * longer a multicenter sgroup or has no central atom.
         */
        public void replaceCentralAtom(Molecule mol) {
            MulticenterSgroup sgroup = null;
            if (mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup) {
                sgroup = (MulticenterSgroup) mol.getSgroup(sgroupIndex);
            } else {
                return;
            }
            savedCenter = sgroup.getCentralAtom();
            if (savedCenter == null) {
                return;
            }

            ArrayList<MolBond> bondlist = new ArrayList<MolBond>();
            // Both arrays follow the central atom's bond order, so connectionAtoms[i] is the
            // partner across connectionBonds[i].
            connectionAtoms = new MolAtom[savedCenter.getBondCount()];
            connectionBonds = new MolBond[savedCenter.getBondCount()];
            for (int i = 0; i < savedCenter.getBondCount(); i++) {
                MolBond b = savedCenter.getBond(i);
                MolAtom other = b.getOtherAtom(savedCenter);
                for (int j = sgroup.getAtomCount() - 1; j >= 0; j--) {
                    if (other.getAtno() == 137) {
                        MulticenterSgroup msg = findContainingGroup(other, mol);
                        if (msg != null) {
                            for (int k = msg.getAtomCount() - 1; k >= 0; k--) {
                                MolBond bond = new MolBond(sgroup.getAtom(j), msg.getAtom(k));
                                mol.add(bond);
                                bondlist.add(bond);
                            }
                        }
                    } else {
                        MolBond bond = new MolBond(sgroup.getAtom(j), other);
                        bond.setType(b.getType());
                        mol.add(bond);
                        bondlist.add(bond);
                    }
                }
                connectionAtoms[i] = b.getOtherAtom(savedCenter);
                connectionBonds[i] = b;
            }
            mol.removeAtom(savedCenter, -177);
            sgroup.setCentralAtom(null);
            representedBonds = new MolBond[bondlist.size()];
            bondlist.toArray(representedBonds);
        }

        private MulticenterSgroup findContainingGroup(MolAtom other, Molecule mol) {
            if (mol == null) {
                return null;
            }
            for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
                if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                    MulticenterSgroup msg = (MulticenterSgroup) mol.getSgroup(i);
                    if (msg.getCentralAtom() == other) {
                        return msg;
                    }
                }
            }
            return null;
        }

        /**
         * Removes the represented bonds, clones each original bond between the saved center and
         * its partner, re-adds the center and sets it as central atom. Clearing the fields
         * afterwards makes a second call stop at the null check.
         */
        public void restoreCentralAtom(Molecule mol) {
            if (mol == null) {
                return;
            }
            MulticenterSgroup sgroup = null;
            if (mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup) {
                sgroup = (MulticenterSgroup) mol.getSgroup(sgroupIndex);
            } else {
                return;
            }
            if (connectionBonds == null || connectionAtoms == null || savedCenter == null || representedBonds == null) {
                return;
            }

            for (int i = representedBonds.length - 1; i >= 0; i--) {
                mol.removeBond(representedBonds[i]);
            }

            for (int i = connectionBonds.length - 1; i >= 0; i--) {
                MolBond bond = connectionBonds[i].cloneBond(savedCenter, connectionAtoms[i]);
                mol.add(bond);
            }
            mol.add(savedCenter); 
            sgroup.setCentralAtom(savedCenter);
            sgroup.recalcCentralAtom();

            connectionBonds    = null;
            connectionAtoms    = null;
            representedBonds   = null;
            savedCenter        = null;
        }

        /**
         * Stores current positions in mol so convertToReferences can resolve them in whichever
         * molecule restore is given; savedCenter stays a reference because it is no longer in the
         * molecule.
         */
        private void convertToIndices(Molecule mol) {
            if (!(mol.getSgroup(sgroupIndex) instanceof MulticenterSgroup)) {
                return;
            }
            connectionAtomIndices = new int[connectionAtoms.length];
            for (int i = connectionAtomIndices.length - 1; i >= 0; i--) {
                connectionAtomIndices[i] = mol.indexOf(connectionAtoms[i]);
            }
            representedBondIndices = new int[representedBonds.length];
            for (int i = representedBondIndices.length - 1; i >= 0; i--) {
                representedBondIndices[i] = mol.indexOf(representedBonds[i]);
            }
        }

        /**
         * Needs convertToIndices to have filled the index arrays, and mol must keep the atom and
         * bond order from that moment.
         */
        private void convertToReferences(Molecule mol) {
            connectionAtoms = new MolAtom[connectionAtomIndices.length];
            for (int i = connectionAtoms.length - 1; i >= 0; i--) {
                connectionAtoms[i] = mol.getAtom(connectionAtomIndices[i]);
            }
            representedBonds = new MolBond[representedBondIndices.length];
            for (int i = representedBonds.length - 1; i >= 0; i--) {
                representedBonds[i] = mol.getBond(representedBondIndices[i]);
            }
        }
    }

    /**
     * A null central atom gives false through hasCoordinateBond.
     */
    public static boolean containsCoordinateBond(MulticenterSgroup sgroup) {
        return hasCoordinateBond(sgroup.getCentralAtom());
    }

    /**
     * Only bond 0 is checked; any further bonds are ignored.
     */
    public static boolean hasCoordinateBond(MolAtom atom) {
        if (atom == null || atom.getBondCount() == 0) {
            return false;
        }
        // 9: coordinate bond type
        return (atom.getBond(0).getType() == 9);
    }
    
}
