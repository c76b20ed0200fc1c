/*
 * Pairs a molecule with an integer atom type and records as the label the index of the first atom
 * whose atom map number is 1. The constructor and set perform the same scan. If no atom has map
 * number 1, the label keeps its previous value, which is 0 for a new object.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;

public class FFAtomType {
    
    Molecule m;
    int type;
    int label;

    public void set(Molecule input, int inputtype) {
        m = input;
        type = inputtype;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtomMap() == 1) {
                label =  i;
                // Stops at the first mapped atom, so later atoms with map number 1 are ignored.
                break;
            }
        }
    }

    public int getType() {
        return type;
    }

    public Molecule getMolecule() {
        return m;
    }

    public int getLabel() {
        return label;
    }

    
    public FFAtomType(Molecule m, int type) {
        this.m = m;
        this.type = type;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtomMap() == 1) {
                label =  i;
                break;
            }
        }
    }
    
    /**
     * Leaves the molecule null, so getMolecule returns null until set is called.
     */
    public FFAtomType() {
        
    }
    
}
