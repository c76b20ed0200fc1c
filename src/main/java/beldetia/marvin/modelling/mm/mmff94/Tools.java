package beldetia.marvin.modelling.mm.mmff94;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.modelling.mm.mmff94.extra.Substructure3DSearch_MMFF;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Collection of methods useful in various MMFF94-related tasks.
 */
public class Tools {

    /**
     * Empirically determines the row number of an element in the Periodic Table.
     * @param atno Atomic number of the element.
     * @return Row number.
     */
    public static int getRowInPeriodicTable(int atno) {
        // Row numbers are zero-based: atno 1 and 2 give 0, 6 gives 1, 17 gives 2, and anything
        // from 55 upward gives 5.
        if (atno < 3) {
            return 0;
        }
        if (atno < 11) {
            return 1;
        }
        if (atno < 19) {
            return 2;
        }
        if (atno < 37) {
            return 3;
        }
        if (atno < 55) {
            return 4;
        }
        if (atno < 87) {
            return 5;
        }
        return 5;
    }
    
    /**
     * Performs 3D pattern matching.
     * @param smiles Query molecule written in SMILES.
     * @param targetAtoms Indices of target atoms.
     * @param m respective molecule.
     * @return <code>true</code> if match is found.
     */
    static boolean isMatch(String smiles, int[] targetAtoms, MMFFMolecule m) {
        // A SMILES read error is only printed, and the search then runs with an empty query.
        // Matching uses the aromatic form, ignores charges and geometry, and keeps query
        // properties.
        final SmilesImport si = new SmilesImport();
        final Molecule qm = new Molecule();
        try {
            si.readMol(smiles, qm);
        } catch (IOException e) {
            System.err.println("Cannot read smiles string!");
            e.printStackTrace();
        }
        final Substructure3DSearch_MMFF ss = new Substructure3DSearch_MMFF();
        ss.setIgnoreCharge(true);
        ss.setIgnoreQueryProperties(false);
        ss.setIgnoreGeometryMatching(true, 0);
        ss.setMolecules(qm, m.getAromaticForm());
        // When the query has more atoms than the targets, query atoms with atom map 1 are pinned
        // to the targets. There may be at most two such atoms, and targetAtoms needs two entries,
        // since k indexes 0 and 1 and 1 - k does too.
        if (targetAtoms.length < qm.getAtomCount()) {
            final int[] frozenAtoms1 = new int[qm.getAtomCount()];
            final int[] frozenAtoms2 = new int[qm.getAtomCount()];
            // mapped query atoms are frozen to the target atoms, in both orders
            for (int i = 0, k = 0; i < frozenAtoms1.length; i++) {
                if (qm.getAtom(i).getAtomMap() == 1) {
                    frozenAtoms1[i] = targetAtoms[k];
                    frozenAtoms2[i] = targetAtoms[1 - k];
                    k++;
                } else {
                    frozenAtoms1[i] = -1;
                    frozenAtoms2[i] = -1;
                }
            }
            // Both pinnings are tried, first map-1 atom to targetAtoms[0] and then to
            // targetAtoms[1], so a match in either direction counts.
            ss.setFrozenMatch(frozenAtoms1);
            boolean find1 = ss.findFirst();
            ss.setFrozenMatch(frozenAtoms2);
            boolean find2 = ss.findFirst();
            if (!(find1 || find2)) {
                return false;
            } else {
                return true;
            }
        } else {
            ss.restrictMatching(targetAtoms);
            return ss.findFirst();
        }
    }
    
    /**
     * Returns the MMFF atom type of an atom, as cached in the MMFFMolecule.
     * @param idx Atom index.
     * @param mol The molecule containing atom <code>idx</code>.
     * @return MMFF atom type.
     */
    public static int getAtomType(int idx, MMFFMolecule mol) {
        return mol.getAtomTypes()[idx];
    }
    
    /**
     * Returns the MMFF bond type of the bond between two atoms. The bond types
     * of all bond components are cached in the molecule on first call.
     * @param ij int[2]. Indices of the constituent atoms.
     * @param m The molecule.
     * @return The bond type of the bond connecting the two atoms.
     */
    public static int getBondType(int[] ij, MMFFMolecule m) {
        // An atomCount by atomCount table is filled once, symmetrically, from all bond components
        // including frozen ones. Unbonded pairs read 0, and the table is never rebuilt.
        if (m.bondTypeIdx == null) {
            int atomCount = m.getMolecule().getAtomCount();
            m.bondTypeIdx = new int[atomCount][atomCount];
            MMFFComponent[] bonds = m.getMMFFCompArray(100);
            int[][] bondsIdx = m.getMMFFCompIndeces(100);
            for (int i = 0; i < bonds.length; i++) {
                int idx0 = bondsIdx[i][0];
                int idx1 = bondsIdx[i][1];
                m.bondTypeIdx[idx0][idx1] = ((BondComponent)bonds[i]).getBT();
                m.bondTypeIdx[idx1][idx0] = ((BondComponent)bonds[i]).getBT();
            }
        }
        return m.bondTypeIdx[ij[0]][ij[1]];
    }
    
    /**
     * Determines the angleType of a constituent angle of a molecule.
     * @param atomIndeces Indices of the atoms in the order (i,j,k).
     * @param m The molecule.
     * @return The angleType parameter in MMFF's equations.
     */
    public static int getAngleType(int[] atomIndeces, MMFFMolecule m) {
        // Outside three- and four-membered rings, the angle type is the sum of the two bond types.
        // Inside one, the ring size shifts it: a three-ring with one type-1 bond gives 5, and a
        // four-ring with two gives 8.
        int[] ijAtomIndeces = {atomIndeces[0], atomIndeces[1]};
        int[] jkAtomIndeces = {atomIndeces[1], atomIndeces[2]};
        int ijBondType = Tools.getBondType(ijAtomIndeces, m);
        int jkBondType = Tools.getBondType(jkAtomIndeces, m);
        int angleType = 0;
        // The length is 3 when the end atoms are bonded, 4 when they share a neighbour other than
        // the middle atom, and 0 otherwise.
        int ringSize = Tools.getRing(atomIndeces, m).length;
        if (ringSize == 3 || ringSize == 4) { //this is a three- or four-membered ring
            switch (ijBondType + jkBondType) {
            case 0:
                angleType = ringSize; //3 or 4
                break;
            case 1:
                angleType = 2 * ringSize - 1; //5 or 7
                break;
            case 2:
                angleType = 2 * ringSize; //6 or 8
                break;
            }
        } else { //not in a three- or four-membered ring
            angleType = ijBondType + jkBondType;
        }
        return angleType;
    }

    /**
     * Returns stretch-bend type.
     * 
     * @param atomIndeces int[3]. Indices of the atoms.
     * @param m The MMFFMolecule.
     * @return stbnType The value of stbnType parameter.
     */
    static int getStretchBendType(int[] atomIndeces, MMFFMolecule m) {
        // Reorders the caller's atomIndeces in place. The end with the smaller atom type comes
        // first, and for equal end types the type-1 bond is moved onto ij.
        if (Tools.getAtomType(atomIndeces[0], m) > Tools.getAtomType(atomIndeces[2], m)) {
            int ii = atomIndeces[0];
            atomIndeces[0] = atomIndeces[2];
            atomIndeces[2] = ii;
        }
        int[] ijAtomIndeces = {atomIndeces[0], atomIndeces[1]};
        int[] jkAtomIndeces = {atomIndeces[1], atomIndeces[2]};
        int ijBondType = Tools.getBondType(ijAtomIndeces, m);
        int jkBondType = Tools.getBondType(jkAtomIndeces, m);
        // The angle type is taken before the tie swap, which is harmless because reversing an
        // angle keeps its bond-type sum and ring.
        int ijkAngleType = Tools.getAngleType(atomIndeces, m);
        if (Tools.getAtomType(atomIndeces[0], m) == Tools.getAtomType(atomIndeces[2], m)) {
            if (ijBondType == 0 && jkBondType == 1) {
                int ii = atomIndeces[0];
                atomIndeces[0] = atomIndeces[2];
                atomIndeces[2] = ii;
                ii = ijBondType;
                ijBondType = jkBondType;
                jkBondType = ii;
            }
        }
        // For example, angle type 1 gives 1 when ij is the type-1 bond and 2 when jk is.
        // Combinations not listed here return -1.
        switch (ijkAngleType) {
            case 0:
                if (ijBondType == 0 && jkBondType == 0) {
                    return 0;
                }
                break;
            case 1:
                if (ijBondType == 1 && jkBondType == 0) {
                    return 1;
                }
                if (ijBondType == 0 && jkBondType == 1) {
                    return 2;
                }
                break;
            case 2:
                if (ijBondType == 1 && jkBondType == 1) {
                    return 3;
                }
                break;
            case 3:
                if (ijBondType == 0 && jkBondType == 0) {
                    return 5;
                }
                break;
            case 4:
                if (ijBondType == 0 && jkBondType == 0) {
                    return 4;
                }
                break;
            case 5:
                if (ijBondType == 1 && jkBondType == 0) {
                    return 6;
                }
                if (ijBondType == 0 && jkBondType == 1) {
                    return 7;
                }
                break;
            case 6:
                if (ijBondType == 1 && jkBondType == 1) {
                    return 8;
                }
                break;
            case 7:
                if (ijBondType == 1 && jkBondType == 0) {
                    return 9;
                }
                if (ijBondType == 0 && jkBondType == 1) {
                    return 10;
                }
                break;
            case 8:
                if (ijBondType == 1 && jkBondType == 1) {
                    return 11;
                }
                break;
        }
        return -1;
    }
        
    /**
     * Calculates torsion type.
     * 
     * @param atomIndeces int[4]. Indices of the constituent atoms.
     * @param mol The molecule.
     * @return The torsionType parameter in MMFF94's equations.
     */
    static int getTorsionType(int[] atomIndeces, MMFFMolecule mol) {
        // Later rules override earlier ones. A type-1 central bond gives 1. Otherwise a type-1
        // outer bond gives 2, but only if the central bond is single in the aromatic form. A
        // four-membered ring gives 4 unless all four atoms are type 22.
        int[] ijAtomIndeces = {atomIndeces[0], atomIndeces[1]};
        int[] jkAtomIndeces = {atomIndeces[1], atomIndeces[2]};
        int[] klAtomIndeces = {atomIndeces[2], atomIndeces[3]};
        int ijBondType = Tools.getBondType(ijAtomIndeces, mol);
        int jkBondType = Tools.getBondType(jkAtomIndeces, mol);
        int klBondType = Tools.getBondType(klAtomIndeces, mol);
        // Bond indices from mol's table are used on the aromatic form, so the clone must keep
        // mol's bond order.
        final BondTable btab = mol.getMolecule().getBondTable();
        int[] ring = Tools.getRing(atomIndeces, mol);
        boolean r = false;
        for (int i = 0; i < ring.length - 1; i++) {
            if (Tools.getAtomType(ring[i], mol) == 1) {
                r = true;
            }
        }
        int torsionType = 0;
        if (jkBondType == 1) {
            torsionType = 1;
        }
        if (jkBondType == 0 && (ijBondType == 1 || klBondType == 1)) {
            torsionType = 2;
            final MolBond bond = mol.getAromaticForm().getBond(
                    btab.getBondIndex(atomIndeces[1], atomIndeces[2]));
            if (bond.getType() != 1) {
                torsionType = 0;
            }
        }
        if (ring.length == 4) {
            torsionType = 4;
            if (Tools.getAtomType(atomIndeces[0], mol) == 22
                    && Tools.getAtomType(atomIndeces[1], mol) == 22
                    && Tools.getAtomType(atomIndeces[2], mol) == 22
                    && Tools.getAtomType(atomIndeces[3], mol) == 22) {
                torsionType = 0;
            }
        }
        // In a five-membered ring the default is 5. The outer-bond rule can still give 2 across a
        // non-aromatic single central bond, and a type-1 central bond still gives 1.
        if (ring.length == 5 && r) {
            torsionType = 5;
            if (jkBondType == 0 && (ijBondType  == 1|| klBondType  == 1)) {
                torsionType = 2;
            }
            final MolBond bond = mol.getAromaticForm().getBond(
                    btab.getBondIndex(atomIndeces[1], atomIndeces[2]));
            if (bond.getType() != 1) {
                torsionType = 5;
            }
            if (jkBondType ==1) {
                torsionType = 1;
            }
        }
        return torsionType;
    }

    /**
     * Returns the atom indices of a 4- or 3-membered ring defined by
     * <code>mol</code>. This is a fast method to detect important rings in
     * a molecule when we know for certain that there are only two types of
     * rings - three-membered or four-membered - in it.
     * @param atomIndeces int[3] or int[4]. Atom indices that define the
     * ring.
     * @param mol Molecule to be created with respect to.
     * @return Indices of the the atoms of the found ring. If no ring is
     * found, then the int[] of length zero will be returned.
     */
    public static int[] getRing(int[] atomIndeces, MMFFMolecule mol) {
        // Closes a ring through the first and last atoms only. A 3-atom input gives 3 atoms (ends
        // bonded) or 4 atoms (ends share a neighbour). A 4-atom input gives 4 or 5 atoms. The
        // first hit wins, and any other case gives an empty array.
        final IntVector ring = new IntVector(atomIndeces);
        final int[][] ctab = mol.getMolecule().getCtab();
        final IntVector iv = new IntVector(ctab[atomIndeces[0]]);
        // The second atom is excluded so the path back through it does not count as closing a
        // ring.
        iv.removeElement(atomIndeces[1]);
        switch (atomIndeces.length) {
            case 3:
                if (iv.contains(atomIndeces[2])) {
                    return ring.toArray();
                } else {
                    for (int i = 0; i < ctab[atomIndeces[2]].length; i++) {
                        if (iv.contains(ctab[atomIndeces[2]][i])) {
                            ring.add(ctab[atomIndeces[2]][i]);
                            return ring.toArray();
                        }
                    }
                }
                break;
            case 4:
                if (iv.contains(atomIndeces[3])) {
                    return ring.toArray();
                } else {
                    for (int i = 0; i < ctab[atomIndeces[3]].length; i++) {
                        // An atom already in the list is not accepted as the closing neighbour, so
                        // the third atom cannot be picked up again.
                        if (iv.contains(ctab[atomIndeces[3]][i])
                                && !ring.contains(ctab[atomIndeces[3]][i])) {
                            ring.add(ctab[atomIndeces[3]][i]);
                            return ring.toArray();
                        }
                    }
                }
                break;
        }
        ring.clear();
        return ring.toArray();
    }
    
    /**
     * Indicates whether the atoms of indeces <code>idx0</code> and
     * <code>idx1</code> form a ring with the metal atom specified by
     * <code>idxMetal</code>. Paths from <code>idx0</code> to
     * <code>idx1</code> avoiding the metal atom are searched up to
     * three bonds.
     * 
     * @param idx0 Index of atom one.
     * @param idx1 Index of atom two.
     * @param idxMetal Index of metal atom.
     * @param mol Molecule being processed.
     * @return <code>true</code> if it is evidenced that a ring is formed.
     */
    public static boolean isRing(int idx0, int idx1, int idxMetal, Molecule mol) {
        // Searches in shells that never pass through the metal. A direct bond gives a
        // three-membered ring with the metal, and a path of up to three bonds gives a ring of up
        // to five members.
        final int[][] ctab = mol.getCtab();
        final IntVector iv = new IntVector(ctab[idx0]);
        iv.removeElement(idxMetal);
        if (iv.contains(idx1)) {
            return true;
        }
        final IntVector plus = new IntVector();
        for (int i = 0; i < iv.size(); i++) {
            for (int j = 0; j < ctab[iv.get(i)].length; j++) {
                int nA = ctab[iv.get(i)][j];
                if (!(iv.contains(nA) || nA == idxMetal)) {
                    if (nA == idx1) {
                        return true;
                    }
                    plus.add(nA);
                }
            }
        }
        // The second shell joins the first, so the pass below reaches atoms three bonds from idx0.
        iv.addAll(plus);
        plus.clear();
        for (int i = 0; i < iv.size(); i++) {
            for (int j = 0; j < ctab[iv.get(i)].length; j++) {
                int nA = ctab[iv.get(i)][j];
                if (!(iv.contains(nA) || nA == idxMetal)) {
                    if (nA == idx1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Determines if <code>atomicNumber</code> is a transition metal
     * (lanthanides and actinides included).
     * @param atomicNumber Atomic number.
     * @return True if atomic number is that of a transition metal, false
     * otherwise.
     */
    public static boolean isTransitionMetal(int atomicNumber) {
        // Covers the d-block rows 21–30, 39–48, 71–80 and 103–112, plus 57–70 and 89–102. For
        // example, 57 is caught by the lanthanide range and 71 by the third d-block range.
        boolean t = false;
        if (atomicNumber >= 21 && atomicNumber <= 30) {
            t = true;        
        } else if (atomicNumber >= 39 && atomicNumber <= 48) {
            t = true;
        } else if (atomicNumber >= 71 && atomicNumber <= 80) {
            t = true;
        } else if (atomicNumber >= 103 && atomicNumber <= 112) {
            t = true;
        } else if (atomicNumber >= 57 && atomicNumber <= 70) {
            t = true;
        } else if (atomicNumber >= 89 && atomicNumber <= 102) {
            t = true;
        } else {
            t = false;
        }
        return t;
    }
    
}
