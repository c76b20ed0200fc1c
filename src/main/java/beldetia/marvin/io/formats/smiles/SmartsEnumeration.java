/*
 * Adapts a Markush enumerator to an iterator of molecules; setMolecule must be called before
 * hasNext or next, which delegate to the enumerator it stores.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.struc.Molecule;

public class SmartsEnumeration implements SmartsEnumerationIface {
    private MolEnumerator enumerator;

    @Override
    public void setMolecule(Molecule m) {
        // Each call builds a new factory and enumerator, replacing any enumeration still in
        // progress.
        MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(6153);
        enumerator = factory.createEnumerator(m);
    }

    @Override
    public boolean hasNext() {
        return enumerator.hasMoreElements();
    }

    @Override
    public Molecule next() {
        return enumerator.nextElement();
    }

    @Override
    public void remove() {

    }
}
