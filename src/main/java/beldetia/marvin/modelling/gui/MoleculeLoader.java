/*
 * Reads molecules one at a time from a list of file names, keeping only one importer open at a
 * time. hasNext reads one molecule ahead into currentMolecule and sets giveNext, and next hands
 * that molecule out and clears both, so the two calls share this look-ahead state. When a file
 * runs out, the next file is opened, and in cyclic mode the index wraps back to the first file. A
 * file that cannot be opened is reported and dropped from the list. loadMolecules reads whole
 * files into one array, and sameMolecules compares two molecules by atom count and getGrinv
 * values.
 */
package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class MoleculeLoader implements Iterator<Molecule> {
    /**
     * Molecule already read but not yet returned by next; null means nothing is buffered.
     */
    Molecule currentMolecule = null;
    /**
     * Index into fileNames of the file mi reads; -1 until the first file is opened.
     */
    int currentFileIndex = -1;
    MolImporter mi = null;
    private boolean standardize = false;
    private boolean cyclicMode = false;
    /**
     * True while currentMolecule holds a molecule that hasNext has announced, so next can return
     * it without reading again.
     */
    private boolean giveNext = false;
    /**
     * Scratch arrays shared by all instances through sameMolecules, and reallocated only when the
     * atom count changes.
     */
    private static int grInv[] = null;
    private static int tmpGrInv[] = null;
    private Vector<String> fileNames = new Vector<String>();

    public MoleculeLoader(MViewPlayer viewPlayer, String fileName) {
        if (fileName != null) {
            fileNames.addElement(fileName);
        }
    }

    public MoleculeLoader(String fileName) {
        if (fileName != null) {
            fileNames.addElement(fileName);
        }
    }

    public MoleculeLoader(MViewPlayer viewPlayer, String[] fileNames) {
        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {
                this.fileNames.addElement(fileNames[i]);
            }
        }
    }

    public MoleculeLoader(String[] fileNames) {
        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {
                this.fileNames.addElement(fileNames[i]);
            }
        }
    }

    /**
     * A buffered molecule answers at once. Otherwise the next file is opened and one molecule is
     * read from it.
     */
    public boolean hasNext() {
        if (fileNames.size() == 0) {
            return false;
        }

        if (giveNext || getCurrentMolecule() != null) {
            return true;
        }

        // Advancing wraps through the modulo: with 3 files and index 2, cyclic mode gives 3 % 3 =
        // 0. Without cyclic mode, the last file ends iteration.
        if (currentFileIndex < fileNames.size() - 1 || isCyclicMode()) {
            currentFileIndex++;
            currentFileIndex %= fileNames.size();
        } else {
            return false;
        }

        boolean importerOK = true;

        do {
            try {
                // The previous importer is closed before the next one replaces it.
                if (mi != null) {
                    mi.close();
                }
                // The name "-" reads from standard input instead of a file.
                if (fileNames.elementAt(currentFileIndex).equals("-")) {
                    mi = new MolImporter(System.in);
                } else {
                    mi = new MolImporter(fileNames.elementAt(currentFileIndex));
                }
                importerOK = true;
            } catch (IOException ex) {
                System.err.println("MolImporter: " + ex.getMessage());
                // Removing the failed name shifts later names down, so the same index is retried.
                // For [a, b, c] with b failing at index 1, the list becomes [a, c] and c is opened
                // at index 1. The index is clamped to the new last position, and an emptied list
                // gives -1, which ends the loop.
                fileNames.removeElementAt(currentFileIndex);
                importerOK = false;
                currentFileIndex = Math.min(fileNames.size() - 1,
                        currentFileIndex);
                if (currentFileIndex <= -1) {
                    break;
                }
            }
        } while (!importerOK);
        giveNext = getCurrentMolecule() != null;
        // If the file just opened yields no molecule and more files follow, the search goes on
        // recursively to the next file.
        if (!giveNext && currentFileIndex < fileNames.size() - 1) {
            return hasNext();
        }
        return giveNext;
    }

    public void add(String fileName) {
        fileNames.addElement(fileName);
    }

    /**
     * Returns null when no molecule remains.
     */
    public Molecule next() {
        if (giveNext || hasNext()) {
            Molecule m = currentMolecule;
            currentMolecule = null;
            giveNext = false;
            return m;
        }
        return null;
    }

    public void remove() {
    }

    public Molecule[] loadMolecules(String[] fileNames) {
        return loadMolecules(fileNames, false);
    }

    /**
     * Opens and reads each named file to its end with its own importer, apart from the instance's
     * file list and iteration state. Unreadable files are reported and skipped. Returns null when
     * no molecule at all was read.
     */
    public Molecule[] loadMolecules(String[] fileNames, boolean standardize) {
        if (fileNames == null) {
            return null;
        }

        Vector<Molecule> molVec = new Vector<Molecule>();
        MolImporter mi;
        Molecule m;
        for (int i = 0; i < fileNames.length; i++) {
            try {
                mi = new MolImporter(fileNames[i]);
                m = null;
                do {
                    m = mi.read();
                    if (m != null) {
                        molVec.addElement(m);
                    }
                } while (m != null);
            } catch (IOException ex) {
                System.err.println(ex.getMessage());
            }
        }
        if (molVec.size() == 0) {
            return null;
        }
        Molecule[] mols = new Molecule[molVec.size()];
        molVec.toArray(mols);
        return mols;
    }

    /**
     * Returns the buffered molecule if there is one. Otherwise it reads the next one from mi into
     * the buffer. Returns null with no importer, at end of input, or after a read error, which is
     * printed.
     */
    private Molecule getCurrentMolecule() {
        if (currentMolecule != null) {
            return currentMolecule;
        }

        if (mi == null) {
            return null;
        }
        try {
            currentMolecule = mi.read();

            if (currentMolecule != null && standardize) {
            }
            return currentMolecule;
        } catch (IOException ex) {
            System.err.println("MolImporter read: " + ex.getMessage());
        }
        return null;
    }

    public boolean isStandardize() {
        return standardize;
    }

    public void setStandardize(boolean standardize) {
        this.standardize = standardize;
    }

    public boolean isCyclicMode() {
        return cyclicMode;
    }

    public void setCyclicMode(boolean cyclicMode) {
        this.cyclicMode = cyclicMode;
    }

    /**
     * The same reference counts as equal, and one null as different. Otherwise the atom counts
     * must match and the getGrinv arrays must agree index by index. For two 5-atom molecules, both
     * arrays get length 5 and all 5 entries must be equal.
     */
    public static boolean sameMolecules(Molecule m1, Molecule m2) {
        if (m1 == m2) {
            return true;
        }
        if (m1 == null || m2 == null) {
            return false;
        }
        if (m1.getAtomCount() != m2.getAtomCount()) {
            return false;
        }
        if (grInv == null || grInv.length != m1.getAtomCount()) {
            grInv = new int[m1.getAtomCount()];
        }
        m1.getGrinv(grInv);
        if (tmpGrInv == null || tmpGrInv.length != grInv.length) {
            tmpGrInv = new int[grInv.length];
        }
        m2.getGrinv(tmpGrInv);

        for (int i = 0; i < tmpGrInv.length; i++) {
            if (grInv[i] != tmpGrInv[i]) {
                return false;
            }
        }
        return true;
    }
}
