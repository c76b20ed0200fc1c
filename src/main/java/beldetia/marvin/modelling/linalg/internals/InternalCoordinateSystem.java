/*
 * Builds and maintains an ordered list of internal coordinates for a molecule: bond lengths, bond
 * angles (or cosine angles near linearity), out-of-plane angles, dihedrals and weighted
 * combinations of these, all read against a flat x,y,z array taken from the molecule. run() fills
 * the list from the connectivity table according to the enable flags, and the getters call it
 * lazily whenever validDefinition is false. The enable-flag and limit setters, and setM, clear the
 * list through setValidDefinition(false). A key-string map mirrors the list so duplicates can be
 * rejected and coordinates looked up by key. getBMatrix turns the list into sparse derivative
 * lines in list order, which bMultiply and addBtQiLine apply to 3N-long vectors; getCoolInternals
 * derives a combined coordinate set from a primitive one.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JLinAlg.Matrix;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate.BMatrixLine;
import beldetia.marvin.modelling.linalg.internals.Internals.GeneralCombinedInternal;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalBondLength;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalCosAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalDihedralAngle;
import beldetia.marvin.modelling.linalg.internals.Internals.InternalOutOfPlaneAngle;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modelling.util.StringConversionUtility;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

/**
 *
 * Represents a molecule system composed of internal coordinates.
 *
 */
public class InternalCoordinateSystem implements Runnable {
    /**
     * Class version ID.
     */
    private static final long serialVersionUID = 4527128927692628679L;


    /**
     * Three entries per atom in atom-index order, so atom i's x, y and z sit at 3*i, 3*i+1 and
     * 3*i+2; setM fills it from the atom locations, and every coordinate built by run() is given
     * this array.
     */
    private double[] cartesianCoordinates = null;
    /**
     * Indexed by atom index. It is used only when mass weighting is on, and getBMatrix fills it
     * from the molecule's atom masses if it is still null at that point.
     */
    private double[] masses = null;

    /**
     * When false, the next getBMatrix call recomputes every line. Changes to the coordinates, the
     * list, or the masses (when weighted) set it false.
     */
    private boolean validBMatrix = false;
    /**
     * False means the coordinate list is stale. Setting it false through setValidDefinition also
     * clears the list, the key map, the close-atom caches and the B matrix array.
     */
    private boolean validDefinition = false;
    private boolean massWeighted = false;
    /**
     * One line per entry of internalCoordVector in the same order, so row i of B belongs to the
     * i-th coordinate returned by getInternalCoordinates.
     */
    private BMatrixLine[] bMatrix = null;

    /**
     * Lets run() replace a bond angle above the linear limit with a cosine-angle coordinate; when
     * it is false, such an angle makes run() throw.
     */
    private boolean cosAngleEnabled = false;
    private boolean dihedralEnabled = true;
    private boolean outOfPlaneEnabled = true;
    private boolean bondAngleEnabled = true;
    private boolean bondStretchEnabled = true;

    /**
     * Compared against bond angle values in run() and getCoolInternals: angles above it become
     * cosine angles, and dihedrals whose flanking angle reaches it are not generated.
     */
    private double linearBondAngleLimit = 3.12413936106985;

    /**
     * Per-atom neighbour sets built lazily from the coordinate list; index i holds the atoms tied
     * to atom i by a coordinate. Set to null whenever the list changes so they are rebuilt.
     */
    private BitSet[] closeAtoms = null;
    private BitSet[] close14Atoms = null;

    private Molecule m = null;

    /**
     * Maps getKeyForInternalCoordinate(q) to q. While it is non-null, addInternalCoordinate uses
     * it to drop a coordinate whose key is already present.
     */
    private HashMap<String, InternalCoordinate> internalCoordHashMap = null;
    /**
     * The authoritative, ordered coordinate list; its order fixes the row order of the B matrix
     * and of the arrays returned by the getters.
     */
    private Vector<InternalCoordinate> internalCoordVector = null;

    private Projector projector = null;
    private Matrix gInverse = null;

    /**
     * Parsed from the molecule's MOVING_ATOMS property in setM. While it is null, run() generates
     * every coordinate kind without filtering.
     */
    private BitSet movingAtoms = null;
    /**
     * When true, the bond, angle and dihedral loops of run() ignore movingAtoms. It is read only
     * by those three loops, and changing it does not invalidate an existing list.
     */
    private boolean moveAll = true;

    /**
     * Returns the G matrix inverse.
     * @return the inverse of the G matrix
     */
    public Matrix getGInverse() {
        return gInverse;
    }

    /**
     * Sets the G matrix inverse of the system.
     * @param gInverse The inverse of the G matrix.
     */
    public void setGInverse(Matrix gInverse) {
        this.gInverse = gInverse;
    }


    /**
     * Starts with no molecule and no coordinates, so run() and every getter that triggers it throw
     * until setM is called. Coordinates can still be added directly, and adding one marks the
     * definition valid.
     */
    public InternalCoordinateSystem() {
        internalCoordVector = new Vector<InternalCoordinate>();
        internalCoordHashMap = new HashMap<String,InternalCoordinate>();
    }

    /**
     * Copies the atom positions through setM; the coordinate list stays empty until the first
     * getter triggers run().
     */
    public InternalCoordinateSystem(Molecule m) {
        internalCoordVector = new Vector<InternalCoordinate>();
        internalCoordHashMap = new HashMap<String,InternalCoordinate>();
        this.setM(m);
    }

    /**
     * initialCapacity only presizes the coordinate list and does not limit its size.
     */
    public InternalCoordinateSystem(Molecule m, int initialCapacity) {
        internalCoordVector = new Vector<InternalCoordinate>(initialCapacity);
        internalCoordHashMap = new HashMap<String,InternalCoordinate>();
        this.setM(m);
    }

    @Override
    public String toString() {
        String out = "";

        // Goes through getInternalCoordinates, so printing a system with a stale definition runs
        // run() first; it throws if there is no molecule.
        InternalCoordinate[] ics = getInternalCoordinates();

        for (int i = 0; i < ics.length; i++) {
            if (ics[i] == null) {
                out += "\n" + i + "\tNULL";
            } else {
                // Each entry becomes a new line holding its list index, a tab and the coordinate's
                // own text.
                out += "\n" + i + "\t" + ics[i].toString();
            }          
        }

        return out;
    }


    /*
     * Builds a set of combined (symmetry adapted) internal coordinates for the molecule.
     */
    public static InternalCoordinate[] getCoolInternals(Molecule mol, double linearBondAngleLimit) {
        // Switches for the two optional stages near the end: the rotation of terminal groups and
        // the ring combinations.
        boolean terminator = true;
        boolean coolAromatic = true;

        // The primitive set that everything below draws from. Cosine angles are enabled so
        // near-linear angles do not make run() throw, and moveAll is off so a MOVING_ATOMS
        // property on the molecule restricts which primitives are generated.
        InternalCoordinateSystem ics = new InternalCoordinateSystem(mol);
        ics.setCosAngleEnabled(true);
        ics.setMoveAll(false);
        ics.run();

        // Collects the result. Its key map exists from the constructor, so a coordinate with an
        // already-seen key is not appended. Each add marks its definition valid, so cq never runs
        // its own generation while something is being added.
        InternalCoordinateSystem cq = new InternalCoordinateSystem(mol);

        // The same coordinate array is passed to every ring and terminal coordinate built below,
        // so they all read the positions of the primitive system.
        double[] cartesians = ics.getCartesianCoordinates();

        // for Aliphatic chain forms.
        BitSet ringAtoms = new BitSet();
        int[][] sSSR = mol.getSSSR();
        for (int i = 0; i < sSSR.length; i++) {
            for (int j = 0; j < sSSR[i].length; j++) {
                ringAtoms.set(sSSR[i][j]);
            }
        }

        // bonds only
        InternalCoordinate[] bb = ics.getInternalsForType(1);
        // Every type-1 primitive is copied unchanged, so these head the returned list ahead of all
        // angle combinations.
        for (int i = 0; i < bb.length; i++) {
            cq.addInternalCoordinate(bb[i]);
        }

        int[][] cTab = mol.getCtab();
        BondTable bTab = mol.getBondTable();

        // ring membership count of each atom
        BitSet ringatoms = new BitSet();
        int[] atomRingCount = new int[mol.getAtomCount()];
        int[][] lsSSR = mol.getSSSR();
        for (int i = 0; i < lsSSR.length; i++) {
            for (int j = 0; j < lsSSR[i].length; j++) {
                ringAtoms.set(lsSSR[i][j]);
                atomRingCount[lsSSR[i][j]]++;
            }
        }

        // set Terminal Atoms
        BitSet terminalA = new BitSet();
        // Counts the neighbours of atom i that have more than one neighbour themselves. For
        // example, a carbon bonded to three hydrogens and one carbon that carries further bonds
        // has nnSingle 1 and is marked, while a carbon between two heavy atoms has nnSingle 2 and
        // is not.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (!ringatoms.get(i) && cTab[i].length > 1) {
                int nnSingle = 0;
                for (int j = 0; j < cTab[i].length; j++) {
                    if (cTab[cTab[i][j]].length > 1) {
                        nnSingle++;
                    }
                }
                if (nnSingle <= 1) { // -C(=C-)H3 is not a Terminal group
                    terminalA.set(i);
                }
            }
        }

        // Angles are grouped by their middle atom below. The grouping relies on all angles with
        // the same centre being adjacent, as run() emits them centre by centre and
        // getInternalsForType keeps that order.
        InternalCoordinate[] angles = ics.getInternalsForType(2);

        // collects the angles around the current center atom
        GeneralCombinedInternal qTmp = new GeneralCombinedInternal(cq.getCartesianCoordinates());
        // Needed before the hybridization states are read in the three-neighbour branch.
        mol.calcHybridization();
        int iCenter = -1;
        for (int i = 0; i < angles.length; i++) {
            int centerIndex = angles[i].getAtomIndeces()[1];
            int end1 = angles[i].getAtomIndeces()[0];
            int end3 = angles[i].getAtomIndeces()[2];

            // An angle whose two end atoms are bonded to each other, as in a three-membered ring,
            // takes no part in any group.
            if (bTab.getBondIndex(end1, end3) == -1) {
                if (iCenter == -1) {
                    iCenter = centerIndex;
                }

                if (centerIndex == iCenter) {
                    qTmp.add(angles[i], 0.0);
                }

                // A group is closed when the centre changes or when the last angle is reached. On
                // a change of centre, angle i is not yet in qTmp; it starts the next group when
                // qTmp is reset at the end of this block.
                if (centerIndex != iCenter || i == angles.length - 1) {
                    // Covers a final angle whose centre differs from the group just closed: no
                    // later pass would handle it, so it is added alone when its centre is not a
                    // ring atom.
                    if (!ringAtoms.get(centerIndex) && centerIndex != iCenter && i == angles.length - 1) {
                        cq.addInternalCoordinate(angles[i]);
                    }

                    // The closed group's angles, in the order they were added; nAng is how many
                    // there are, such as 6 for a centre with four neighbours.
                    InternalCoordinate[] localAng = qTmp.getComponentInternals();
                    int nAng = localAng.length;

                    // Loner
                    if( nAng == 1 && !ringAtoms.get(iCenter)){
                        cq.addInternalCoordinate(localAng[0]);
                    }

                    BitSet ringAng = new BitSet();      // Atoms in a ring
                    BitSet chainAng = new BitSet();     // Atoms in an aliphatic chain
                    IntVector r = new IntVector();      // Central Atoms in a ring
                    IntVector chain = new IntVector();  // Central Atoms in a chain
                    {
                        // Every angle in the group has iCenter as its middle atom, so chain ends
                        // up holding only iCenter, once per angle, when iCenter is neither a ring
                        // atom nor a marked terminal centre.
                        for (int j = 0; j < localAng.length; j++) {
                            int innerIndex = localAng[j].getAtomIndeces()[1];
                            int atom1 = localAng[j].getAtomIndeces()[0];
                            int atom3 = localAng[j].getAtomIndeces()[2];
                            if (!ringAtoms.get(innerIndex) && !terminalA.get(innerIndex)) { // Not a ring and not Terminal
                                chain.add(innerIndex);
                            }
                        }

                        for (int j = 0; j < localAng.length; j++) {
                            int atom1 = localAng[j].getAtomIndeces()[0];
                            int atom3 = localAng[j].getAtomIndeces()[2];
                            // ringAng marks angle j when the centre and both end atoms are ring
                            // atoms; chainAng marks it when the centre is in chain and each end is
                            // in chain or is a marked terminal centre.
                            if (ringAtoms.get(iCenter) && ringAtoms.get(atom1) && ringAtoms.get(atom3)) {
                                ringAng.set(j);
                            }
                            if (chain.contains(iCenter) &&
                                    (chain.contains(atom1) || terminalA.get(atom1)) &&
                                    (chain.contains(atom3) || terminalA.get(atom3))) {
                                chainAng.set(j);
                            }
                        }
                    }


                    // Four neighbours give C(4,2) = 6 angles, so this branch sees exactly one
                    // angle per pair of neighbours.
                    if (nAng == 6 && cTab[iCenter].length == 4) { // four neighbours, six angles
                        int[] atoms = qTmp.getAtomIndeces();

                        for (int j = 0; j < atoms.length; j++) {
                            if (ringAtoms.get(atoms[j])) {
                                r.add(atoms[j]);
                            }

                            if (!ringAtoms.get(atoms[j]) && cTab[atoms[j]].length > 1) {
                                chain.add(atoms[j]);
                            }
                        }

                        // rc counts the marked angles. With none, or with more than one, the
                        // umbrella combinations below are built. Exactly one ring angle also
                        // satisfies the CH2 test further down, so a group with one ring and one
                        // chain angle (rc 2) enters both blocks.
                        int rc = ringAng.cardinality() + chainAng.cardinality();
                        if (rc == 0 || rc > 1) {
                            // -CH3   Ambrella!
                            int joint = atoms[0];
                            for (int j = 0; j < atoms.length; j++) {
                                if (cTab[atoms[j]].length > 1) {
                                    joint = atoms[j];
                                    break;
                                }
                            }

                            // The joint is the first end atom, scanning the angles in order, that
                            // has more than one neighbour; if every end is a one-neighbour atom,
                            // as for a CH4-like centre, atoms[0] is kept.
                            joint = atoms[0];
                            for (int j = 0; j < localAng.length; j++) {
                                int atom1 = localAng[j].getAtomIndeces()[0];
                                int atom3 = localAng[j].getAtomIndeces()[2];

                                if(cTab[atom1].length > 1){
                                    joint = atom1;
                                    break;
                                } else if (cTab[atom3].length > 1){
                                    joint = atom3;
                                    break;
                                }
                            }

                            // When the joint is one of the four neighbours, exactly three of the
                            // six angles have it as an end, so the first three slots of ch3 below
                            // get the angles at the joint and the last three get the opposite
                            // ones.
                            BitSet ambrella = new BitSet(localAng.length);
                            for (int j = 0; j < localAng.length; j++) {
                                int atom1 = localAng[j].getAtomIndeces()[0];
                                int atom3 = localAng[j].getAtomIndeces()[2];
                                if (atom1 == joint || atom3 == joint) {
                                    ambrella.set(j);
                                }
                            }

                            // angles touching the joint first, then the rest
                            int[] ch3Ang = new int[localAng.length];
                            int j = -1;
                            int ij = 0;
                            // Walks the set bits in ascending order, advancing j past each one
                            // before the next nextSetBit lookup.
                            for (j++, j = ambrella.nextSetBit(j); j != -1; j++, j = ambrella.nextSetBit(j)) {
                                ch3Ang[ij] = j;
                                ij++;
                            }
                            j = -1;
                            int ia = 0;
                            // Fills the remaining slots with the unset indices in ascending order;
                            // the inner empty loop skips ia past the set bits.
                            for (; ij < localAng.length; ij++) {
                                for (; ambrella.get(ia); ia++);
                                ch3Ang[ij] = ia;
                                ia++;
                            }

                            InternalCoordinate[] ch3 = new InternalCoordinate[localAng.length];
                            for (int k = 0; k < ch3.length; k++) {
                                ch3[k] = localAng[ch3Ang[k]];
                            }

                            // Five combinations over the six ordered angles. k=0 takes the three
                            // opposite angles minus the three angles at the joint. k=1 and k=2 are
                            // the (2,-1,-1) and (1,-1) patterns on slots 3 to 5, and k=3 and k=4
                            // are the same patterns on slots 0 to 2. All coefficients are scaled
                            // by the final normalisation pass.
                            for (int k = 0; k < 5; k++) {
                                double[] coeff = new double[ch3.length];
                                switch (k) {
                                    case 0:
                                        coeff[0] = -1.0D;
                                        coeff[1] = -1.0D;
                                        coeff[2] = -1.0D;
                                        coeff[3] = 1.0D;
                                        coeff[4] = 1.0D;
                                        coeff[5] = 1.0D;
                                        break;
                                    case 1:
                                        coeff[3] = 2.0D;
                                        coeff[4] = -1.0D;
                                        coeff[5] = -1.0D;
                                        break;
                                    case 2:
                                        coeff[4] = 1.0D;
                                        coeff[5] = -1.0D;
                                        break;
                                    case 3:
                                        coeff[0] = 2.0D;
                                        coeff[1] = -1.0D;
                                        coeff[2] = -1.0D;
                                        break;
                                    case 4:
                                        coeff[1] = 1.0D;
                                        coeff[2] = -1.0D;
                                        break;
                                    default:
                                        System.err.println("Internal error in getCool.");
                                }

                                GeneralCombinedInternal qch3i = new GeneralCombinedInternal(ch3[0].getCartesianCoordinates(), ch3, coeff);
                                cq.addInternalCoordinate(qch3i);
                            }
                        }

                        // -CH2-: exactly one special (ring or chain) angle
                        if (ringAng.cardinality() == 1
                                || chainAng.cardinality() == 1 && ringAng.cardinality() * chainAng.cardinality() == 0) {
                            // Takes every unmarked angle in its original order; j walks localAng,
                            // while k is stepped back whenever a marked angle is skipped so that
                            // no slot is left empty.
                            InternalCoordinate[] ch2 = new InternalCoordinate[localAng.length - 1];
                            int j = 0;
                            for (int k = 0; k < ch2.length; k++) {
                                if (!chainAng.get(j) && !ringAng.get(j)) {
                                    ch2[k] = localAng[j];
                                    j++;
                                } else {
                                    j++;
                                    k--;
                                }
                            }

                            // angle between two terminal atoms goes first
                            for (int k = 0; k < ch2.length; k++) {
                                if (cTab[ch2[k].getAtomIndeces()[0]].length == 1
                                        && cTab[ch2[k].getAtomIndeces()[2]].length == 1 && k > 0) {
                                    InternalCoordinate tq = ch2[0];
                                    ch2[0] = ch2[k];
                                    ch2[k] = tq;
                                }
                            }

                            // k=0 weights slot 0 by 4 against the other four angles. k=1 to k=3
                            // are sign patterns over slots 1 to 4 with two +1 and two -1 entries
                            // each, so each sums to zero. The VLength test only drops an all-zero
                            // vector.
                            for (int k = 0; k < 4; k++) {
                                double[] coeff = new double[ch2.length];
                                switch (k) {
                                    case 0:
                                        coeff[0] = 4.0D;
                                        coeff[1] = -1.0D;
                                        coeff[2] = -1.0D;
                                        coeff[3] = -1.0D;
                                        coeff[4] = -1.0D;
                                        break;
                                    case 1:
                                        coeff[1] = 1.0D;
                                        coeff[2] = 1.0D;
                                        coeff[3] = -1.0D;
                                        coeff[4] = -1.0D;
                                        break;
                                    case 2:
                                        coeff[1] = 1.0D;
                                        coeff[2] = -1.0D;
                                        coeff[3] = -1.0D;
                                        coeff[4] = 1.0D;
                                        break;
                                    case 3:
                                        coeff[1] = 1.0D;
                                        coeff[2] = -1.0D;
                                        coeff[3] = 1.0D;
                                        coeff[4] = -1.0D;
                                        break;
                                    default:
                                        System.err.println("Internal error in getCool/CH2.");
                                }

                                if (JLinAlg.VLength(coeff) != 0.0D) {
                                    GeneralCombinedInternal qch2i = new GeneralCombinedInternal(ch2[0].getCartesianCoordinates(), ch2, coeff);
                                    cq.addInternalCoordinate(qch2i);
                                }
                            }

                            // The single chain angle, left out of ch2, is also kept as a
                            // coordinate of its own.
                            if (chainAng.cardinality() == 1) {
                                cq.addInternalCoordinate(localAng[chainAng.nextSetBit(0)]);
                            }
                        }
                    }

                    if (nAng == 3 && cTab[iCenter].length == 3) { // three neighbours, three angles
                        // specAng is the union of ring and chain marks over the three angles, so
                        // it can hold at most three bits, at indices 0 to 2.
                        BitSet specAng = (BitSet)ringAng.clone();
                        specAng.or(chainAng);
                        InternalCoordinate[] nh2 = new InternalCoordinate[localAng.length];
                        int ni = 0;
                        {
                            // Reduces the marks to exactly one leading angle. Two marks are
                            // inverted to the single unmarked one (for example {0,1} becomes {2});
                            // three marks are cleared and bit 0 is set; no mark also sets bit 0.
                            if (specAng.cardinality() == 2) {
                                specAng.flip(0, 3);   // invert the Bis
                            }

                            if (specAng.cardinality() == 3) {
                                specAng.flip(0, 3);
                                specAng.set(0); // no matter
                            }

                            if (specAng.cardinality() == 0) {
                                specAng.set(0); // no matter
                            }

                            if (specAng.cardinality() != 1) {
                                throw new UnsupportedOperationException("Consistency error in getCoolInternals.NH2");
                            }
                        }
                        // special angle first, then the rest
                        for (int j = 0; j < localAng.length; j++) {
                             if (specAng.get(j)) {
                                nh2[ni] = localAng[j];
                                ni++;
                             }
                        }

                        for (int j = 0; j < localAng.length; j++) {
                            if (!specAng.get(j)) {
                                nh2[ni] = localAng[j];
                                ni++;
                            }
                        }
                        if (mol.getAtom(iCenter).getHybridizationState() != 3) {
                        }

                        // For example, an atom shared by two fused rings has atomRingCount 2;
                        // unless its hybridization state is 3, it gets only the difference of the
                        // two unmarked angles, as coefficients (0, 1, -1).
                        if (atomRingCount[iCenter] >= 2 && mol.getAtom(iCenter).getHybridizationState() != 3) {
                            // Faltenwurf
                            double[] coeff = new double[]{0.0D, 1.0D, -1.0D};
                            GeneralCombinedInternal qnh2i = new GeneralCombinedInternal(nh2[0].getCartesianCoordinates(), nh2, coeff);
                            cq.addInternalCoordinate(qnh2i);
                        } else {// NH2
                            // Centres in fewer than two rings start at k=1, so only the (0, 1, -1)
                            // difference is added. A centre in two or more rings that reaches this
                            // branch gets kSt 2, so the loop adds nothing.
                            int kSt = 0;
                            if (atomRingCount[iCenter] < 2) {
                                kSt = 1;
                            } else {
                                kSt = 2;
                            }

                            // sym/asym
                            for (int k = kSt; k < 2; k++) {
                                double[] coeff = new double[nh2.length];
                                switch (k) {
                                    case 0:
                                        coeff[0] = 2.0D;
                                        coeff[1] = -1.0D;
                                        coeff[2] = -1.0D;
                                        break;
                                    case 1:
                                        coeff[1] = 1.0D;
                                        coeff[2] = -1.0D;
                                        break;
                                    default:
                                        System.err.println("Internal error in getCool/NH2.");
                                }

                                GeneralCombinedInternal qnh2i = new GeneralCombinedInternal(nh2[0].getCartesianCoordinates(), nh2, coeff);
                                cq.addInternalCoordinate(qnh2i);
                            }

                            // Finds the neighbour that is not in the leading angle. With
                            // neighbours n0, n1, n2 and nh2 = (n0,c,n1), (n0,c,n2), (n1,c,n2), the
                            // walk adds n0 and n2, then n1, then meets n2 again and stops, so at =
                            // n2 and ind = (n0, c, n1, n2).
                            if (atomRingCount[iCenter] < 2) {
                                int at = -1;
                                IntVector iv = new IntVector();

                                for (int j = 1; j < nh2.length; j++) {
                                    int[] atoms = nh2[j].getAtomIndeces();
                                    for (int k = 0; k < atoms.length; k++) {
                                        at = atoms[k];

                                        if (at != iCenter) { // no self-bond
                                            if (iv.contains(at)) {
                                                break;
                                            }

                                            iv.add(at);
                                        }
                                    }
                                }

                                int[] ind = new int[]{nh2[0].getAtomIndeces()[0], nh2[0].getAtomIndeces()[1], nh2[0].getAtomIndeces()[2], at};

                                if (atomRingCount[iCenter] < 2) {
                                    InternalCoordinate outq = new InternalOutOfPlaneAngle(nh2[0].getCartesianCoordinates(), ind);
                                    cq.addInternalCoordinate(outq);
                                }
                            }
                        }

                        qTmp = new GeneralCombinedInternal(cq.getCartesianCoordinates());
                        iCenter = centerIndex;
                        qTmp.add(angles[i], 0.0D);
                    }

                    // Starts the next group with angle i as its first member and i's centre as
                    // iCenter.
                    qTmp = new GeneralCombinedInternal(cq.getCartesianCoordinates());
                    qTmp.add(angles[i], 0.0D);
                    iCenter = angles[i].getAtomIndeces()[1];
                }
            }
        }

        // Aromaten
        if (coolAromatic) {
            int maxAromatic = 7;
            int aromatization = 1;
            // The first array returned holds rings as atom-index lists; the code below treats
            // neighbouring entries, with wrap-around, as bonded.
            int[][] arr = mol.getAromaticAndAliphaticRings(aromatization, true, true, maxAromatic, Integer.MAX_VALUE)[0];
            IntVector iv = new IntVector();
            int lDih = 4;
            for (int j = 0; j < arr.length; j++) {
                int l = arr[j].length;
                InternalCoordinate[] rdql = new InternalCoordinate[l];
                InternalCoordinate[] rdqal = new InternalCoordinate[l];
                // For each position, builds the dihedral over four consecutive ring atoms and the
                // bond angle over the first three of them, wrapping with modulo l. In a six-ring
                // a0 to a5, position 4 gives dihedral (a4,a5,a0,a1) and angle (a4,a5,a0).
                for (int pos = 0; pos < arr[j].length; pos++) {//for each atom go through the ring
                    iv.clear();
                    iv.add(arr[j][pos]);
                    int idxNext = pos + 1;
                    iv.add(arr[j][idxNext % l]);
                    idxNext++;
                    iv.add(arr[j][idxNext % l]);
                    idxNext++;
                    iv.add(arr[j][idxNext % l]);

                    int[] idx = iv.toArray();
                    int[] idxa = new int[]{idx[0], idx[1], idx[2]};
                    InternalCoordinate rdq = new InternalDihedralAngle(cartesians, idx);
                    InternalCoordinate rdqa = new InternalBondAngle(cartesians, idxa);
                    rdql[pos] = rdq;
                    rdqal[pos] = rdqa;
                }

                // cosine and sine combinations of the ring dihedrals and angles
                int m = l/2;
                int count = 0;
                double[][] c  = new double[m][l];
                double[][] si = new double[m][l];
                for(int s = 1; s < m; s++){
                    for(int k = 0; k < l; k++){
                        c [count][k] = Math.cos(k*(s+1)*2*Math.PI/l);
                    }
                    GeneralCombinedInternal rq = new GeneralCombinedInternal(cartesians, rdql, c [count]);
                    cq.addInternalCoordinate(rq);
                    rq = new GeneralCombinedInternal(cartesians, rdqal, c[count]);
                    cq.addInternalCoordinate(rq);
                    if(++count == m) break;
                    for(int k = 0; k < l; k++){
                        c [count][k] = Math.sin(k*(s+1)*2*Math.PI/l);
                    }
                    rq = new GeneralCombinedInternal(cartesians, rdql, c [count]);
                    cq.addInternalCoordinate(rq);
                    rq = new GeneralCombinedInternal(cartesians, rdqal, c[count]);
                    cq.addInternalCoordinate(rq);
                    if(++count == m) break;
                }
            }
        }


        // rotation of terminal groups around the bond to their neighbour
        if (terminator) {
            // Gathers, without repeats, every atom that has a one-neighbour atom attached; these
            // are the candidate rotor centres.
            IntVector terminalCenters = new IntVector();

            for (int i = 0; i < mol.getAtomCount(); i++) {
                if (cTab[i].length == 1) {
                    int c = cTab[i][0];
                    if (!terminalCenters.contains(c)) {
                        terminalCenters.add(cTab[i][0]);
                    }
                }
            }
            int[] pTerminals = terminalCenters.toArray();
            terminalCenters.clear();
            for (int i = 0; i < pTerminals.length; i++) {
                int iC1 = pTerminals[i];
                int[] iC1List = cTab[iC1];
                IntVector terminals1 = new IntVector();
                IntVector terminals2 = new IntVector();
                int iC2 = -1;
                int tType = -1;

                // One-neighbour atoms of the same atomic number as the first such atom found go to
                // terminals1; any other neighbour becomes iC2, and a second such neighbour resets
                // iC2 to -1 and stops the scan. For a CH3 bonded to a carbon, terminals1 holds the
                // three hydrogens and iC2 is that carbon.
                for (int j = 0; j < iC1List.length; j++) {
                    if (cTab[iC1List[j]].length < 2 && (tType == -1 || mol.getAtom(iC1List[j]).getAtno() == tType)) {
                        if (terminals1.size() == 0) {
                            tType = mol.getAtom(iC1List[j]).getAtno();
                        }
                        terminals1.add(iC1List[j]);
                    } else {
                        // more than one other neighbour: skip this center
                        if (iC2 != -1) {
                            iC2 = -1;
                            break;
                        } else {
                            iC2 = iC1List[j];
                        }
                    }
                }

                // A rotor needs one non-terminal partner and at least two like terminals; the
                // dihedrals run from each terminal through iC1 and iC2 to each other neighbour of
                // iC2.
                if (iC2 != -1 && terminals1.size() > 1) {
                    for (int j = 0; j < cTab[iC2].length; j++) {
                        if (cTab[iC2][j] != iC1) {
                            terminals2.add(cTab[iC2][j]);
                        }
                    }
                    // nDih counts every terminal-partner pair. Each dihedral that is kept gets
                    // weight 1/nDih, so the weights sum to less than 1 when some are skipped,
                    // until the final normalisation rescales them.
                    int nDih = terminals1.size() * terminals2.size();
                    if( nDih == 0 ) continue; // Nr of Dihedrals
                    DoubleVector cV = new DoubleVector();
                    Vector<InternalCoordinate> rotV = new Vector<InternalCoordinate>();//dih Dihedrals
                    InternalCoordinate[] rot = new InternalDihedralAngle[nDih];

                    double[] coeff = new double[rot.length];
                    int[] ind = new int[4];
                    int r = 0;
                    for(int j = 0; j < terminals1.size(); j++) {
                        int[] ind1 = new int[]{terminals1.get(j), iC1, iC2};
                        // A terminal whose angle across iC1 to iC2 lies within 0.1 pi of the
                        // linear limit contributes no dihedrals at all.
                        if( new InternalBondAngle(cartesians, ind1).getValue() >= linearBondAngleLimit - Math.PI*0.1 ){
                            continue;
                        }
                        for(int j2 = 0; j2 < terminals2.size(); j2++){
                        ind = new int[4];
                        ind[0] = terminals1.get(j);
                        ind[1] = iC1;
                        ind[2] = iC2;
                        ind[3] = terminals2.get(j2);

                        int[] ind2 = new int[]{ind[1], ind[2], ind[3]};
                        double lb = 0.0;
                        // The same margin is applied to the angle at iC2 towards each outer
                        // neighbour; only that pair is dropped.
                        if( (lb = new InternalBondAngle(cartesians, ind2).getValue()) >= linearBondAngleLimit - Math.PI*0.1 ){
                            // nearly linear bond angle
                            continue;
                        }

                        rotV.addElement(new InternalDihedralAngle(cartesians, ind));

                        cV.add(1.0D / nDih);
                        r++;
                        }
                    }
                    // rot and coeff are rebuilt from the dihedrals actually kept, so their lengths
                    // match.
                    rot = new InternalCoordinate[rotV.size()];
                    rotV.toArray(rot);
                    coeff = cV.toArray();

// all dihedrals may have been skipped
if( rot.length > 0 && rot[0] != null ){
                    GeneralCombinedInternal q = new GeneralCombinedInternal(rot[0].getCartesianCoordinates());
                    q.setComponentInternals(rot);
                    q.setComponentCoefficients(coeff);
                    cq.addInternalCoordinate(q);
}
                }
            }
        }

        // Every type-8 entry, which the code treats as a combined coordinate, has
        // normalizeCoefficients called on it. The objects are shared, so the array returned next
        // holds the normalised coefficients.
        InternalCoordinate[] q = cq.getInternalCoordinates();

        for (int i = 0; i < q.length; i++) {
            if (q[i].getType() == 8) {
                GeneralCombinedInternal ciq = (GeneralCombinedInternal)q[i];
                ciq.normalizeCoefficients();
            }
        }

        return cq.getInternalCoordinates();
    }

    @Override
    public void run() {
if(movingAtoms != null){
}
        // Generation reads the connectivity table and bond list of the molecule, so a molecule is
        // required.
        if (m == null) {
            throw new UnsupportedOperationException("Cannot define internal coordinates for null molecule.");
        }

        // Empties the list, the map and the caches first, so calling run() again does not append
        // duplicates.
        setValidDefinition(false);

        MolBond[] bonds = m.getBondArray();

        // Bindungsstreckungen
        if (isBondStretchEnabled()) {
            for (int i = 0; i < bonds.length; i++) {
                int[] indeces = new int[] {m.indexOf(bonds[i].getAtom1()), m.indexOf(bonds[i].getAtom2())};
                // When movingAtoms is null or moveAll is set, move is already true, and ||
                // short-circuits so movingAtoms.get is never reached. Otherwise a bond is kept if
                // either of its atoms moves.
                boolean move = movingAtoms == null || moveAll;
                move = move || movingAtoms.get(indeces[0]) || movingAtoms.get(indeces[1]);
                if(move){
                    InternalBondLength qbl = new InternalBondLength(getCartesianCoordinates(), indeces);
                    internalCoordVector.addElement(qbl);
                }
            }
        }
        int[][] cTab = m.getCtab();
        // Bindungswinkel
        if (isBondAngleEnabled()) {
            // Each atom i gets one angle for every unordered pair of its neighbours, with the
            // earlier table entry first: three neighbours give 3 angles and four give 6.
            for (int i = 0; i < cTab.length; i++) {
                for (int j = 0; j < cTab[i].length; j++) {
                    int first = cTab[i][j];
                    for (int k = j + 1; k < cTab[i].length; k++) {
                        int third = cTab[i][k];
                        int[] indeces = new int[] {first, i, third};
                        boolean move = movingAtoms == null || moveAll;
                        move = move || movingAtoms.get(indeces[0]) || movingAtoms.get(indeces[1]) || movingAtoms.get(indeces[2]);
                        if(move){
                            InternalCoordinate qba = new InternalBondAngle(getCartesianCoordinates(), indeces);
                            // An angle above the linear limit is replaced by a cosine angle over
                            // the same atoms. Without cosine angles run() throws here, leaving the
                            // definition invalid and the list partly filled.
                            if( qba.getValue() > getLinearBendLimit() ){
                                if (!isCosAngleEnabled()) {
                                    throw new UnsupportedOperationException("Linear bend I and II has not been implemented yet, enable cosAngle instead.");
                                }
                                qba = new InternalCosAngle(getCartesianCoordinates(), indeces);
                            }

                            internalCoordVector.addElement(qba);
                        }
                    }
                }
            }
        }
        if (isOutOfPlaneEnabled()) {
            // out-of-plane angles
            for (int i = 0; i < cTab.length; i++) {
                // A three-neighbour atom gets up to three out-of-plane coordinates, one for each
                // neighbour in the last slot: (n0,i,n1,n2), (n0,i,n2,n1) and (n1,i,n2,n0). moveAll
                // is not read here; the first needs any of its four atoms moving and the other two
                // need all four.
                if (cTab[i].length == 3) { // atoms with three neighbours
                    int first = cTab[i][0];
                    int second = cTab[i][1];
                    int third = cTab[i][2];
                    int[] indeces = new int[] {first, i, second, third};
                    InternalOutOfPlaneAngle oopb = null;
                    boolean move = movingAtoms == null ;
                    move = move || movingAtoms.get(indeces[0]) || movingAtoms.get(indeces[1]) || movingAtoms.get(indeces[2])|| movingAtoms.get(indeces[3]);
                    if(move){
                        oopb = new InternalOutOfPlaneAngle(getCartesianCoordinates(), indeces);
                        internalCoordVector.addElement(oopb);
                    }

                    indeces = new int[4];
                    indeces[0] = first;
                    indeces[1] = i;
                    indeces[2] = third;
                    indeces[3] = second;
                    move = movingAtoms == null ;
                    move = move || movingAtoms.get(indeces[0]) && movingAtoms.get(indeces[1]) && movingAtoms.get(indeces[2])&&
                        movingAtoms.get(indeces[3]);
                    if(move){
                        oopb = new InternalOutOfPlaneAngle(getCartesianCoordinates(), indeces);
                        internalCoordVector.addElement(oopb);
                    }
                    indeces = new int[4];
                    indeces[0] = second;
                    indeces[1] = i;
                    indeces[2] =  third;
                    indeces[3] = first;
                    move = movingAtoms == null ;
                    move = move  || movingAtoms.get(indeces[0]) && movingAtoms.get(indeces[1]) && movingAtoms.get(indeces[2])&&
                        movingAtoms.get(indeces[3]);
                    if(move){
                        oopb = new InternalOutOfPlaneAngle(getCartesianCoordinates(), indeces);
                        internalCoordVector.addElement(oopb);
                    }

                }
            }
        }
// Bindungsdrillung
        if (isDihedralEnabled()) {
            // Dihedrals (ja, first, second, ka) are built around each bond, for every neighbour of
            // each end other than the opposite end; ja != ka leaves out three-ring loops. For
            // example, an ethane C-C bond with three hydrogens on each carbon gives 9.
            for (int i = 0; i < bonds.length; i++) {
                int first = m.indexOf(bonds[i].getAtom1());
                int second = m.indexOf(bonds[i].getAtom2());
                for (int j = 0; j < cTab[first].length; j++) {
                    int ja = cTab[first][j];
                    for (int k = 0; k < cTab[second].length; k++) {
                        int ka = cTab[second][k];
                        if (ja != ka && ja != second && ka != first) {
                            int[] indeces = new int[] {ja, first, second, ka};
                            Boolean  move = movingAtoms == null || moveAll;
                            // With a moving set and moveAll off, a dihedral is kept only when all
                            // four of its atoms move.
                            move = move || (movingAtoms.get(indeces[0]) && movingAtoms.get(indeces[1]) && movingAtoms.get(indeces[2]) &&
                                movingAtoms.get(indeces[3]));
                            if(move){
                                int[] ind1 = new int[]{ja, first, second};
                                int[] ind2 = new int[]{first, second, ka};

                                // skip dihedrals over nearly linear bond angles
                                if( new InternalBondAngle(getCartesianCoordinates(), ind1).getValue() >= linearBondAngleLimit
                                    || new InternalBondAngle(getCartesianCoordinates(), ind2).getValue() >= linearBondAngleLimit){
                                    continue;
                                }
                                InternalDihedralAngle qd = new InternalDihedralAngle(getCartesianCoordinates(), indeces);
                                internalCoordVector.addElement(qd);
                            }
                        }
                    }
                }
            }
        }

        // The definition is marked valid only once every enabled loop has finished.
        setValidDefinition(true);
    }


    /**
     * This method generates a unique key for the given internal coordinate.
     *
     * @param q the internal which is a key is requested for
     * @return the unique key string
     */
    public static String getKeyForInternalCoordinate(InternalCoordinate q) {
        // The key is the type followed by the atom indices, reordered so that the same coordinate
        // written in reverse maps to the same string. Type 1 sorts its pair, and types 2 and 6 put
        // the smaller end atom first; for example, type 2 over (5,2,3) becomes "2 3 2 5".
        String key = Integer.toString(q.getType());
       // id of Atoms in angle bond/dih
        int[] indx = new int[q.getAtomIndeces().length];
        for (int i = 0; i < indx.length; i++) {
            indx[i] = q.getAtomIndeces()[i];
        }
        switch (q.getType()) {
            case 1:
                if (indx[0] > indx[1]) {
                    int ii = indx[0];
                    indx[0] = indx[1];
                    indx[1] = ii;
                }
                break;
            case 2:
                if (indx[0] > indx[2]) {
                    int ii = indx[0];
                    indx[0] = indx[2];
                    indx[2] = ii;
                }
                break;
            case 3:
                // The quadruple is reversed when its middle pair is descending, so (7,4,2,1) is
                // keyed as (1,2,4,7).
                if (indx[1] > indx[2]) {
                    int ii = indx[0];
                    indx[0] = indx[3];
                    indx[3] = ii;
                    ii = indx[1];
                    indx[1] = indx[2];
                    indx[2] = ii;
                }
            case 8:
                GeneralCombinedInternal cq = null;
                try{
                    cq = (GeneralCombinedInternal)q;
                } catch( Exception e ){
                    break;
                }
                // A combined coordinate's key also holds each coefficient and the type of its
                // first component, so two combinations over the same atoms with different weights
                // get different keys.
                double[] c = cq.getComponentCoefficients();
                for(int i=0; i<c.length; i++){
                    key += " " + c[i];
                }
                key += " " + cq.getComponentInternals()[0].getType();
                break;
            case 6:
                if (indx[0] > indx[2]) {
                    int ii = indx[0];
                    indx[0] = indx[2];
                    indx[2] = ii;
                }
                break;
            default:
                break;
        }

        for (int i = 0; i < indx.length; i++) {
            key += " " + indx[i];
        }
        return key;
    }

    /**
     * Search by key. Currently always returns an empty array.
     * @param searchKey the search key, as given by {@link #getKeyForInternalCoordinate}
     * @return an empty array
     */
    public InternalCoordinate[] findInternals(String searchKey) {
        Vector<InternalCoordinate> qv = new Vector<InternalCoordinate>();
        // The call still triggers run() and rebuilds the map when needed, even though nothing is
        // searched.
        getInternalCoordinateHashMap();
        if (internalCoordHashMap == null) {
        }

        InternalCoordinate[] qa = new InternalCoordinate[qv.size()];
        return (InternalCoordinate[])qv.toArray(qa);
    }

    /**
     * Search by coordinate type and atoms. Currently always returns an empty array.
     * @param coordType the type of the coordinate(s).
     * @param idx the list of atom indeces which should be included in the coordinates.
     * @return an empty array
     */
    public InternalCoordinate[] findInternals(int coordType, int[] idx) {
        Vector<InternalCoordinate> qv = new Vector<InternalCoordinate>();

        InternalCoordinate[] qa = new InternalCoordinate[qv.size()];
        return (InternalCoordinate[])qv.toArray(qa);
    }

    /**
     * Returns the Cartesian coordinates of the system in a three-dimensional flat array.
     * @return the Cartesian coordinates (x, y, z per atom)
     */
    public double[] getCartesianCoordinates() {
        return cartesianCoordinates;
    }

    /**
     * Sets the Cartesian coordinates of the system.
     * @param cartesianCoordinates the new Cartesian coordinates
     */
    public void setCartesianCoordinates(double[] cartesianCoordinates) {
        // Each coordinate is given the argument array itself, not the field. When the definition
        // is stale, nothing is pushed, and run() later builds from getCartesianCoordinates().
        setValidBMatrix(false);
        this.cartesianCoordinates = JLinAlg.VectCopy(cartesianCoordinates, this.cartesianCoordinates);
        if (isValidDefinition()) {
            InternalCoordinate[] q = getInternalCoordinates();
            for (int i = 0; i < q.length; i++) {
                q[i].setCartesianCoordinates(cartesianCoordinates);
            }
        }
    }

    /**
     * Gets the array containing the masses of the atoms of the system.
     * @return the array containing the masses, or <code>null</code> if not set
     */
    public double[] getMasses() {
        return masses;
    }

    /**
     * Sets the masses of the atoms of the system.
     * @param masses the double array containing the masses of the atoms of the system.
     */
    public void setMasses(double[] masses) {
        // The B matrix depends on the masses only when mass weighting is on, so only then is it
        // invalidated.
        if (massWeighted) {
            setValidBMatrix(false);
        }
        this.masses = masses;
    }

    /**
     * If the B matrix needs recalculation, then this method returns <code>false</code>.
     * @return <code>true</code> if the B matrix is valid.
     */
    private boolean isValidBMatrix() {
        return validBMatrix;
    }

    /**
     * If the B matrix needs recalculation, the {@link #isValidBMatrix} method returns
     * <code>false</code>.
     * @param validBMatrix whether the B matrix is valid
     */
    protected void setValidBMatrix(boolean validBMatrix) {
        this.validBMatrix = validBMatrix;
    }

    /**
     * Returns a new array on each call, but it holds the same coordinate objects as the list;
     * run() is called first if the definition is stale.
     */
    public InternalCoordinate[] getInternalCoordinates() {
        if (!isValidDefinition()) {
            run();
        }
        InternalCoordinate[] internals = new InternalCoordinate[internalCoordVector.size()];
        internalCoordVector.toArray(internals);
        return internals;
    }

    public InternalCoordinate[] getInternalsForType(int type) {
        if (!isValidDefinition()) {
            run();
        }

        // Two passes over the list, one to count matches and one to fill an array of exactly that
        // size, keeping list order.
        int counter = 0;

        for (InternalCoordinate q : internalCoordVector) {
            if (q.getType() == type) {
                counter ++;
            }
        }

        InternalCoordinate[] internals = new InternalCoordinate[counter];

        counter = 0;

        for (InternalCoordinate q : internalCoordVector) {
            if (q.getType() == type) {
                internals[counter] = q;
                counter ++;
            }
        }

        return internals;
    }

    public HashMap getInternalCoordinateHashMap() {
        if (!isValidDefinition()) {
            run();
        }
        // The map is rebuilt whenever its size differs from the list. Coordinates that share a key
        // collapse to one entry, the later one, so in that case the sizes never match and the
        // rebuild repeats on each call.
        if (internalCoordHashMap == null || internalCoordHashMap.size() != internalCoordVector.size()) {
            internalCoordHashMap = new HashMap<String,InternalCoordinate>(internalCoordVector.size());
            for (int i = 0; i < internalCoordVector.size(); i++) {
                InternalCoordinate q = (InternalCoordinate)internalCoordVector.elementAt(i);
                internalCoordHashMap.put(getKeyForInternalCoordinate(q), q);
            }
        }
        return internalCoordHashMap;
    }

    /**
     * The definition is marked valid, so the getters use this list from now on instead of calling
     * run().
     */
    public void setInternalCoordinates(InternalCoordinate[] internalCoordinates) {
        internalCoordVector.clear();
        internalCoordVector.addAll(Arrays.asList(internalCoordinates));
        setValidBMatrix(false);
        setValidDefinition(true);
        closeAtoms = null;
        setValidDefinition(true);
    }

    public void addInternalCoordinate(InternalCoordinate q) {
        if (internalCoordHashMap != null) {
            // put returns the previous entry for the key; when one exists, q is not appended, and
            // the map entry for that key now refers to q.
            if( internalCoordHashMap.put(getKeyForInternalCoordinate(q), q) != null ){
                // coordinate with this key already present
                return;
            }
        }
        internalCoordVector.addElement(q);
        setValidBMatrix(false);
        // Marks the definition valid, so adding to a freshly loaded system stops the getters from
        // ever calling run().
        setValidDefinition(true);
    }

    public boolean removeInternalCoordinate(InternalCoordinate q) {
        // A stale definition holds no list to remove from, so this returns false without calling
        // run().
        if (!isValidDefinition()) {
            return false;
        }

        // Finds q by equals in the list first; failing that, it looks up and removes the entry
        // with q's key, and that stored object is what gets removed from the list.
        int idx = internalCoordVector.indexOf(q);
        if (idx < 0) {
            HashMap iCSHM = getInternalCoordinateHashMap();
            q = (InternalCoordinate)iCSHM.remove(getKeyForInternalCoordinate(q));
            if (q == null) {
                return false;
            }
        }
        idx = internalCoordVector.indexOf(q);
        // A key found in the map must also be in the list; otherwise this throws.
        if (idx < 0) {
            throw new RuntimeException("Internal consistency error in InternalCoordinateSystem.removeInternalCoordinate");
        }
        internalCoordVector.removeElementAt(idx);

        setValidBMatrix(false);

        closeAtoms = null;
        if (internalCoordHashMap != null) {
            internalCoordHashMap.remove(getKeyForInternalCoordinate(q));
        }

        return true;
    }

    public boolean replaceInternalCoordinate(InternalCoordinate originalCoordinate, InternalCoordinate newCoordinate) {
        if (!isValidDefinition()) {
            return false;
        }

        // The target is found by equals in the list first, then by key through the map; the new
        // coordinate takes the old one's slot, so row order is unchanged.
        int idx = internalCoordVector.indexOf(originalCoordinate);
        if (idx < 0) {
            HashMap iCSHM = getInternalCoordinateHashMap();
            originalCoordinate = (InternalCoordinate)iCSHM.get(getKeyForInternalCoordinate(originalCoordinate));
            if (originalCoordinate == null) {
                return false;
            }
        }
        idx = internalCoordVector.indexOf(originalCoordinate);

        internalCoordVector.setElementAt(newCoordinate, idx);

        if (internalCoordHashMap != null) {
            String key = getKeyForInternalCoordinate(originalCoordinate);
            internalCoordHashMap.remove(key);
            internalCoordHashMap.put(getKeyForInternalCoordinate(newCoordinate), newCoordinate);
        }

        if (idx < 0) {
            throw new RuntimeException("Internal consistency error in InternalCoordinateSystem.replaceInternalCoordinate");
        }


        setValidBMatrix(false);

        return true;
    }

    public boolean isMassWeighted() {
        return massWeighted;
    }

    public void setMassWeighted(boolean massWeighted) {
        // Ignored when there are neither masses nor a molecule to take them from; otherwise the B
        // matrix is invalidated only on an actual change.
        if (masses != null || m != null) {
            if (this.massWeighted != massWeighted) {
                setValidBMatrix(false);
               this.massWeighted = massWeighted;
            }
        }
    }

    public boolean isValidDefinition() {
        return validDefinition;
    }

    public BMatrixLine[] getBMatrix() {
        if (!isValidDefinition()) {
            run();
        }
        if (!isValidBMatrix() ) {
            // Mass weighting without explicit masses takes them from the molecule's atoms, indexed
            // like the coordinate array.
            if (massWeighted && masses == null) {
                if(m == null )
                    throw new UnsupportedOperationException("Cannot do mass weighting with no masses.");
                masses = new double[m.getAtomCount()];
                for(int i=0; i<masses.length; i++){
                    masses[i] = m.getAtom(i).getMass();
                }
            }
            // The line array is reused when its length still equals the list size.
            if (bMatrix == null || bMatrix.length != internalCoordVector.size()) {
                bMatrix = new BMatrixLine[internalCoordVector.size()];
            }
            InternalCoordinate[] qs = getInternalCoordinates();
            for (int i = 0; i < qs.length; i++) {
                InternalCoordinate q = qs[i];
                if(q == null ) System.err.println("Error in getBMatrix at " + i);
                bMatrix[i] = q.getBMatrixLine();
                double[] val = bMatrix[i].getLineArray();
                // A line whose vector length is at most 1e-8 is reported on stderr with the
                // coordinate and the molecule in sdf form; the line is still kept.
                if( JLinAlg.VLength(val) <= 1.0e-8 ){
                    System.err.println("Error in matrix B at " + i + ":");
                    System.err.println(q.toString());
                    System.err.println(m.toFormat("sdf"));
                }
                U.NaNCheck(bMatrix[i].getLineArray());
            }
            // Mass-weighting
            if (isMassWeighted()) {
                // Each line stores three entries per atom, in the order of its atomIndeces, so
                // entries 3j to 3j+2 are divided by the mass of the j-th atom.
                for (int i = 0; i < bMatrix.length; i++) {
                    for (int j = 0; j < bMatrix[i].atomIndeces.length; j++) {
                        int ia = bMatrix[i].atomIndeces[j];
                        double mass = getMasses()[ia];
                        bMatrix[i].lineElements[j * 3] /= mass;
                        bMatrix[i].lineElements[j * 3 + 1] /= mass;
                        bMatrix[i].lineElements[j * 3 + 2] /= mass;
                    }
                }
            }
        }
        return bMatrix;
    }

    public boolean isCosAngleEnabled() {
        return cosAngleEnabled;
    }

    /**
     * The definition is cleared only when the flag actually changes, so setting the current value
     * keeps the list.
     */
    public void setCosAngleEnabled(boolean cosAngleEnabled) {
        if (this.cosAngleEnabled != cosAngleEnabled) {
            setValidDefinition(false);
        }
        this.cosAngleEnabled = cosAngleEnabled;
    }

    public Molecule getM() {
        return m;
    }

    public void setM(Molecule m) {
        this.m = m;
        String mastr = null;
        // movingAtoms changes only when the property is present; otherwise any earlier set is
        // kept.
        if( (mastr = m.getProperty("MOVING_ATOMS")) != null ) {
            movingAtoms = StringConversionUtility.bitSetFromString( mastr );
        }
        // Atom i's location fills entries 3i to 3i+2; the array is allocated anew, so coordinates
        // built before this keep the old one.
        cartesianCoordinates = new double[3 * m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            DPoint3 xyz = m.getAtom(i).getLocation();
            cartesianCoordinates[i * 3] = xyz.x;
            cartesianCoordinates[i * 3 + 1] = xyz.y;
            cartesianCoordinates[i * 3 + 2] = xyz.z;
        }
        
        setValidDefinition(false);
    }

    protected void setValidDefinition(boolean validDefinition) {
        // Passing true only sets the flag; passing false also drops the list, the map, both
        // close-atom caches and the B matrix.
        if (!validDefinition) {
            internalCoordVector.clear();
            if (internalCoordHashMap != null) {
                internalCoordHashMap.clear();
            }
            closeAtoms = null;
            close14Atoms = null;
            bMatrix = null;
        }
        this.validDefinition = validDefinition;
    }

    /**
     * Returns the same field as getLinearBondAngleLimit.
     */
    public double getLinearBendLimit() {
        return linearBondAngleLimit;
    }

    /**
     * Built once per definition: atom sets linked through type 1 (both atoms) and types 2, 6 and 9
     * (the two end atoms). Type-8 entries are expanded into their components. For example, an
     * angle (3,1,4) sets bit 4 for atom 3 and bit 3 for atom 4.
     */
    public BitSet[] getCloseAtoms() {
        if (closeAtoms == null) {
            if (!validDefinition) {
                run();
            }
            closeAtoms = new BitSet[m.getAtomCount()];
            for (int i = 0; i < closeAtoms.length; i++) {
                closeAtoms[i] = new BitSet(m.getAtomCount());
            }
            for (InternalCoordinate q : internalCoordVector) {
                if (q.getType() != 8) {
                    setCloseBits(closeAtoms, q);
                } else {
                    CombinedInternalCoordinate c = (CombinedInternalCoordinate)q;
                    for (int i = 0; i < c.getComponentInternals().length; i++) {
                        q = c.getComponentInternals()[i];
                        setCloseBits(closeAtoms, q);
                    }
                }
            }
        }
        return closeAtoms;
    }

    /**
     * Each pair is set in both directions, so the sets stay symmetric.
     */
    private void setCloseBits(BitSet[] closeAtoms, InternalCoordinate q) {
        switch(q.getType()) {
            case 1: {
                int[] idx = q.getAtomIndeces();
                closeAtoms[idx[0]].set(idx[1]);
                closeAtoms[idx[1]].set(idx[0]);
                break;

            }
            case 2:
            case 6: {
                int[] idx = q.getAtomIndeces();
                closeAtoms[idx[0]].set(idx[2]);
                closeAtoms[idx[2]].set(idx[0]);
                break;
            }
            case 9: {
                int[] idx = q.getAtomIndeces();
                closeAtoms[idx[0]].set(idx[2]);
                closeAtoms[idx[2]].set(idx[0]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unlike getCloseAtoms, this does not call run(), so with a stale definition every set comes
     * out empty.
     */
    public BitSet[] getClose14Atoms() {
        if (close14Atoms == null) {
            close14Atoms = new BitSet[m.getAtomCount()];
            for (int i = 0; i < close14Atoms.length; i++) {
                close14Atoms[i] = new BitSet(m.getAtomCount());
            }
            for (InternalCoordinate q : internalCoordVector) {
                if (q.getType() != 8) {
                    setClose14Bits(close14Atoms, q);
                } else {
                    CombinedInternalCoordinate c = (CombinedInternalCoordinate)q;
                    for (int i = 0; i < c.getComponentInternals().length; i++) {
                        q = c.getComponentInternals()[i];
                        setClose14Bits(close14Atoms, q);
                    }
                }
            }
        }
        return close14Atoms;
    }

    private void setClose14Bits(BitSet[] closeAtoms, InternalCoordinate q) {
        int[] idx = q.getAtomIndeces();
        switch(q.getType()) {
            // Type 3 links its first and fourth atoms.
            case 3: {
                closeAtoms[idx[0]].set(idx[3]);
                closeAtoms[idx[3]].set(idx[0]);
                break;
            }

            // Each end atom is linked with every neighbour of the other end except the middle
            // atom. For (a,c,b), a is linked to each neighbour of b other than c, and b to each
            // neighbour of a other than c.
            case 6:
            {
                // Mesh
                for(int i=0; i<m.getCtab()[idx[2]].length; i++) {
                    int idxj = m.getCtab()[idx[2]][i];
                    if(idxj != idx[1]){
                        closeAtoms[idx[0]].set(idxj);
                        closeAtoms[idxj].set(idx[0]);
                    }
                }
                for(int i=0; i<m.getCtab()[idx[0]].length; i++) {
                    int idxj = m.getCtab()[idx[0]][i];
                    if(idxj != idx[1]){
                        closeAtoms[idx[2]].set(idxj);
                        closeAtoms[idxj].set(idx[2]);
                    }
                }
                break;
            }
            case 9: {
                // Mesh
                for(int i=0; i<m.getCtab()[idx[2]].length; i++) {
                    int idxj = m.getCtab()[idx[2]][i];
                    if(idxj != idx[1]){
                        closeAtoms[idx[0]].set(idxj);
                        closeAtoms[idxj].set(idx[0]);
                    }
                }
                for(int i=0; i<m.getCtab()[idx[0]].length; i++) {
                    int idxj = m.getCtab()[idx[0]][i];
                    if(idxj != idx[1]){
                        closeAtoms[idx[2]].set(idxj);
                        closeAtoms[idxj].set(idx[2]);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public static String monitor(int verboseLevel, InternalCoordinate q) {
        // Gives the coordinate's own text followed by its current value.
        String monOut = q.toString();
        monOut += " " + q.getValue();
        return monOut;
    }

    public static String monitor(int verboseLevel, InternalCoordinate q, double val) {
        String monOut = q.toString();
        monOut += " " + q.getValue()+ " " + val;
        return monOut;
    }

    /**
     * One line per coordinate in list order, with its text and current value, plus the matching
     * entry of val when it is given; a val whose length differs from the list makes it throw.
     */
    public static String monitor(String message, int verboseLevel, InternalCoordinateSystem iqs, double[] val) {
        String monOut = message + "\n";
        InternalCoordinate[] q = iqs.getInternalCoordinates();
        if (val != null && val.length != q.length) {
            throw new UnsupportedOperationException("Value array length mismatch in IntrnalCoordinateSystem monitor");
        }
        for (int i = 0; i < q.length; i++) {
            monOut += q[i].toString() + " " + q[i].getValue();
            if (val != null) {
                monOut += " " + val[i] + "\n";
            } else {
                monOut += "\n";
            }
        }
        return monOut;
    }

    public InternalCoordinate getInternalCoordinate(String key) {
        // The key must be built by getKeyForInternalCoordinate; the map is built, and run()
        // called, when needed.
        return (InternalCoordinate)getInternalCoordinateHashMap().get(key);
    }

    public boolean isDihedralEnabled() {
        return dihedralEnabled;
    }

    public void setDihedralEnabled(boolean dihedralEnabled) {
        if (this.dihedralEnabled != dihedralEnabled) {
            setValidDefinition(false);
        }
        this.dihedralEnabled = dihedralEnabled;
    }

    public boolean isOutOfPlaneEnabled() {
        return outOfPlaneEnabled;
    }

    public void setOutOfPlaneEnabled(boolean outOfPlaneEnabled) {
        if (this.outOfPlaneEnabled != outOfPlaneEnabled) {
            setValidDefinition(false);
        }
        this.outOfPlaneEnabled = outOfPlaneEnabled;
    }

    public boolean isBondAngleEnabled() {
        return bondAngleEnabled;
    }

    public void setBondAngleEnabled(boolean bondAngleEnabled) {
        if (this.bondAngleEnabled != bondAngleEnabled) {
            setValidDefinition(false);
        }
        this.bondAngleEnabled = bondAngleEnabled;
    }

    public boolean isBondStretchEnabled() {
        return bondStretchEnabled;
    }

    public void setBondStretchEnabled(boolean bondStretchEnabled) {
        if (this.bondStretchEnabled != bondStretchEnabled) {
            setValidDefinition(false);
        }
        this.bondStretchEnabled = bondStretchEnabled;
    }

    public double getLinearBondAngleLimit() {
        return linearBondAngleLimit;
    }

    /**
     * Changing the limit clears the definition, since it decides which angles become cosine angles
     * and which dihedrals are skipped.
     */
    public void setLinearBondAngleLimit(double linearBondAngleLimit) {
        if (this.linearBondAngleLimit != linearBondAngleLimit) {
            setValidDefinition(false);
        }
        this.linearBondAngleLimit = linearBondAngleLimit;
    }

    public Projector getProjector() {
        // Created on first request and reused afterwards.
        if (projector == null) {
            projector = new Projector();
        }
        return projector;
    }

    private class Projector implements Runnable {

        Matrix gInverse = null;

        @Override
        public void run() {
        }

    }

    /**
     * Multiplies the B matrix, given as an array of its lines, by a vector.
     * @param bMatrix the lines of matrix B
     * @param v the current vector of the the system of size 3*N
     * @param w result vector
     * @return Matrix vector multiplication w_i = sum_j( B_ij * v_j ).
     */
    public static double[] bMultiply( BMatrixLine[] bMatrix, double[] v, double[] w){
        // w has one entry per B line. Each line is sparse: atomIndeces lists its atoms and
        // lineElements holds three entries per atom. For atoms (2,5), w_i = e0*v6 + e1*v7 + e2*v8
        // + e3*v15 + e4*v16 + e5*v17.
        if (w == null) {
            w = new double[bMatrix.length];
        }
        for(int i=0; i<bMatrix.length; i++){
            w[i] = 0.0;
            for(int j=0; j<bMatrix[i].atomIndeces.length; j++){
                int jk0 = bMatrix[i].atomIndeces[j]*3;
                int jj0 = j*3;
                w[i] += bMatrix[i].lineElements[jj0]*v[jk0];
                w[i] += bMatrix[i].lineElements[jj0+1]*v[jk0+1];
                w[i] += bMatrix[i].lineElements[jj0+2]*v[jk0+2];
            }
        }

        return w;
    }

    /**
     * Adds the given B matrix line (a column of Bt) multiplied by val to w.
     * @param bMatrixLine the line of matrix B
     * @param val the weight factor
     * @param w the vector of size 3*N to add to
     * @return w
     */
    public static double[] addBtQiLine( BMatrixLine bMatrixLine, double val, double[] w){
        // The scatter counterpart of bMultiply: it adds val times one B line into the 3N entries
        // of its atoms. w is not allocated here and must have 3N entries.
        for(int j=0; j<bMatrixLine.atomIndeces.length; j++){
            int jk0 = bMatrixLine.atomIndeces[j]*3;
            int jj0 = j*3;
            w[jk0] += bMatrixLine.lineElements[jj0] * val ;
            w[jk0+1] += bMatrixLine.lineElements[jj0+1] * val;
            w[jk0+2] += bMatrixLine.lineElements[jj0+2] * val;
        }
        return w;
    }

    public static double[] bBtMultiply( BMatrixLine[] bMatrix, double[] v, double[] w ){
        if (w == null) {
            w = new double[bMatrix.length];
        }

        return w;
    }


    /**
     * @return the moveAll
     */
    public boolean isMoveAll() {
        return moveAll;
    }

    /**
     * @param moveAll the moveAll to set
     */
    public void setMoveAll(boolean moveAll) {
        // Does not clear the definition; the new value is used by the next run().
        this.moveAll = moveAll;
    }

}
