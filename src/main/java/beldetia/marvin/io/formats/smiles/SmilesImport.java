/*
 * Reads one SMILES line per structure. readMol skips blank lines. createMol peeks at the next
 * non-blank line and puts it back, choosing a RxnMolecule when the SMILES part contains '>'.
 * readMol(String) splits the line at its first whitespace: parse turns the SMILES into a Graph,
 * readExtension may take extension text from the rest, and Graph.build hands the Graph to
 * SmilesModel to fill the Molecule.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SMILES reader, one structure per line, the text after the SMILES being the name.
 * Reads the organic subset, bracket atoms (isotope, charge, H count, atom map,
 * {@code @}/{@code @@}), aromatic atoms, ring closures, branches, {@code /}/{@code \}
 * marks and the SMARTS-like query features used in atom type patterns:
 * {@code *}, {@code A}, {@code Q}, {@code #n}, atom lists {@code [C,N]},
 * {@code [!C;!N]} and the {@code X}, {@code H}, {@code R} properties.
 */
public class SmilesImport extends MolImportModule {

    /**
     * Set by initMolImport; readMol(Molecule) needs it set, while createMol handles null.
     */
    private MolInputStream in;

    @Override
    public void initMolImport(MolInputStream is) {
        in = is;
    }

    @Override
    public boolean readMol(Molecule m) throws IOException {
        String line;
        // Blank lines are skipped, and end of input returns false.
        do {
            line = in.readLine();
            if (line == null) {
                return false;
            }
        } while (line.trim().isEmpty());
        readMol(line, m);
        return true;
    }

    /** A reaction for a reaction SMILES (reactants>agents>products), else a molecule. */
    @Override
    public Molecule createMol() {
        if (in == null) {
            return new Molecule();
        }
        try {
            String line;
            do {
                line = in.readLine();
                if (line == null) {
                    return new Molecule();
                }
            } while (line.trim().isEmpty());
            // putBackLine makes the peeked line the one the following readMol reads. Only the
            // first whitespace-separated token is checked, so a '>' in the name does not make a
            // reaction; a read error falls back to a plain Molecule.
            in.putBackLine();
            return line.trim().split("\\s", 2)[0].contains(">") ? new RxnMolecule() : new Molecule();
        } catch (IOException e) {
            return new Molecule();
        }
    }

    /** Reads one SMILES line (with an optional name after it) into the molecule. */
    public void readMol(String s, Molecule m) throws MolFormatException {
        s = s.trim();
        int sp = 0;
        // sp ends the SMILES at the first whitespace. What follows is the name, or for extension
        // readers the extension plus the name.
        while (sp < s.length() && !Character.isWhitespace(s.charAt(sp))) {
            sp++;
        }
        // Reaction lines skip readExtension; all text after the SMILES becomes the name.
        if (m instanceof RxnMolecule) {
            readReaction(s.substring(0, sp), (RxnMolecule) m);
            if (sp < s.length()) {
                m.setName(s.substring(sp).trim());
            }
            return;
        }
        Graph g = parse(s.substring(0, sp));
        String rest = s.substring(sp).trim();
        // The extension is read before build so its coordinates, labels, wedges and properties are
        // in the Graph when the molecule is filled.
        rest = readExtension(g, rest);
        g.build(m);
        if (!rest.isEmpty()) {
            m.setName(rest);
        }
    }

    /** Reads a reaction SMILES: the fragments of each side become its reactants, agents and products. */
    private void readReaction(String smiles, RxnMolecule rxn) throws MolFormatException {
        // The limit -1 keeps empty sides, so "CC>>O" gives three sides with an empty middle; any
        // count other than three is an error.
        String[] sides = smiles.split(">", -1);
        if (sides.length != 3) {
            throw new MolFormatException("Invalid reaction SMILES: " + smiles);
        }
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int i = 0; i < 3; i++) {
            if (!sides[i].isEmpty()) {
                Molecule side = new Molecule();
                parse(sides[i]).build(side);
                // Each side is parsed as one molecule, then each of its fragments becomes a
                // separate component of that side's type.
                for (Molecule f : side.convertToFrags()) {
                    rxn.addComponent(f, types[i]);
                }
            }
        }
    }

    /** Reads the extension after the SMILES; plain SMILES has none. @return the text left */
    protected String readExtension(Graph g, String rest) throws MolFormatException {
        return rest;
    }

    private static final String ORGANIC = "Cl Br B C N O P S F I";
    private static final String AROMATIC = "b c n o p s se as te";

    /**
     * prev is the atom the next atom or ring number attaches to, -1 at the start and after '.'.
     * bond holds a pending bond symbol, 0 for none. branches saves prev at '(' and restores it at
     * ')', so in "CC(O)N" both O and N bond to the second C.
     */
    static Graph parse(String s) throws MolFormatException {
        Graph g = new Graph();
        Deque<Integer> branches = new ArrayDeque<>();
        Map<Integer, int[]> rings = new HashMap<>(); // number -> {atom, bond symbol, nbr slot}
        int prev = -1;
        char bond = 0;
        int i = 0;
        try {
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '(') {
                    branches.push(prev);
                    i++;
                } else if (c == ')') {
                    prev = branches.pop();
                    i++;
                } else if ("-=#:/\\~".indexOf(c) >= 0) {
                    bond = c;
                    i++;
                } else if (c == '.') {
                    prev = -1;
                    i++;
                } else if (Character.isDigit(c) || c == '%') {
                    int n;
                    if (c == '%') {
                        n = Integer.parseInt(s.substring(i + 1, i + 3));
                        i += 3;
                    } else {
                        n = c - '0';
                        i++;
                    }
                    int[] open = rings.remove(n);
                    if (open == null) {
                        g.atoms.get(prev).nbrs.add(-1);
                        rings.put(n, new int[] {prev, bond, g.atoms.get(prev).nbrs.size() - 1});
                    } else {
                        // A bond symbol at either end sets the closure type, the closing one
                        // taking precedence, so "C=1CCCCC1" gives a double bond.
                        char b = bond != 0 ? bond : (char) open[1];
                        g.atoms.get(open[0]).nbrs.set(open[2], prev);
                        // chain is false because both neighbour lists were already updated by
                        // hand.
                        g.addBond(open[0], prev, b, false);
                        g.atoms.get(prev).nbrs.add(open[0]);
                    }
                    bond = 0;
                } else {
                    Atom a = new Atom();
                    i = c == '[' ? parseBracket(s, i + 1, a) : parseOrganic(s, i, a);
                    g.atoms.add(a);
                    int idx = g.atoms.size() - 1;
                    if (prev >= 0) {
                        g.addBond(prev, idx, bond, true);
                    }
                    // A stereo centre's bracket H is listed right after the preceding atom, which
                    // addBond has just added, or first when there is none.
                    if (a.chiral != 0 && a.hcount > 0) {
                        a.nbrs.add(IMPLICIT_H);
                    }
                    bond = 0;
                    prev = idx;
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException, such as a ring number before any atom or a ')' with no branch
            // open, becomes a MolFormatException carrying the position.
            throw new MolFormatException("Invalid SMILES at position " + i + ": " + s, e);
        }
        // Open rings or branches, a bond symbol at the end, or no atoms at all make the SMILES
        // invalid.
        if (!rings.isEmpty() || !branches.isEmpty() || bond != 0 || g.atoms.isEmpty()) {
            throw new MolFormatException("Invalid SMILES: " + s);
        }
        return g;
    }

    /**
     * Cl and Br are checked first, so "Cl" is not read as C followed by l. Lower-case letters in
     * AROMATIC give aromatic atoms, A gives any atom and Q a hetero atom.
     */
    private static int parseOrganic(String s, int i, Atom a) {
        char c = s.charAt(i);
        if (c == '*') {
            a.atno = ANY;
            return i + 1;
        }
        String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
        if (two.equals("Cl") || two.equals("Br")) {
            a.atno = element(two);
            return i + 2;
        }
        String one = String.valueOf(c);
        if (ORGANIC.contains(one)) {
            a.atno = element(one);
        } else if (AROMATIC.contains(one)) {
            a.atno = element(one.toUpperCase());
            a.aromatic = true;
        } else if (c == 'A' || c == 'Q') {
            a.atno = c == 'A' ? ANY : HETERO;
        } else {
            throw new IllegalArgumentException("unknown atom " + c);
        }
        return i + 1;
    }

    static final int LIST = MolAtom.LIST;
    static final int NOTLIST = MolAtom.NOTLIST;
    static final int ANY = MolAtom.ANY;
    static final int HETERO = MolAtom.HETERO;
    /** The implicit H among the neighbours of a stereo centre: last in index order. */
    static final int IMPLICIT_H = Integer.MAX_VALUE;

    /** Parses a bracket atom from after the '[' ; returns the index after the ']'. */
    private static int parseBracket(String s, int i, Atom a) {
        // Without a ']' indexOf returns -1 and substring throws, which parse turns into a
        // MolFormatException.
        int end = s.indexOf(']', i);
        String t = s.substring(i, end);
        int j = 0;
        // Leading digits are the isotope mass, e.g. 13 in "[13CH4]".
        while (j < t.length() && Character.isDigit(t.charAt(j))) {
            j++;
        }
        if (j > 0) {
            a.massno = Integer.parseInt(t.substring(0, j));
        }
        List<Integer> list = new ArrayList<>();
        boolean not = false;
        boolean smarts = false;
        // A bracket atom has no implicit H: the count stays 0 unless written, unlike the -1 of an
        // organic-subset atom.
        a.hcount = 0;
        while (j < t.length()) {
            char c = t.charAt(j);
            // ';', '&', ',' and '!' mark the bracket as a query, so a later H becomes an H query
            // property instead of the count; '!' also makes the element list negated.
            if (c == ';' || c == '&' || c == ',' || c == '!') {
                not |= c == '!';
                smarts = true;
                j++;
            } else if (c == '@') {
                a.chiral = 1;
                j++;
                if (j < t.length() && t.charAt(j) == '@') {
                    a.chiral = 2;
                    j++;
                }
            } else if (c == '+' || c == '-') {
                // Charge is either repeated signs or one sign and a number: "++" gives 2, "-3"
                // gives -3 and "+" gives 1.
                int sign = c == '+' ? 1 : -1;
                int k = j + 1;
                while (k < t.length() && t.charAt(k) == c) {
                    k++;
                }
                int n = k - j;
                int d = k;
                while (d < t.length() && Character.isDigit(t.charAt(d))) {
                    d++;
                }
                if (d > k) {
                    n = Integer.parseInt(t.substring(k, d));
                }
                a.charge = sign * n;
                j = d;
            } else if (c == ':') {
                int d = j + 1;
                while (d < t.length() && Character.isDigit(t.charAt(d))) {
                    d++;
                }
                a.map = Integer.parseInt(t.substring(j + 1, d));
                j = d;
            } else if (c == '#') {
                int d = j + 1;
                while (d < t.length() && Character.isDigit(t.charAt(d))) {
                    d++;
                }
                list.add(Integer.parseInt(t.substring(j + 1, d)));
                j = d;
            } else if (c == 'H' && (a.atno != 0 || !list.isEmpty()) || "XRD".indexOf(c) >= 0 && !isElement2(t, j)) {
                int d = j + 1;
                while (d < t.length() && Character.isDigit(t.charAt(d))) {
                    d++;
                }
                int n = d > j + 1 ? Integer.parseInt(t.substring(j + 1, d)) : (c == 'R' ? 256 : 1);
                if (c == 'H' && !smarts) {
                    a.hcount = n;
                } else {
                    a.qprops.put(String.valueOf(c), n);
                }
                j = d;
            } else if (c == '*' || (c == 'A' || c == 'Q') && !isElement2(t, j)) {
                a.atno = c == 'Q' ? HETERO : ANY;
                j++;
            } else if (Character.isLetter(c)) {
                int len = isElement2(t, j) ? 2 : 1;
                String sym = t.substring(j, j + len);
                // A lower-case letter starts an aromatic atom. Two letters are taken only when
                // they appear in AROMATIC, e.g. "se", and the symbol is capitalised for the
                // lookup.
                if (Character.isLowerCase(c)) {
                    len = j + 1 < t.length() && AROMATIC.contains(t.substring(j, j + 2)) ? 2 : 1;
                    sym = t.substring(j, j + len);
                    a.aromatic = true;
                    sym = Character.toUpperCase(sym.charAt(0)) + sym.substring(1);
                }
                int z = element(sym);
                if (z <= 0) {
                    throw new IllegalArgumentException("unknown element " + sym);
                }
                list.add(z);
                j += len;
            } else {
                throw new IllegalArgumentException("unexpected " + c);
            }
        }
        // A single non-negated element sets atno. Several elements, or a negation, give LIST or
        // NOTLIST with the atomic numbers: "[C,N]" gives LIST {6, 7} and "[!C]" gives NOTLIST {6}.
        // With no element at all, the bracket must have held *, A or Q.
        if (list.size() == 1 && !not) {
            a.atno = list.get(0);
        } else if (!list.isEmpty()) {
            a.atno = not ? NOTLIST : LIST;
            a.list = list.stream().mapToInt(Integer::intValue).toArray();
        } else if (a.atno == 0) {
            throw new IllegalArgumentException("no element in [" + t + "]");
        }
        return end + 1;
    }

    /** Atomic number of an element symbol, 0 if it is none. */
    private static int element(String sym) {
        try {
            // D and T give 0, so they are never taken as elements; an unknown symbol also gives 0
            // instead of an exception.
            return sym.equals("D") || sym.equals("T") ? 0 : PeriodicSystem.findAtomicNumber(sym);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private static boolean isElement2(String t, int j) {
        // True when the next character is lower case and the two letters form an element.
        return j + 1 < t.length() && Character.isLowerCase(t.charAt(j + 1)) && element(t.substring(j, j + 2)) > 0;
    }

    /** A parsed atom. */
    static class Atom {
        /**
         * atno is an atomic number or one of ANY, HETERO, LIST and NOTLIST; for the last two, list
         * holds the atomic numbers.
         */
        int atno;
        boolean aromatic;
        int charge;
        int massno;
        int map;
        int hcount = -1; // -1: from the valence
        int chiral; // 0 none, 1 '@', 2 '@@'
        int[] list;
        /**
         * qprops maps X, R, D, and an H written after a query mark, to their numbers; props holds
         * values read from an atomProp extension field.
         */
        final Map<String, Integer> qprops = new HashMap<>();
        final Map<String, String> props = new HashMap<>();
        /** Neighbour atoms in SMILES order, {@link #IMPLICIT_H} for the H written in the bracket. */
        final List<Integer> nbrs = new ArrayList<>();
    }

    /** The parsed structure before it is put into a molecule. */
    static class Graph {
        final List<Atom> atoms = new ArrayList<>();
        final List<int[]> bonds = new ArrayList<>(); // {atom1, atom2, type, direction char}
        /**
         * coords and labels are indexed by atom position in atoms.
         */
        final List<double[]> coords = new ArrayList<>();
        final Map<Integer, String> labels = new HashMap<>();
        final Map<Integer, Integer> wedges = new HashMap<>(); // bond index -> 1 up, 2 down; atom1 is the narrow end
        final Map<Integer, Boolean> cisTrans = new HashMap<>(); // double bond index -> cis

        /**
         * An unmarked bond between two aromatic atoms becomes aromatic (type 4), while '-', '/'
         * and '\' give single bonds and keep the direction char only for '/' and '\'. chain adds
         * each atom to the other's nbrs; ring closures pass false because parse orders those nbrs
         * itself.
         */
        void addBond(int a1, int a2, char sym, boolean chain) {
            Atom x = atoms.get(a1);
            Atom y = atoms.get(a2);
            if (chain) {
                x.nbrs.add(a2);
                y.nbrs.add(a1);
            }
            int type = sym == '=' ? 2 : sym == '#' ? 3 : sym == ':' ? 4 : sym == '~' ? 8
                    : sym == 0 && x.aromatic && y.aromatic ? 4 : 1;
            bonds.add(new int[] {a1, a2, type, sym == '/' || sym == '\\' ? sym : 0});
        }

        void build(Molecule m) {
            SmilesModel.build(this, m);
        }
    }
}
