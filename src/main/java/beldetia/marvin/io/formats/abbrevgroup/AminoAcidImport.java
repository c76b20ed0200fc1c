package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.io.IOException;

/**
 * Reads an amino acid residue of a dictionary line: the residue name, its CXSMILES and the
 * (1-based) atom indices of its attachment points 1, 2 (and 3), tab separated. The molecule gets
 * the atoms and one amino acid S-group over them, named by its one or three letter name.
 * Further columns (leaving group details) are not read: the dictionaries set the leaving groups.
 */
public class AminoAcidImport extends MolImportModule {

    private MolInputStream in;

    /** The dictionaries read with the option "noLG"; there is no other option. */
    @Override
    public void setOptions(String opts) {
    }

    @Override
    public void initMolImport(MolInputStream is) {
        in = is;
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        String line = in.readLine();
        if (line == null) {
            return false;
        }
        // split drops trailing empty fields. A line needs at least the name, the CXSMILES and a
        // third column.
        String[] fields = line.split("\t");
        if (fields.length < 3) {
            throw new MolFormatException("Invalid amino acid line: " + line);
        }
        Molecule residue = new Molecule();
        new CxsmilesImport().readMol(fields[1], residue);
        // The atoms are taken before the fuse, so the S-group and the attachment indexes refer
        // only to the residue's atoms, whatever m held before.
        MolAtom[] atoms = residue.getAtomArray();
        m.fuse(residue);
        AminoAcidSgroup sgroup = new AminoAcidSgroup(m);
        for (MolAtom a : atoms) {
            sgroup.addAtom(a);
        }
        String name = fields[0];
        sgroup.setSubscript(name);
        // A one-character name is the one letter name and any other is the three letter name: "G"
        // versus "Gly".
        sgroup.setOneLetterName(name.length() == 1 ? name : "");
        sgroup.setThreeLetterName(name.length() == 1 ? "" : name);
        // Column 2 is attachment point 1, column 3 is point 2, and so on. Reading stops at the
        // first column that is not all digits; "3" then "5" give points on atoms[2] and atoms[4].
        for (int order = 1; order + 1 < fields.length && fields[order + 1].trim().matches("\\d+"); order++) {
            try {
                // An index of 0, one above the atom count, or one too large for an int is reported
                // as a format error.
                sgroup.addAttachmentPoint(atoms[Integer.parseInt(fields[order + 1].trim()) - 1], order);
            } catch (RuntimeException e) {
                throw new MolFormatException("Invalid attachment point in amino acid line: " + line);
            }
        }
        return true;
    }
}
