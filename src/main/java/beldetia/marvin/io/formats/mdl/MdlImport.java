/*
 * Reads one molfile or SD record per readMol call from the stream that initMolImport supplied.
 * readMol reads the three header lines and the counts line, parses the atom and bond blocks by
 * fixed columns, applies the property block up to M  END, then takes SD data fields up to $$$$.
 * readMol returns false at the end of input. A RuntimeException from a malformed counts, atom or
 * bond line becomes a MolFormatException.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;

/**
 * MDL molfile (V2000) and SD file reader: one molecule per record, SD data
 * fields ({@code > <name>}) become molecule properties, records end at {@code $$$$}.
 */
public class MdlImport extends MolImportModule {

    /**
     * Set by initMolImport, which must be called before readMol.
     */
    private MolInputStream in;

    @Override
    public void initMolImport(MolInputStream is) {
        in = is;
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        // Input that ends before a new record means there are no more molecules.
        String name = in.readLine();
        if (name == null) {
            return false;
        }
        String program = in.readLine();
        // A lone trailing blank line is treated as the end of input, not as a truncated record.
        if (program == null && name.trim().isEmpty()) {
            return false; // blank line at the end of the file
        }
        if (program == null) {
            throw new MolFormatException("Unexpected end of molfile");
        }
        // The third header line (the comment) is skipped.
        line();
        String counts = line();
        // V3000 is rejected before its counts line would be parsed as V2000 columns.
        if (counts.contains("V3000")) {
            throw new MolFormatException("V3000 molfiles are not supported");
        }
        int na;
        int nb;
        try {
            // Columns 0–2 and 3–5: " 12 11  0…" gives 12 atoms and 11 bonds.
            na = Integer.parseInt(counts.substring(0, 3).trim());
            nb = Integer.parseInt(counts.substring(3, 6).trim());
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid molfile counts line: " + counts, e);
        }
        m.setName(name.trim());
        m.setAbsStereo(field(counts, 12, 15) == 1);
        // These record whether any coordinate, and whether any z, is nonzero; the dimension is
        // derived from them below.
        boolean nonzero = false;
        boolean z = false;
        try {
            for (int i = 0; i < na; i++) {
                String l = line();
                double x = Double.parseDouble(l.substring(0, 10).trim());
                double y = Double.parseDouble(l.substring(10, 20).trim());
                double zz = Double.parseDouble(l.substring(20, 30).trim());
                // The symbol is in columns 31–33; a line shorter than 34 characters is still
                // accepted.
                String sym = l.substring(31, Math.min(34, l.length())).trim();
                MolAtom a = new MolAtom(MdlExport.atomicNumber(sym));
                a.setXYZ(x, y, zz);
                nonzero |= x != 0 || y != 0 || zz != 0;
                z |= zz != 0;
                // Columns 34–35 hold a difference from the rounded PeriodicSystem mass: a rounded
                // mass of 12 with +1 gives mass number 13.
                int massDiff = field(l, 34, 36);
                if (massDiff != 0) {
                    a.setMassno((int) Math.round(PeriodicSystem.getMass(a.getAtno())) + massDiff);
                }
                int ch = field(l, 36, 39);
                // Code 4 here means a RAD1 radical. Other codes give 4 − code: 3 gives +1 and 5
                // gives −1.
                if (ch == 4) {
                    a.setRadical(MolAtom.RAD1);
                } else if (ch != 0) {
                    a.setCharge(4 - ch);
                }
                a.setAtomMap(field(l, 60, 63));
                m.add(a);
            }
            for (int i = 0; i < nb; i++) {
                String l = line();
                // Atom numbers are 1-based. An out-of-range number throws inside the try block and
                // surfaces as a MolFormatException.
                MolAtom a1 = m.getAtom(field(l, 0, 3) - 1);
                MolAtom a2 = m.getAtom(field(l, 3, 6) - 1);
                MolBond b = new MolBond(a1, a2, field(l, 6, 9));
                int st = field(l, 9, 12);
                // The inverse of MdlExport's mapping: 1 is UP, 6 is DOWN and 4 is WAVY. Code 3
                // instead sets unspecified cis/trans.
                int flag = st == 1 ? MolBond.UP : st == 6 ? MolBond.DOWN : st == 4 ? MolBond.WAVY : 0;
                if (flag != 0) {
                    b.setFlags(flag, MolBond.STEREO1_MASK);
                } else if (st == 3) {
                    b.setFlags(MolBond.CTUNSPEC, MolBond.CTUMASK);
                }
                m.add(b);
            }
        } catch (RuntimeException e) {
            throw new MolFormatException("Invalid molfile atom or bond line", e);
        }
        // All coordinates zero gives 0D. Otherwise the result is 3D if any z is nonzero or the
        // program line has "3D" at columns 20–21, and 2D if not: a flat layout whose header says
        // 3D is read as 3D.
        m.setDim(!nonzero ? 0 : z || program.length() > 21 && program.substring(20, 22).equals("3D") ? 3 : 2);
        // Must follow the atom block, because property lines refer to atoms by number.
        readProperties(m);
        readData(m);
        return true;
    }

    /**
     * An end of input inside a record is an error, unlike at a record's start.
     */
    private String line() throws IOException {
        String l = in.readLine();
        if (l == null) {
            throw new MolFormatException("Unexpected end of molfile");
        }
        return l;
    }

    /**
     * A line too short for the field, or a blank field, reads as 0: field(l, 60, 63) on a
     * 36-character line gives 0. Non-numeric text throws NumberFormatException.
     */
    private static int field(String l, int from, int to) {
        if (l.length() <= from) {
            return 0;
        }
        String s = l.substring(from, Math.min(to, l.length())).trim();
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** The property block up to M  END: charges, isotopes, radicals and aliases. */
    private void readProperties(Molecule m) throws IOException {
        // The first M  CHG, M  ISO or M  RAD line of its kind clears that value on every atom.
        // Later lines of the same kind add to it, so an atom-block charge survives only if no M
        // CHG line appears at all.
        boolean chargesReset = false;
        boolean isotopesReset = false;
        boolean radicalsReset = false;
        String l;
        while (!(l = line()).startsWith("M  END")) {
            if (l.startsWith("A  ")) {
                // The alias text is on the next line, which is consumed here.
                m.getAtom(field(l, 3, 6) - 1).setAliasstr(line().trim());
                continue;
            }
            // Only the first six characters choose the handler; unknown tags are skipped.
            String tag = l.length() >= 6 ? l.substring(0, 6) : l;
            if (!tag.equals("M  CHG") && !tag.equals("M  ISO") && !tag.equals("M  RAD")) {
                continue;
            }
            if (tag.equals("M  CHG") && !chargesReset || tag.equals("M  ISO") && !isotopesReset
                    || tag.equals("M  RAD") && !radicalsReset) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    MolAtom a = m.getAtom(i);
                    if (tag.equals("M  CHG")) {
                        a.setCharge(0);
                    } else if (tag.equals("M  ISO")) {
                        a.setMassno(0);
                    } else {
                        a.setRadical(0);
                    }
                }
                chargesReset |= tag.equals("M  CHG");
                isotopesReset |= tag.equals("M  ISO");
                radicalsReset |= tag.equals("M  RAD");
            }
            // The entry count is in columns 6–8, followed by 8-character entries: the atom in
            // 9+8k..12+8k and the value in 13+8k..16+8k. "M  CHG  2   1   1   4  -1" sets atom 1
            // to +1 and atom 4 to −1.
            int n = field(l, 6, 9);
            for (int k = 0; k < n; k++) {
                MolAtom a = m.getAtom(field(l, 9 + 8 * k, 13 + 8 * k) - 1);
                int v = field(l, 13 + 8 * k, 17 + 8 * k);
                if (tag.equals("M  CHG")) {
                    a.setCharge(v);
                } else if (tag.equals("M  ISO")) {
                    a.setMassno(v);
                } else {
                    // 1 maps to RAD2_SINGLET, 2 to RAD1 and 3 to RAD2_TRIPLET; any other value
                    // clears the radical.
                    a.setRadical(v == 1 ? MolAtom.RAD2_SINGLET : v == 2 ? MolAtom.RAD1 : v == 3 ? MolAtom.RAD2_TRIPLET : 0);
                }
            }
        }
    }

    /** SD data fields up to $$$$ (or the end of the input). */
    private void readData(Molecule m) throws IOException {
        String l;
        // Lines not starting with '>', or lacking a <…> pair, are skipped.
        while ((l = in.readLine()) != null && !l.startsWith("$$$$")) {
            int lt = l.indexOf('<');
            int gt = l.indexOf('>', lt + 1);
            if (!l.startsWith(">") || lt < 0 || gt < 0) {
                continue;
            }
            // The key lies between the first '<' and the next '>': "> <MW>" gives "MW".
            String key = l.substring(lt + 1, gt);
            StringBuilder value = new StringBuilder();
            // Value lines are joined with '\n' up to a blank line.
            while ((l = in.readLine()) != null && !l.isEmpty() && !l.startsWith("$$$$")) {
                value.append(value.length() > 0 ? "\n" : "").append(l);
            }
            m.setProperty(key, value.toString());
            // A value cut off by $$$$ or by end of input also ends the record.
            if (l == null || l.startsWith("$$$$")) {
                break;
            }
        }
    }
}
