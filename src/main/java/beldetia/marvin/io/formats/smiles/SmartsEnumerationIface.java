package beldetia.marvin.io.formats.smiles;

import beldetia.struc.Molecule;

import java.util.Iterator;

/** Iterates the structures a SMARTS query molecule stands for. */
public interface SmartsEnumerationIface extends Iterator<Molecule> {
    /**
     * Sets the query molecule whose structures the iterator yields.
     */
    void setMolecule(Molecule m);
}
