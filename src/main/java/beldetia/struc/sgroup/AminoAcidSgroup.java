/*
 * Extends the superatom S-group with one- and three-letter residue names that are carried into
 * copies: copyTo copies the superatom state first, then both names.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.MolAtom;

import java.util.Map;

/** A superatom S-group of an amino acid residue, with its one- and three-letter names. */
public class AminoAcidSgroup extends SuperatomSgroup {
    private String oneLetterName, threeLetterName;

    public AminoAcidSgroup(Molecule parent) { super(parent); }

    /**
     * The inherited cloneSgroup and createMolecule get their blank copy from here, so copies stay
     * of this class and the cast in copyTo holds.
     */
    @Override
    protected SuperatomSgroup newEmpty() { return new AminoAcidSgroup(null); }

    @Override
    protected void copyTo(Sgroup target, Molecule m, Map<MolAtom, MolAtom> map) {
        super.copyTo(target, m, map);
        ((AminoAcidSgroup) target).oneLetterName = oneLetterName;
        ((AminoAcidSgroup) target).threeLetterName = threeLetterName;
    }

    public String getOneLetterName() { return oneLetterName; }

    public void setOneLetterName(String n) { oneLetterName = n; }

    public String getThreeLetterName() { return threeLetterName; }

    public void setThreeLetterName(String n) { threeLetterName = n; }
}
