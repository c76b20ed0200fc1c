/*
 * Turns an InChI, with an optional AuxInfo, into a Molecule through the jni-inchi wrapper. readMol
 * builds the native options, asks the wrapper for both structures under its class lock, and
 * prefers the AuxInfo structure when it parses and has atoms. toMolecule copies atoms, bonds and
 * implicit H counts, and passes 0D stereo elements to setStereo only when there are no
 * coordinates. setStereo looks atoms up by index, relying on toMolecule adding atoms in the
 * structure's order. It rewrites each tetrahedral parity into the neighbour order built by
 * exportOrder.
 */
package beldetia.marvin.io.formats.inchi.importservices;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.inchi.InchiImportData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jniinchi.INCHI_BOND_STEREO;
import net.sf.jniinchi.INCHI_PARITY;
import net.sf.jniinchi.INCHI_RET;
import net.sf.jniinchi.INCHI_STEREOTYPE;
import net.sf.jniinchi.JniInchiAtom;
import net.sf.jniinchi.JniInchiBond;
import net.sf.jniinchi.JniInchiException;
import net.sf.jniinchi.JniInchiInputData;
import net.sf.jniinchi.JniInchiInputInchi;
import net.sf.jniinchi.JniInchiOutputStructure;
import net.sf.jniinchi.JniInchiStereo0D;
import net.sf.jniinchi.JniInchiStructure;
import net.sf.jniinchi.JniInchiWrapper;
import net.sf.jniinchi.LoadNativeLibraryException;

/**
 * Imports an InChI in the calling process through the jni-inchi native library. With an AuxInfo that holds the
 * original structure, that structure (atom order, coordinates, wedges) is taken; else the InChI's own (0D) one.
 */
public class JniInchiImport implements IInchiImportService {

    /**
     * Isotopic masses within 100 of this value are read as a shift from the element's rounded mass
     * rather than as the mass itself.
     */
    private static final int ISOTOPIC_SHIFT_FLAG = 10000;

    @Override
    public Molecule readMol(InchiImportData data) throws IOException {
        boolean warnings = true;
        StringBuilder opts = new StringBuilder();
        // Options are split on spaces or commas. "Woff" only silences the warning print; every
        // other non-empty option is passed on with a dash, so "FixedH,Woff" gives "-FixedH".
        for (String o : data.getOptC() == null ? new String[0] : data.getOptC().split("[ ,]+")) {
            if (o.equalsIgnoreCase("Woff")) {
                warnings = false;
            } else if (!o.isEmpty()) {
                opts.append(" -").append(o);
            }
        }
        JniInchiStructure s = null;
        INCHI_RET ret;
        String message;
        try {
            // Every wrapper call in this class runs under the wrapper's class lock, so imports
            // here never enter the native code at the same time.
            synchronized (JniInchiWrapper.class) {
                if (data.getAuxInfo() != null) {
                    JniInchiInputData in = JniInchiWrapper.getInputFromAuxInfo(data.getAuxInfo());
                    // The AuxInfo structure is kept only when it parses with OKAY or WARNING and
                    // has atoms. The InChI itself is still parsed, because its status is the one
                    // checked below.
                    if ((in.getReturnValue() == INCHI_RET.OKAY || in.getReturnValue() == INCHI_RET.WARNING)
                            && in.getInput().getNumAtoms() > 0) {
                        s = in.getInput();
                    }
                }
                JniInchiOutputStructure out = JniInchiWrapper.getStructureFromInchi(
                        new JniInchiInputInchi(data.getInchiBase(), opts.toString().trim()));
                ret = out.getReturnStatus();
                message = out.getMessage();
                if (s == null) {
                    s = out;
                }
            }
        } catch (LoadNativeLibraryException | LinkageError e) {
            // A native library that cannot load becomes an IOException naming this OS and
            // architecture; other wrapper errors become format errors.
            throw new IOException("Cannot load the InChI native library (jni-inchi 0.8 has native code for x86 and"
                    + " x86-64 only, this is " + System.getProperty("os.name") + " " + System.getProperty("os.arch")
                    + "): " + e.getMessage(), e);
        } catch (JniInchiException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        // Reads as (status neither OKAY nor WARNING) or (empty structure), so an empty structure
        // fails even with an OKAY status.
        if (ret != INCHI_RET.OKAY && ret != INCHI_RET.WARNING || s.getNumAtoms() == 0) {
            throw new MolFormatException("Invalid InChI: " + (message == null || message.isEmpty() ? ret : message));
        }
        if (ret == INCHI_RET.WARNING && warnings) {
            System.err.println(message);
        }
        Molecule mol = toMolecule(s);
        String inchi = data.getInchiBase();
        // Stereo is absolute unless the InChI has a relative (/s2) or racemic (/s3) stereo layer.
        mol.setAbsStereo(!inchi.contains("/s2") && !inchi.contains("/s3"));
        return mol;
    }

    private static Molecule toMolecule(JniInchiStructure s) {
        Molecule mol = new Molecule();
        // Keyed by identity because bonds and stereo elements refer to the structure's own atom
        // objects.
        Map<JniInchiAtom, MolAtom> atoms = new IdentityHashMap<>();
        int dim = 0;
        for (int i = 0; i < s.getNumAtoms(); i++) {
            JniInchiAtom ja = s.getAtom(i);
            int atno = PeriodicSystem.findAtomicNumber(ja.getElementType());
            MolAtom a = new MolAtom(atno, ja.getX(), ja.getY(), ja.getZ());
            a.setCharge(ja.getCharge());
            int m = ja.getIsotopicMass();
            if (m != 0) {
                // For example, m = 10002 gives the element's rounded mass plus 2; any other
                // non-zero value is used as the mass number directly.
                a.setMassno(Math.abs(m - ISOTOPIC_SHIFT_FLAG) <= 100
                        ? (int) Math.round(PeriodicSystem.getMass(atno)) + m - ISOTOPIC_SHIFT_FLAG : m);
            }
            switch (ja.getRadical()) {
                case SINGLET: a.setRadical(MolAtom.RAD2_SINGLET); break;
                case DOUBLET: a.setRadical(MolAtom.RAD1); break;
                case TRIPLET: a.setRadical(MolAtom.RAD2_TRIPLET); break;
                default: break;
            }
            // Any non-zero z makes the molecule 3D, and a non-zero x or y makes it 2D unless 3D
            // was already found. All-zero coordinates leave it 0D.
            if (ja.getZ() != 0) {
                dim = 3;
            } else if (dim == 0 && (ja.getX() != 0 || ja.getY() != 0)) {
                dim = 2;
            }
            atoms.put(ja, a);
            mol.add(a);
        }
        mol.setDim(dim);
        for (int i = 0; i < s.getNumBonds(); i++) {
            JniInchiBond jb = s.getBond(i);
            INCHI_BOND_STEREO st = jb.getBondStereo();
            // The *_2 stereo values belong to the bond's target atom, so the ends are swapped to
            // make that atom the first atom of the MolBond.
            boolean second = st == INCHI_BOND_STEREO.SINGLE_2UP || st == INCHI_BOND_STEREO.SINGLE_2DOWN
                    || st == INCHI_BOND_STEREO.SINGLE_2EITHER;
            MolAtom a1 = atoms.get(second ? jb.getTargetAtom() : jb.getOriginAtom());
            MolAtom a2 = atoms.get(second ? jb.getOriginAtom() : jb.getTargetAtom());
            int type = jb.getBondType().ordinal(); // NONE, SINGLE, DOUBLE, TRIPLE, ALTERN
            // Bond type NONE (ordinal 0) becomes a single bond; every other ordinal is used as the
            // bond type value as it is.
            MolBond b = new MolBond(a1, a2, type == 0 ? MolBond.SINGLE : type);
            switch (st) {
                case SINGLE_1UP: case SINGLE_2UP: b.setStereo1(StereoConstants.UP); break;
                case SINGLE_1DOWN: case SINGLE_2DOWN: b.setStereo1(StereoConstants.DOWN); break;
                case SINGLE_1EITHER: case SINGLE_2EITHER: b.setStereo1(StereoConstants.WAVY); break;
                case DOUBLE_EITHER: b.setFlags(StereoConstants.CTUNSPEC, StereoConstants.CTUMASK); break;
                default: break;
            }
            mol.add(b);
        }
        // the InChI's implicit H counts are kept where the valence rules would give another count
        for (int i = 0; i < s.getNumAtoms(); i++) {
            int h = s.getAtom(i).getImplicitH();
            // A negative InChI count leaves the count from the valence rules. Index i is the same
            // atom in both because atoms were added in order.
            if (h >= 0 && h != mol.getAtom(i).getImplicitHcount()) {
                mol.getAtom(i).setImplicitHcount(h);
            }
        }
        // With 2D or 3D coordinates the 0D stereo elements are not read; only the wedges set above
        // carry stereo.
        if (dim == 0) {
            for (int i = 0; i < s.getNumStereo0D(); i++) {
                setStereo(mol, s, s.getStereo0D(i));
            }
        }
        return mol;
    }

    /** Sets a 0D parity or cis/trans flag in the atom order that InchiExport writes them in. */
    private static void setStereo(Molecule mol, JniInchiStructure s, JniInchiStereo0D st) {
        INCHI_PARITY p = st.getParity();
        if (p == INCHI_PARITY.NONE) {
            return;
        }
        // Each of the four neighbours must be an atom of the structure; otherwise the stereo
        // element is dropped.
        JniInchiAtom[] n = st.getNeighbors();
        int[] given = new int[4];
        for (int k = 0; k < 4; k++) {
            given[k] = index(s, n[k]);
            if (given[k] < 0) {
                return;
            }
        }
        if (st.getStereoType() == INCHI_STEREOTYPE.DOUBLEBOND) {
            // For a double bond the neighbours are x, a, b, y, with a=b the double bond; if a and
            // b are not bonded, nothing is set.
            MolAtom x = mol.getAtom(given[0]), a = mol.getAtom(given[1]), y = mol.getAtom(given[3]);
            MolBond b = a.getBondTo(mol.getAtom(given[2]));
            if (b == null) {
                return;
            }
            // The reference atoms follow the bond's own atom order: x belongs to a, so x goes
            // first only when a is the bond's first atom.
            if (b.getAtom1() == a) {
                b.setCTAtoms(x, y);
            } else {
                b.setCTAtoms(y, x);
            }
            // ODD parity becomes cis, EVEN becomes trans, and any other parity becomes
            // unspecified.
            b.setFlags(p == INCHI_PARITY.ODD ? StereoConstants.CIS : p == INCHI_PARITY.EVEN ? StereoConstants.TRANS
                    : StereoConstants.CTUNSPEC, StereoConstants.CTUMASK);
        } else if (st.getStereoType() == INCHI_STEREOTYPE.TETRAHEDRAL) {
            // An unknown centre gives an empty order, which cannot equal the four sorted
            // neighbours, so no parity is set.
            int c = index(s, st.getCentralAtom());
            int[] order = c < 0 ? new int[0] : exportOrder(mol, c);
            int[] a = given.clone(), b = order.clone();
            Arrays.sort(a);
            Arrays.sort(b);
            // A parity is set only when the given neighbours are exactly the atoms of the export
            // order. A three-ligand centre counts itself among them.
            if (!Arrays.equals(a, b)) {
                return;
            }
            int parity = p == INCHI_PARITY.ODD ? StereoConstants.PARITY_ODD
                    : p == INCHI_PARITY.EVEN ? StereoConstants.PARITY_EVEN : StereoConstants.PARITY_EITHER;
            // When the export order is an odd permutation of the given order, the parity is
            // replaced by PARITY_MASK minus it.
            if (parity != StereoConstants.PARITY_EITHER && oddPermutation(given, order)) {
                parity = StereoConstants.PARITY_MASK - parity;
            }
            mol.setParity(c, parity);
        }
    }

    /** The neighbour order of InchiExport: the centre (for 3 ligands) or the first H ligand or else the last, then the others by index. */
    private static int[] exportOrder(Molecule mol, int c) {
        // With three ligands 7, 1, 3 of centre 4, the order is [4, 1, 3, 7]. With four ligands 8,
        // 2, 5, 6, where 5 is hydrogen, it is [5, 2, 6, 8]; with no hydrogen it is [8, 2, 5, 6].
        MolAtom atom = mol.getAtom(c);
        List<Integer> lig = new ArrayList<>();
        for (int k = 0; k < atom.getBondCount(); k++) {
            lig.add(mol.indexOf(atom.getLigand(k)));
        }
        if (lig.size() == 3) {
            lig.sort(null);
            lig.add(0, c);
        } else if (lig.size() == 4) {
            Integer first = null;
            for (Integer l : lig) {
                if (first == null && mol.getAtom(l).getAtno() == 1) {
                    first = l;
                }
            }
            lig.sort(null);
            if (first == null) {
                first = lig.get(3);
            }
            // first is an Integer, so this removes that value rather than the element at that
            // index.
            lig.remove(first);
            lig.add(0, first);
        } else {
            // Centres with fewer than three or more than four ligands get an empty order, so
            // setStereo sets no parity for them.
            return new int[0];
        }
        return lig.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Counts inversions of given measured by positions in order. Given {5, 2, 7, 9} against order
     * {2, 5, 7, 9} has one inversion, so the result is odd.
     */
    private static boolean oddPermutation(int[] given, int[] order) {
        boolean odd = false;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (pos(order, given[i]) > pos(order, given[j])) {
                    odd = !odd;
                }
            }
        }
        return odd;
    }

    private static int pos(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the atom by identity and returns -1 when it is not in the structure; each lookup scans
     * every atom.
     */
    private static int index(JniInchiStructure s, JniInchiAtom a) {
        for (int i = 0; i < s.getNumAtoms(); i++) {
            if (s.getAtom(i) == a) {
                return i;
            }
        }
        return -1;
    }
}
