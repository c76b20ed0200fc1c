/*
 * Writes a molecule as a V2000 molfile and, for the sdf format, appends its properties as data
 * items and a $$$$ record end. convert builds, in order: the three header lines, the counts line,
 * the atom block, the bond block, the alias lines, then the M  CHG, M  ISO and M  RAD lines
 * collected during the atom loop, and M  END. open decides between the two formats, so it must
 * precede convert.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MDL molfile (V2000, format {@code mol}) and SD file (format {@code sdf}, with
 * the molecule properties as data fields and {@code $$$$} after each record) writer.
 */
public class MdlExport extends MolExportModule {

    /**
     * Set by open when the format name starts with "sd" in any case: "SDF" gives true and "mol"
     * gives false.
     */
    private boolean sdf;

    @Override
    public Object open(String fmt) throws MolExportException {
        sdf = fmt.toLowerCase(Locale.ROOT).startsWith("sd");
        return super.open(fmt);
    }

    @Override
    public Object convert(Molecule m) throws MolExportException {
        m = preconvert(m);
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        // Counts are three-character fields, so 999 is the largest value that fits.
        if (na > 999 || nb > 999) {
            throw new MolExportException("Too many atoms or bonds for a V2000 molfile");
        }
        StringBuilder sb = new StringBuilder();
        String name = m.getName();
        sb.append(name == null ? "" : name).append('\n');
        // "  Beldetia" is 10 characters, so "2D" or "3D" lands at columns 20–21, where MdlImport
        // looks for "3D". The header's third line is left empty.
        sb.append("  Beldetia").append(m.getDim() == 3 ? "          3D" : "          2D").append('\n').append('\n');
        // The chiral flag at columns 12–14 is 1 for absolute stereo; MdlImport reads it with
        // field(counts, 12, 15).
        sb.append(String.format(Locale.ROOT, "%3d%3d  0  0%3d  0            999 V2000%n", na, nb, m.isAbsStereo() ? 1 : 0));
        List<String> chg = new ArrayList<>();
        List<String> iso = new ArrayList<>();
        List<String> rad = new ArrayList<>();
        StringBuilder aliases = new StringBuilder();
        for (int i = 0; i < na; i++) {
            MolAtom a = m.getAtom(i);
            int ch = a.getCharge();
            // The charge column uses the code 4 − charge for charges −3..3 other than 0: +1 gives
            // 3 and −1 gives 5. Larger charges get 0 there and rely on the M  CHG line. The atom
            // map lands at columns 60–62.
            sb.append(String.format(Locale.ROOT, "%10.4f%10.4f%10.4f %-3s 0%3d  0  0  0  0  0  0  0%3d  0  0%n",
                    a.getX(), a.getY(), a.getZ(), symbol(a),
                    ch >= -3 && ch <= 3 && ch != 0 ? 4 - ch : 0, a.getAtomMap()));
            // Every nonzero charge is also listed for M  CHG. A reader that follows MdlImport's
            // rule resets the atom-block charges and takes these.
            if (ch != 0) {
                chg.add(String.format(Locale.ROOT, " %3d %3d", i + 1, ch));
            }
            if (a.getMassno() != 0) {
                iso.add(String.format(Locale.ROOT, " %3d %3d", i + 1, a.getMassno()));
            }
            int r = a.getRadical();
            // RAD1 maps to 2, RAD2_SINGLET to 1, and RAD2 or RAD2_TRIPLET to 3. MdlImport reads 3
            // back as RAD2_TRIPLET, so RAD2 does not round-trip.
            int mdlRad = r == MolAtom.RAD1 ? 2 : r == MolAtom.RAD2_SINGLET ? 1 : r == MolAtom.RAD2 || r == MolAtom.RAD2_TRIPLET ? 3 : 0;
            if (mdlRad != 0) {
                rad.add(String.format(Locale.ROOT, " %3d %3d", i + 1, mdlRad));
            }
            String alias = a.getAliasstr();
            if (alias != null && !alias.isEmpty()) {
                // Written as an "A  nnn" line followed by the alias text on its own line, which is
                // the pair that MdlImport reads back.
                aliases.append(String.format(Locale.ROOT, "A  %3d%n", i + 1)).append(alias).append('\n');
            }
        }
        for (int i = 0; i < nb; i++) {
            MolBond b = m.getBond(i);
            // Wedge flags map UP to 1, DOWN to 6 and WAVY to 4. Without a wedge, an unspecified
            // cis/trans gives 3; anything else gives 0.
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            int mdlStereo = st == MolBond.UP ? 1 : st == MolBond.DOWN ? 6 : st == MolBond.WAVY ? 4
                    : (b.getFlags() & MolBond.CTUMASK) == MolBond.CTUNSPEC ? 3 : 0;
            // Molfile atom numbers are 1-based, hence the +1 on each index.
            sb.append(String.format(Locale.ROOT, "%3d%3d%3d%3d%n",
                    m.indexOf(b.getAtom1()) + 1, m.indexOf(b.getAtom2()) + 1, b.getType(), mdlStereo));
        }
        sb.append(aliases);
        propertyLines(sb, "M  CHG", chg);
        propertyLines(sb, "M  ISO", iso);
        propertyLines(sb, "M  RAD", rad);
        sb.append("M  END\n");
        if (sdf) {
            // Each property that converts to a non-null string is written as a "> <key>" line,
            // then the value, then a blank line.
            for (String key : m.properties().getKeys()) {
                String v = beldetia.marvin.io.MPropHandler.convertToString(m.properties(), key);
                if (v != null) {
                    sb.append("> <").append(key).append(">\n").append(v).append("\n\n");
                }
            }
            sb.append("$$$$\n");
        }
        return sb.toString();
    }

    /**
     * Puts at most 8 entries on each line, with the count in three characters. For example, 10
     * charges give "M  CHG  8…" and then "M  CHG  2…". An empty list writes nothing.
     */
    private static void propertyLines(StringBuilder sb, String tag, List<String> entries) {
        for (int i = 0; i < entries.size(); i += 8) {
            List<String> part = entries.subList(i, Math.min(i + 8, entries.size()));
            sb.append(tag).append(String.format(Locale.ROOT, "%3d", part.size())).append(String.join("", part)).append('\n');
        }
    }

    private static String symbol(MolAtom a) {
        return a.getSymbol();
    }

    /** Atomic number of an MDL/MRV atom symbol, query symbols included. */
    public static int atomicNumber(String sym) {
        // The query symbols A, Q, * and L map to constants; every other symbol is looked up in
        // PeriodicSystem. MdlImport uses this for the symbol column.
        switch (sym) {
            case "A":
                return MolAtom.ANY;
            case "Q":
                return MolAtom.HETERO;
            case "*":
                return MolAtom.STAR;
            case "L":
                return MolAtom.LIST;
            default:
                return beldetia.struc.PeriodicSystem.findAtomicNumber(sym);
        }
    }
}
