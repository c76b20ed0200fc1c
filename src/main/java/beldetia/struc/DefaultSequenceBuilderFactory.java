package beldetia.struc;

import beldetia.core.structure.AbbreviationForBuilder;
import beldetia.core.structure.MoleculeForBuilder;
import beldetia.core.structure.Sequence;
import beldetia.core.structure.SequenceFactory;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Builds sequences as molecules: each residue is a copy of its dictionary entry as a superatom S-group, its
 * attachment point 2 bonded to attachment point 1 of the next residue (peptide or phosphodiester bond).
 * Leaving groups stay on the attachment points; the free ends get them from {@link MoleculeUtil}.
 */
public class DefaultSequenceBuilderFactory implements SequenceFactory<MoleculeForBuilder, AbbreviationForBuilder<Integer>> {

    @Override
    public Sequence<MoleculeForBuilder, AbbreviationForBuilder<Integer>> createSequence() { return new Chain(); }

    @Override
    public AbbreviationForBuilder<Integer> createAbbreviation(SuperatomSgroup entry) { return new Residue(entry.createMolecule()); }

    private static final class Residue implements AbbreviationForBuilder<Integer> {
        final Molecule mol;
        final SuperatomSgroup group;

        Residue(Molecule mol) {
            this.mol = mol;
            // The entry's molecule must hold the superatom as its first S-group; anything else
            // fails the cast.
            group = (SuperatomSgroup) mol.getSgroup(0);
        }
    }

    /** The chain molecule; its residues are contracted when it is taken. */
    private static final class Chain extends Molecule implements MoleculeForBuilder, Sequence<MoleculeForBuilder, AbbreviationForBuilder<Integer>> {
        private SuperatomSgroup last;

        @Override
        public void add(AbbreviationForBuilder<Integer> abbreviation) {
            Residue r = (Residue) abbreviation;
            // For the first residue out is null: it keeps its coordinates and gets no bond.
            MolAtom out = last == null ? null : last.getAttachmentPoint(2).getAtom(), in = r.group.getAttachmentPoint(1).getAtom();
            if (out != null) {
                // Moves the residue so in lies 1.5 right of out at the same y; out (4, 2) and in
                // (0, 0) give dx 5.5, dy 2.
                double dx = out.getX() + 1.5 - in.getX(), dy = out.getY() - in.getY();
                for (MolAtom a : r.mol.getAtomArray()) a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
            }
            // Fused before the bond, so the bond joins two atoms of this molecule.
            fuse(r.mol);
            if (out != null) {
                add(new MolBond(out, in));
                MoleculeUtil.bondReplacesFixedH(out);
                MoleculeUtil.bondReplacesFixedH(in);
            }
            last = r.group;
        }

        @Override
        public MoleculeForBuilder getStructure() {
            contractSgroups();
            return this;
        }
    }
}
