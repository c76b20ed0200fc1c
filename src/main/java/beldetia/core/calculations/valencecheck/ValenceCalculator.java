package beldetia.core.calculations.valencecheck;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/** Counts the valence electrons an atom keeps outside its bonds. */
public class ValenceCalculator {

    /**
     * Valence electrons of the neutral atom, less the charge and the bond orders (implicit hydrogens included;
     * aromatic bonds counted as in the structure model: their count plus one).
     */
    public Valence calculateFreeValenceElectronCount(Molecule m, MolAtom atom) throws ValenceException {
        int z = atom.getAtno();
        // -1 marks atomic numbers that have no element, and such atoms throw.
        int e = z >= 1 && z <= PeriodicSystem.getElementCount() ? PeriodicSystem.getValenceElectrons(z) : -1;
        if (e < 0) {
            // The message numbers atoms from 1.
            throw new ValenceException("No valence rule for atom " + (m.indexOf(atom) + 1));
        }
        int bonded = atom.getImplicitHcount(), arom = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            int t = atom.getBond(i).getType();
            if (t == MolBond.AROM) arom++;
            else if (t == MolBond.DOUBLE || t == MolBond.TRIPLE) bonded += t;
            else if (t != MolBond.COORDINATE) bonded++;
        }
        // Benzene carbon, for example: 4 - 0 charge - 1 H - (2 aromatic bonds + 1) gives 0.
        int free = e - atom.getCharge() - bonded - (arom > 0 ? arom + 1 : 0);
        if (free < 0) {
            throw new ValenceException("Valence error on " + PeriodicSystem.getSymbol(z) + " atom " + (m.indexOf(atom) + 1));
        }
        return new Valence(free);
    }
}
