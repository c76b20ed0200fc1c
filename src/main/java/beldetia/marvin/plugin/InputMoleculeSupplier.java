/*
 * Supplies the part of a molecule that the user selected: the fragments whose atoms are all
 * selected, fused into a new molecule, or the whole copy when nothing or everything is selected.
 * It works on a clone taken at construction, and reading the selection clears the selection flags
 * on that clone. A second get on the same instance therefore finds no selected atoms and returns
 * the whole clone, which is why CalculatorPuginParameters wraps it in a memoizing supplier.
 */
package beldetia.marvin.plugin;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

public class InputMoleculeSupplier implements Supplier<Molecule> {

    private final Molecule mol;

    public InputMoleculeSupplier(Molecule mol) {
        this.mol = mol.clone();
    }

    @Override
    public Molecule get() {
        Set<MolAtom> selectedAtoms = getSelectedAtoms(mol);
        // Example: with 10 atoms and 4 selected, the selected fragments are returned; with 0 or 10
        // selected, the whole clone is returned.
        if (!selectedAtoms.isEmpty() && selectedAtoms.size() != mol.getAtomCount()) {

            Set<Molecule> selectedFrags = getSelectedFragments(mol, selectedAtoms);
            Molecule selection = new Molecule();
            for (Molecule frag : selectedFrags) {
                selection.fuse(frag, false);
            }
            return selection;
        } else {
            return mol;
        }
    }

    private static Set<Molecule> getSelectedFragments(Molecule inputMol, Set<MolAtom> selectedAtoms) {
        ImmutableSet.Builder<Molecule> builder = new ImmutableSet.Builder<Molecule>();
        for (Molecule fragment : inputMol.convertToFrags()) {
            final MolAtom[] atoms = fragment.getAtomArray();
            // A fragment is included only if all its atoms are selected; a partly selected
            // fragment throws, and fully unselected fragments are skipped.
            int intersectionSize = Sets.intersection(Sets.newHashSet(atoms), selectedAtoms).size();
            if (intersectionSize == atoms.length) {
                builder.add(fragment);
            } else {
                if (intersectionSize > 0)
                    throw new IllegalArgumentException("Only complete molecules should be selected. Cutting bonds with selection is not permitted.");
            }
        }
        return builder.build();
    }

    private static Set<MolAtom> getSelectedAtoms(Molecule mol) {
        ImmutableSet.Builder<MolAtom> builder = new ImmutableSet.Builder<MolAtom>();
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.isSelected()) {
                // Flags are cleared while collecting, on the clone only.
                atom.setSelected(false);
                builder.add(atom);
            }
        }
        return builder.build();
    }
}
