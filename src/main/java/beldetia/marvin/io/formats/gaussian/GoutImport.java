package beldetia.marvin.io.formats.gaussian;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gaussian output (log) reader, format {@code gout}: the atoms of the last input orientation,
 * the last SCF energy as the property {@code Energy} (hartree, as text) and, with option
 * {@code g}, the last "Forces (Hartrees/Bohr)" block as the property {@code Gaussian gradient}
 * ({@code double[atoms][3]}).
 */
public class GoutImport extends MolImportModule {

    private MolInputStream in;
    private boolean forces;

    @Override
    public void setOptions(String opts) {
        // Any option string containing the letter g turns on reading the forces.
        forces = opts != null && opts.contains("g");
    }

    @Override
    public void initMolImport(MolInputStream is) {
        in = is;
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        // The whole stream is one record. A later block replaces an earlier one, so the last
        // orientation, forces block and SCF energy are the ones kept.
        List<double[]> atoms = null;
        List<double[]> force = null;
        String energy = null;
        String l = in.readLine();
        // An empty stream returns false instead of throwing.
        if (l == null) {
            return false;
        }
        try {
            for (; l != null; l = in.readLine()) {
                if (l.contains("Input orientation:")) {
                    atoms = table(4);
                } else if (l.contains("Forces (Hartrees/Bohr)")) {
                    force = table(2);
                } else if (l.trim().startsWith("SCF Done:")) {
                    // The energy is the first token after '='. For "SCF Done:  E(RHF) =  -76.0107
                    // A.U. after 9 cycles" it gives "-76.0107".
                    energy = l.substring(l.indexOf('=') + 1).trim().split("\\s+")[0];
                    // The parsed value is discarded: this only checks the text. A
                    // NumberFormatException is reported below as MolFormatException.
                    Double.parseDouble(energy);
                }
            }
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid Gaussian output: " + e.getMessage(), e);
        }
        if (atoms == null || energy == null) {
            throw new MolFormatException("No " + (atoms == null ? "input orientation" : "SCF energy") + " in the Gaussian output");
        }
        // With the g option, the forces table must have exactly one row per atom.
        if (forces && (force == null || force.size() != atoms.size())) {
            throw new MolFormatException("No forces of the atoms in the Gaussian output");
        }
        double[][] gradient = new double[atoms.size()][];
        for (int i = 0; i < atoms.size(); i++) {
            double[] r = atoms.get(i);
            // The second column is the atomic number. Coordinates and forces are taken from the
            // last three columns, so rows with any number of leading columns work.
            MolAtom a = new MolAtom((int) r[1]);
            a.setXYZ(r[r.length - 3], r[r.length - 2], r[r.length - 1]);
            m.add(a);
            if (forces) {
                double[] f = force.get(i);
                gradient[i] = new double[] {f[f.length - 3], f[f.length - 2], f[f.length - 1]};
            }
        }
        m.setDim(3);
        m.setProperty("Energy", energy);
        if (forces) {
            m.setPropertyObject("Gaussian gradient", gradient);
        }
        return true;
    }

    /** The rows of a table whose header (dashed lines included) has the given number of lines, up to its closing dashes. */
    private List<double[]> table(int headerLines) throws IOException {
        // Skips the header lines without checking them.
        for (int i = 0; i < headerLines; i++) {
            in.readLine();
        }
        List<double[]> rows = new ArrayList<>();
        String l;
        // The table ends at a dashed line or at the end of the stream. A row that is blank or not
        // numeric throws NumberFormatException.
        while ((l = in.readLine()) != null && !l.trim().startsWith("---")) {
            String[] f = l.trim().split("\\s+");
            double[] r = new double[f.length];
            for (int i = 0; i < f.length; i++) {
                r[i] = Double.parseDouble(f[i]);
            }
            rows.add(r);
        }
        return rows;
    }
}
