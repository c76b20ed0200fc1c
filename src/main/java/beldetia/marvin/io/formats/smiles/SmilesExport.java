/*
 * Turns a Molecule into one SMILES line. convert builds a SmilesModel.View and runs a Writer over
 * it; for the cx formats it then appends the extension, and finally the name. The Writer first
 * walks each component depth first to split bonds into tree bonds and ring closures. It then emits
 * atoms in that order and records the written atom and bond order in the view. extension reads
 * those orders, so it gives correct positions only after the Writer has run.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * SMILES and CXSMILES writer (formats {@code smiles}, {@code cxsmiles}, {@code smarts}, {@code cxsmarts}).
 * Writes aromatic atoms in lower case, brackets for charge, isotope, map, chirality and
 * unusual H counts, ring closures, {@code @}/{@code @@} and {@code /}/{@code \} marks; the
 * CXSMILES extension holds coordinates, atom labels, wedges and atom properties.
 * Options: {@code n} no name, {@code -c} no coordinates ({@code +c}: with coordinates, the default).
 */
public class SmilesExport extends MolExportModule {

    /**
     * Set by open: true for format names starting with "cx" in any case, so cxsmiles and cxsmarts
     * get the extension.
     */
    private boolean cx;
    private boolean writeName = true;
    private boolean coords = true;

    @Override
    public Object open(String fmt) throws MolExportException {
        cx = fmt.toLowerCase(Locale.ROOT).startsWith("cx");
        return super.open(fmt);
    }

    /**
     * Handles the option at i and returns the index after the characters it consumed, or i itself
     * when the character does not start n, +c or -c.
     */
    @Override
    protected int parseOption(String opts, int i) {
        char c = opts.charAt(i);
        if (c == 'n') {
            writeName = false;
            return i + 1;
        }
        if ((c == '+' || c == '-') && i + 1 < opts.length() && opts.charAt(i + 1) == 'c') {
            coords = c == '+';
            return i + 2;
        }
        return i;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        StringBuilder sb = new StringBuilder();
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            // reaction SMILES: reactants>agents>products, the components of each side joined by dots
            Molecule[][] sides = {rxn.getReactants(), rxn.getAgents(), rxn.getProducts()};
            // Sides are written as reactants, agents, products, with '>' after the first two only,
            // so no agents give "CC>>O". Each component gets its own view and Writer, and
            // reactions get no extension or name.
            for (int i = 0; i < sides.length; i++) {
                for (int k = 0; k < sides[i].length; k++) {
                    // append returns the same builder, so each Writer adds its component right
                    // after the '.' appended before it.
                    new Writer(SmilesModel.view(sides[i][k]), sb.append(k > 0 ? "." : "")).write();
                }
                sb.append(i < 2 ? ">" : "");
            }
            return sb.append('\n').toString();
        }
        SmilesModel.View v = SmilesModel.view(mol);
        // write must run before extension, because it fills v.order and v.bondOrder, which map
        // written positions to atom and bond indices.
        new Writer(v, sb).write();
        if (cx) {
            String ext = extension(v, mol);
            if (!ext.isEmpty()) {
                sb.append(" |").append(ext).append('|');
            }
        }
        String name = mol.getName();
        if (writeName && name != null && !name.isEmpty()) {
            sb.append(' ').append(name);
        }
        return sb.append('\n').toString();
    }

    private String extension(SmilesModel.View v, Molecule mol) {
        List<String> fields = new ArrayList<>();
        // Coordinates follow the written atom order, with x,y,z separated by ',' and atoms by ';'.
        // z is left empty when it is 0, e.g. "(1.5,-2,)".
        if (v.coords != null && coords) {
            StringBuilder c = new StringBuilder("(");
            for (int k = 0; k < v.n; k++) {
                int a = v.order.get(k);
                c.append(k > 0 ? ";" : "").append(num(v.coords[a][0])).append(',').append(num(v.coords[a][1]))
                        .append(',').append(v.coords[a][2] == 0 ? "" : num(v.coords[a][2]));
            }
            fields.add(c.append(')').toString());
        }
        // The label field is written only when some atom has a label; unlabelled atoms keep an
        // empty slot so positions match the written order.
        boolean anyLabel = false;
        StringBuilder l = new StringBuilder("$");
        for (int k = 0; k < v.n; k++) {
            String s = v.labels[v.order.get(k)];
            anyLabel |= s != null;
            l.append(k > 0 ? ";" : "").append(s == null ? "" : s);
        }
        if (anyLabel) {
            fields.add(l.append('$').toString());
        }
        // Pass 1 writes wU for wedge value 1 and pass 2 writes wD for value 2. Each item is the
        // written position of the bond's first atom, then the bond's position in bondOrder, e.g.
        // "wU:0.1".
        for (int dir = 1; dir <= 2; dir++) {
            StringBuilder w = new StringBuilder(dir == 1 ? "wU:" : "wD:");
            boolean any = false;
            for (int k = 0; k < v.bondOrder.size(); k++) {
                int b = v.bondOrder.get(k);
                if (v.wedge[b] == dir) {
                    w.append(any ? "," : "").append(v.order.indexOf(v.b1[b])).append('.').append(k);
                    any = true;
                }
            }
            if (any) {
                fields.add(w.toString());
            }
        }
        // All atom properties go into a single atomProp field as :atom.key.value entries, with
        // atoms numbered by written position; the prefix is added only before the first entry.
        StringBuilder props = new StringBuilder();
        for (int k = 0; k < v.n; k++) {
            for (Map.Entry<String, Object> e : mol.getAtom(v.order.get(k)).propertySet()) {
                props.append(props.length() == 0 ? "atomProp" : "").append(':').append(k).append('.')
                        .append(e.getKey()).append('.').append(e.getValue());
            }
        }
        if (props.length() > 0) {
            fields.add(props.toString());
        }
        return String.join(",", fields);
    }

    /**
     * Formats with four decimals, then removes trailing zeros and a trailing dot: 10.0 gives
     * "10.0000", then "10.", then "10". A value like -0.00001 gives "-0" and is written as "0".
     */
    private static String num(double d) {
        String s = String.format(Locale.ROOT, "%.4f", d).replaceAll("0+$", "").replaceAll("\\.$", "");
        return s.equals("-0") ? "0" : s;
    }

    /** Depth first SMILES writer over the view. */
    private static class Writer {
        private final SmilesModel.View v;
        private final StringBuilder sb;
        /**
         * seen marks atoms reached in the current pass; ringBond marks bonds written as ring
         * closures.
         */
        private final boolean[] seen;
        private final boolean[] ringBond;
        /**
         * ringsAt lists each atom's closure bonds; ringNo holds the ring number of a closure bond
         * from its first end on.
         */
        private final List<List<Integer>> ringsAt = new ArrayList<>();
        private final int[] ringNo;
        /**
         * free holds the unused ring numbers, 1 to 99, and pollFirst always hands out the lowest.
         */
        private final TreeSet<Integer> free = new TreeSet<>();
        /**
         * children lists each atom's tree bonds in the order walk found them.
         */
        private final List<List<Integer>> children = new ArrayList<>();

        Writer(SmilesModel.View v, StringBuilder sb) {
            this.v = v;
            this.sb = sb;
            seen = new boolean[v.n];
            ringBond = new boolean[v.b1.length];
            ringNo = new int[v.b1.length];
            for (int i = 0; i < v.n; i++) {
                ringsAt.add(new ArrayList<>());
                children.add(new ArrayList<>());
            }
            for (int i = 1; i < 100; i++) {
                free.add(i);
            }
        }

        /**
         * Both passes cover every component. The first fixes tree and closure bonds for all atoms;
         * seen is then cleared so the second pass can emit each component, separated by '.'.
         */
        void write() {
            boolean first = true;
            for (int a = 0; a < v.n; a++) {
                if (!seen[a]) {
                    walk(a, -1);
                }
            }
            java.util.Arrays.fill(seen, false);
            for (int a = 0; a < v.n; a++) {
                if (!seen[a]) {
                    sb.append(first ? "" : ".");
                    first = false;
                    emit(a, -1);
                }
            }
        }

        /**
         * A bond to an unseen atom becomes a tree bond of a. A bond to an atom already seen
         * becomes a ring closure stored at both ends, and ringBond stops the other end from taking
         * it again.
         */
        private void walk(int a, int parentBond) {
            seen[a] = true;
            for (int b : v.bondsOf.get(a)) {
                if (b == parentBond || ringBond[b]) {
                    continue;
                }
                int o = v.other(b, a);
                if (!seen[o]) {
                    children.get(a).add(b);
                    walk(o, b);
                } else if (!children.get(o).contains(b)) {
                    ringBond[b] = true;
                    ringsAt.get(o).add(b);
                    ringsAt.get(a).add(b);
                }
            }
        }

        private void emit(int a, int parentBond) {
            seen[a] = true;
            v.order.add(a);
            if (parentBond >= 0) {
                v.bondOrder.add(parentBond);
            }
            // The neighbour order parent, closure partners, children matches their order in the
            // output, and atom uses it to choose @ or @@.
            List<Integer> nbrs = new ArrayList<>();
            if (parentBond >= 0) {
                nbrs.add(v.other(parentBond, a));
            }
            for (int b : ringsAt.get(a)) {
                nbrs.add(v.other(b, a));
            }
            for (int b : children.get(a)) {
                nbrs.add(v.other(b, a));
            }
            StringBuilder rings = new StringBuilder();
            // A closure's first end takes the lowest free number and writes the bond symbol there,
            // recording the bond in bondOrder. The second end returns the number to free for reuse
            // and writes the same number. Numbers above 9 are written as %nn, e.g. ring 12 as
            // "%12".
            for (int b : ringsAt.get(a)) {
                if (ringNo[b] == 0) {
                    ringNo[b] = free.pollFirst();
                    rings.append(bondSymbol(b, a));
                    v.bondOrder.add(b);
                } else {
                    free.add(ringNo[b]);
                }
                int r = ringNo[b];
                rings.append(r < 10 ? String.valueOf(r) : "%" + r);
            }
            sb.append(atom(a, nbrs, parentBond >= 0)).append(rings);
            List<Integer> ch = children.get(a);
            // All children but the last go in parentheses as branches and the last continues the
            // chain, so a C with children O and N gives "C(O)N".
            for (int k = 0; k < ch.size(); k++) {
                int b = ch.get(k);
                int o = v.other(b, a);
                boolean branch = k < ch.size() - 1;
                sb.append(branch ? "(" : "").append(bondSymbol(b, a));
                emit(o, b);
                sb.append(branch ? ")" : "");
            }
        }

        /**
         * Direction marks take precedence: dir 1 is '/' when written from the bond's first atom,
         * and the symbol flips from the other end. A single bond between two aromatic atoms gets
         * '-', because SmilesImport reads an unmarked bond there as aromatic. An aromatic bond is
         * implicit only between aromatic atoms and written ':' elsewhere.
         */
        private String bondSymbol(int b, int from) {
            int t = v.type[b];
            if (v.dir[b] != 0) {
                boolean up = v.dir[b] == 1 ^ v.b1[b] != from;
                return up ? "/" : "\\";
            }
            switch (t) {
                case 1:
                    return v.aromatic[v.b1[b]] && v.aromatic[v.b2[b]] ? "-" : "";
                case 2:
                    return "=";
                case 3:
                    return "#";
                case 4:
                    return v.aromatic[v.b1[b]] && v.aromatic[v.b2[b]] ? "" : ":";
                case 8:
                    return "~";
                default:
                    return "";
            }
        }

        /** An atom list: {@code C,N} or {@code !C;!N}. */
        private static String list(SmilesModel.View v, int a) {
            // A negated list puts '!' before each element and joins them with ';', and a plain
            // list joins with ','. This matches how SmilesImport reads [!C;!N] and [C,N].
            boolean not = v.atno[a] == SmilesImport.NOTLIST;
            StringBuilder sb = new StringBuilder();
            for (int z : v.list[a]) {
                sb.append(sb.length() > 0 ? (not ? ";" : ",") : "").append(not ? "!" : "").append(PeriodicSystem.getSymbol(z));
            }
            return sb.toString();
        }

        /** The atom; nbrs are its neighbours in written order (parent, ring closures, children). */
        private String atom(int a, List<Integer> nbrs, boolean hasParent) {
            String sym = v.symbol[a];
            boolean arom = v.aromatic[a];
            String chir = "";
            // The bracket H is placed after the parent, or first when there is none, as SMILES
            // reading order has it. @ is chosen when the evenness of that neighbour permutation
            // equals an even parity, otherwise @@.
            if (v.parity[a] == StereoConstants.PARITY_ODD || v.parity[a] == StereoConstants.PARITY_EVEN) {
                List<Integer> written = new ArrayList<>(nbrs);
                if (v.h[a] > 0) {
                    written.add(hasParent ? 1 : 0, SmilesImport.IMPLICIT_H);
                }
                chir = SmilesModel.evenPermutation(written) == (v.parity[a] == StereoConstants.PARITY_EVEN) ? "@" : "@@";
            }
            String s = arom ? sym.toLowerCase(Locale.ROOT) : sym;
            boolean organic = " B C N O P S F Cl Br I ".contains(" " + sym + " ")
                    && (!arom || " B C N O P S ".contains(" " + sym + " "));
            // An any atom with no charge, isotope or map is written as a bare "*".
            if (v.atno[a] == SmilesImport.ANY && v.charge[a] == 0 && v.mass[a] == 0 && v.map[a] == 0) {
                return "*";
            }
            // A bare symbol needs no query properties, charge, isotope, map or chirality. Its H
            // count must also equal the one from SmilesModel.impliedH, so that reading it back
            // gives the same count.
            if (organic && v.qprops.get(a).isEmpty() && v.charge[a] == 0 && v.mass[a] == 0 && v.map[a] == 0 && chir.isEmpty()
                    && v.h[a] == SmilesModel.impliedH(v, a)) {
                return s;
            }
            // Bracket order is isotope, symbol or list, chirality, H count, charge, query
            // properties, map, e.g. "[13CH3+:2]".
            StringBuilder b = new StringBuilder("[");
            if (v.mass[a] > 0) {
                b.append(v.mass[a]);
            }
            b.append(v.atno[a] == SmilesImport.ANY ? "*" : v.list[a] != null ? list(v, a) : s).append(chir);
            if (v.h[a] > 0) {
                b.append('H').append(v.h[a] > 1 ? String.valueOf(v.h[a]) : "");
            }
            int c = v.charge[a];
            if (c != 0) {
                // The sign comes first and the magnitude only when above 1, so -2 gives "-2" and
                // +1 gives "+".
                b.append(c > 0 ? '+' : '-').append(Math.abs(c) > 1 ? String.valueOf(Math.abs(c)) : "");
            }
            v.qprops.get(a).forEach((k, q) -> b.append(';').append(k).append(q));
            if (v.map[a] > 0) {
                b.append(':').append(v.map[a]);
            }
            return b.append(']').toString();
        }
    }
}
