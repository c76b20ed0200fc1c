/*
 * Writes each molecule passed to convert as a Gaussian job input. The output is the route text
 * (default "#p SP"), a blank line, a title (default "Beldetia"), another blank line, the total
 * charge and spin multiplicity, one coordinate line per atom, and a closing blank line. Both
 * totals are summed over the atoms of the copy made by preconvert, where S-groups are expanded.
 */
package beldetia.marvin.io.formats.gaussian;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Locale;

/**
 * Gaussian job file (format {@code gjf}) writer: the Link 0 and route lines from the
 * molecule property {@code Gaussian_commandline}, a title, charge and multiplicity, and
 * the Cartesian coordinates of the atoms.
 */
public class GjfExport extends MolExportModule {

    @Override
    public Object convert(Molecule m) throws MolExportException {
        m = preconvert(m);
        String command = MPropHandler.convertToString(m.properties(), "Gaussian_commandline");
        StringBuilder sb = new StringBuilder();
        sb.append(command == null ? "#p SP" : command.trim()).append("\n\n");
        String name = m.getName();
        sb.append(name == null || name.trim().isEmpty() ? "Beldetia" : name.trim()).append("\n\n");
        int charge = 0;
        int unpaired = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            charge += a.getCharge();
            unpaired += unpairedElectrons(a.getRadical());
        }
        // Multiplicity is the unpaired electron count plus one: two RAD1 atoms give 3, and no
        // radicals give 1.
        sb.append(charge).append(' ').append(unpaired + 1).append('\n');
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
            sb.append(String.format(Locale.ROOT, " %-2s %15.8f %15.8f %15.8f%n", a.getSymbol(), a.getX(), a.getY(), a.getZ()));
        }
        return sb.append('\n').toString();
    }

    /**
     * Maps a radical constant to its number of unpaired electrons; any value not listed, such as a
     * singlet, counts as zero.
     */
    private static int unpairedElectrons(int radical) {
        switch (radical) {
            case MolAtom.RAD1:
            case MolAtom.RAD3_DOUBLET:
                return 1;
            case MolAtom.RAD2:
            case MolAtom.RAD2_TRIPLET:
                return 2;
            case MolAtom.RAD3:
            case MolAtom.RAD3_QUARTET:
                return 3;
            default:
                return 0;
        }
    }
}
