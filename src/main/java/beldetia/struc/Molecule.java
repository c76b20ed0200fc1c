package beldetia.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.formats.MolExporter;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A molecule: a graph with S-groups, a name, properties and the format it was read from. */
public class Molecule extends MoleculeGraph {
    private final List<Sgroup> sgroups = new ArrayList<>();
    private MPropertyContainer properties = new MPropertyContainer();
    /**
     * inputFormat stays null until a format is set.
     */
    private String name = "", inputFormat;

    public Molecule() { }

    @Override
    protected MoleculeGraph newInstance() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A subclass without an accessible no-argument constructor is copied as a plain
            // Molecule.
            return new Molecule();
        }
    }

    @Override
    public Molecule clone() { return (Molecule) super.clone(); }

    public Molecule cloneMolecule() { return clone(); }

    /** Copies atoms, bonds, S-groups, name and properties into g. */
    @Override
    public void clonecopy(MoleculeGraph g) {
        super.clonecopy(g);
        if (!(g instanceof Molecule)) return;
        Molecule m = (Molecule) g;
        m.sgroups.clear();
        Map<MolAtom, MolAtom> map = new HashMap<>();
        // Pairs atoms by index, relying on g holding the copied atoms in this molecule's order.
        for (int i = 0; i < getAtomCount(); i++) map.put(getAtom(i), m.getAtom(i));
        copySgroups(m, map, true);
        m.name = name;
        m.inputFormat = inputFormat;
        // The container is cloned, so later edits do not reach the copy, but its values are
        // shared.
        m.properties = properties.clone();
    }

    /** Copies the S-groups into m (all, or those on the mapped atoms), with their parents. */
    private void copySgroups(Molecule m, Map<MolAtom, MolAtom> map, boolean all) {
        Map<Sgroup, Sgroup> smap = new HashMap<>();
        for (Sgroup s : sgroups) {
            boolean contracted = s instanceof SuperatomSgroup && ((SuperatomSgroup) s).isContracted();
            // Unless all is set, a contracted superatom group counts by its superatom and any
            // other group by its first atom.
            if (!all && !(contracted ? map.containsKey(((SuperatomSgroup) s).getSuperAtom())
                    : s.getAtomCount() > 0 && map.containsKey(s.getAtom(0)))) continue;
            Sgroup c = s.cloneSgroup(m, map);
            smap.put(s, c);
            m.sgroups.add(c);
        }
        // Parents are linked once every clone exists, since a parent may come later in the list; a
        // parent that was not copied becomes null.
        for (Sgroup s : smap.keySet()) if (s.getParentSgroup() != null) smap.get(s).setParentSgroup(smap.get(s.getParentSgroup()));
    }

    /** The fragments; Molecule copies carry the S-groups of their atoms. */
    @Override
    public <C extends MoleculeGraph> C[] findFrags(Class<C> cls, int options) {
        C[] r = super.findFrags(cls, options);
        int[] ids = getFragIds();
        for (int f = 0; f < r.length; f++) {
            if (!(r[f] instanceof Molecule)) continue;
            Map<MolAtom, MolAtom> map = new HashMap<>();
            // k numbers the atoms of fragment f in index order, assuming the fragment lists them
            // in that order.
            for (int i = 0, k = 0; i < ids.length; i++) if (ids[i] == f) map.put(getAtom(i), r[f].getAtom(k++));
            copySgroups((Molecule) r[f], map, false);
        }
        return r;
    }

    /** Empties the molecule for reading a new one in the given format. */
    public void clearForImport(String format) {
        clear();
        inputFormat = format;
    }

    @Override
    public void removeAll() {
        super.removeAll();
        // S-groups go as well, since their atoms are gone.
        sgroups.clear();
    }

    @Override
    public void clear() {
        super.clear();
        properties.clear();
        name = "";
        // The absolute stereo flag is reset along with the name and properties.
        setAbsStereo(false);
    }

    @Override
    public void removeAtom(MolAtom a, int cleanupFlags) {
        super.removeAtom(a, cleanupFlags);
        // Iterates over a copy because emptied groups are removed from the list during the loop.
        for (Sgroup s : new ArrayList<>(sgroups)) {
            s.removeAtom(a);
            if (s.getAtomCount() == 0) sgroups.remove(s);
        }
    }

    public String getName() { return name; }

    /**
     * Null becomes the empty name, so getName never returns null.
     */
    public void setName(String n) { name = n == null ? "" : n; }

    public String getInputFormat() { return inputFormat; }

    public void setInputFormat(String f) { inputFormat = f; }

    public boolean isReaction() { return false; }

    /** The plain molecule this structure stands for (itself). */
    public Molecule getSimplifiedMolecule() { return this; }

    // ---- properties

    public MPropertyContainer properties() { return properties; }

    public String getProperty(String key) { return properties.getString(key); }

    public void setProperty(String key, String value) { properties.setString(key, value); }

    public Object getPropertyObject(String key) { return properties.getObject(key); }

    public void setPropertyObject(String key, Object value) { properties.setObject(key, value); }

    public int getPropertyCount() { return properties.size(); }

    /**
     * Builds the key list on every call; a null index throws when unboxed.
     */
    public String getPropertyKey(Integer i) { return properties.getKeys().get(i); }

    public void clearProperties() { properties.clear(); }

    public void clearExtraLabels() { for (MolAtom a : theAtoms) a.setExtraLabel(null); }

    /** Cleans the coordinates to the given dimension. */
    public void clean(int d, String opts) { Cleaner.clean(this, d, opts); }

    // ---- S-groups

    /** The S-group an atom belongs to: a superatom's own group, or the smallest group holding the atom; null if none. */
    public Sgroup findSgroupOf(MolAtom a) {
        return a instanceof beldetia.struc.sgroup.SgroupAtom ? ((beldetia.struc.sgroup.SgroupAtom) a).getSgroup() : findSmallestSgroupContaining(a);
    }

    /** The S-group with the fewest atoms that holds the atom, or null. */
    public Sgroup findSmallestSgroupContaining(MolAtom a) {
        Sgroup best = null;
        // On a tie, the earlier group in the list wins.
        for (Sgroup s : sgroups) if (s.hasAtom(a) && (best == null || s.getAtomCount() < best.getAtomCount())) best = s;
        return best;
    }

    public int getSgroupCount() { return sgroups.size(); }

    public Sgroup getSgroup(int i) { return sgroups.get(i); }

    public Sgroup[] getSgroupArray() { return sgroups.toArray(new Sgroup[0]); }

    public void addSgroup(Sgroup s) {
        // Adding a group twice keeps one entry but still sets its parent molecule.
        if (!sgroups.contains(s)) sgroups.add(s);
        s.setParentMolecule(this);
    }

    /** Removes the S-group and its atoms. */
    public void removeSgroup(Sgroup s) {
        // Ungrouping first expands a contracted superatom before its atoms are removed.
        ungroupSgroup(s);
        for (MolAtom a : s.getAtomArray()) removeAtom(a);
    }

    /** Removes the S-group but keeps its atoms (expanding it first if it is contracted). */
    public void ungroupSgroup(Sgroup s) {
        if (s instanceof SuperatomSgroup) ((SuperatomSgroup) s).expand(0);
        sgroups.remove(s);
        // Children move up to the removed group's parent.
        for (Sgroup c : sgroups) if (c.getParentSgroup() == s) c.setParentSgroup(s.getParentSgroup());
    }

    /**
     * Loops over a snapshot, so changes to the S-group list cannot disturb the iteration.
     */
    public void ungroupSgroups() { for (Sgroup s : getSgroupArray()) ungroupSgroup(s); }

    /** Expands every contracted superatom S-group. */
    public void expandSgroups() {
        // Loops over a snapshot, so changes to the list during expand cannot disturb the
        // iteration.
        for (Sgroup s : getSgroupArray()) if (s instanceof SuperatomSgroup) ((SuperatomSgroup) s).expand(0);
    }

    /** Contracts every superatom S-group into its superatom. */
    public void contractSgroups() {
        // Loops over a snapshot, so changes to the list during contract cannot disturb the
        // iteration.
        for (Sgroup s : getSgroupArray()) if (s instanceof SuperatomSgroup) ((SuperatomSgroup) s).contract(0);
    }

    // ---- fragments

    /** Moves the atoms, bonds and S-groups of g into this molecule. */
    public void fuse(MoleculeGraph g) { fuse(g, false); }

    /**
     * Moves the atoms, bonds and S-groups of g into this molecule. With check, an atom of g lying on an atom
     * of the same element here (closer than 0.1) is merged into it.
     */
    public void fuse(MoleculeGraph g, boolean check) {
        // Fusing a molecule into itself does nothing.
        if (g == this) return;
        // A graph that does not own its atoms, such as a selection, is copied so that its owner
        // keeps them.
        if (!g.ownsAtoms()) g = g.clone();
        Map<MolAtom, MolAtom> merged = new HashMap<>();
        if (check) {
            // Each atom of g merges into the first matching atom found here.
            for (MolAtom a : g.getAtomArray())
                for (MolAtom b : getAtomArray())
                    if (a.getAtno() == b.getAtno() && a.getLocation().distance(b.getLocation()) < 0.1) { merged.put(a, b); break; }
        }
        // The bonds of g are captured before its atoms are added here.
        MolBond[] bonds = g.getBondArray();
        for (MolAtom a : g.getAtomArray()) if (!merged.containsKey(a)) add(a);
        for (MolBond b : bonds) {
            MolAtom a1 = merged.getOrDefault(b.getAtom1(), b.getAtom1()), a2 = merged.getOrDefault(b.getAtom2(), b.getAtom2());
            // A bond with both ends kept moves over unchanged. A bond whose ends merge into one
            // atom, or that would duplicate an existing bond, is dropped. Otherwise it is replaced
            // by a copy between the merged ends.
            if (a1 == b.getAtom1() && a2 == b.getAtom2()) {
                add(b);
            } else if (a1 != a2 && a1.getBondTo(a2) == null) {
                // Unlinked from its old ends first, so those atoms no longer list it.
                b.getAtom1().bonds.remove(b);
                b.getAtom2().bonds.remove(b);
                add(b.cloneBond(a1, a2));
            }
        }
        if (g instanceof Molecule && g.ownsAtoms()) {
            Molecule m = (Molecule) g;
            for (Sgroup s : m.getSgroupArray()) addSgroup(s);
            // g is emptied so that no atom or S-group is held by two molecules.
            m.sgroups.clear();
            m.theAtoms.clear();
            m.theBonds.clear();
            m.changed();
        }
        // A molecule without a dimension takes the dimension of g.
        if (dim == 0) dim = g.getDim();
    }

    /** Splits the molecule into its fragments; this molecule is emptied. */
    public Molecule[] convertToFrags() {
        SelectionMolecule[] sel = findFrags();
        Molecule[] r = new Molecule[sel.length];
        for (int i = 0; i < sel.length; i++) {
            r[i] = new Molecule();
            // Each fragment keeps this molecule's dimension.
            r[i].setDim(dim);
            for (MolAtom a : sel[i].getAtomArray()) r[i].add(a);
            for (MolBond b : sel[i].getBondArray()) r[i].add(b);
            // An S-group goes with the fragment that holds its first atom.
            for (Sgroup s : getSgroupArray())
                if (s.getAtomCount() > 0 && sel[i].contains(s.getAtom(0))) r[i].addSgroup(s);
        }
        // This molecule is emptied because its atoms and bonds now belong to the fragments.
        sgroups.clear();
        theAtoms.clear();
        theBonds.clear();
        changed();
        return r;
    }

    // ---- hydrogens

    /**
     * Adds implicit hydrogens as explicit atoms (true), or turns explicit hydrogens into implicit ones (false).
     * Returns false, changing nothing, if an atom's valence is wrong.
     */
    public boolean hydrogenize(boolean add) {
        valenceCheck();
        // The check runs before any change, so a failure leaves the molecule as it was.
        if (hasValenceError()) return false;
        if (add) {
            for (MolAtom a : getAtomArray()) {
                int h = a.getImplicitHcount();
                for (int k = 0; k < h; k++) {
                    // Spreads the hydrogens around the atom at distance 1. Example: the first of
                    // two hydrogens on an atom with one bond sits at 2π·1/4, which is 90 degrees.
                    double ang = 2 * Math.PI * (k + 1) / (h + a.getBondCount() + 1);
                    MolAtom hy = new MolAtom(1, a.getX() + Math.cos(ang), a.getY() + Math.sin(ang), a.getZ());
                    add(new MolBond(a, hy));
                }
                // The fixed count is cleared because the hydrogens are now explicit.
                if (h > 0) a.setImplicitHcount(-1);
            }
        } else {
            for (MolAtom a : getAtomArray()) {
                // Only plain hydrogens are removed: no isotope, no charge, exactly one bond.
                if (a.getAtno() != 1 || a.getMassno() != 0 || a.getCharge() != 0 || a.getBondCount() != 1) continue;
                MolAtom heavy = a.getLigand(0);
                // H2, and hydrogens on double, query or wedged-from-heavy bonds, stay explicit.
                if (heavy.getAtno() == 1 || a.getBond(0).getType() != MolBond.SINGLE || a.getBond(0).getStereo1(heavy) != 0) continue;
                int h = heavy.getImplicitHcount();
                removeAtom(a);
                // The count is fixed only when the computed count did not rise, as for atoms
                // without a valence rule.
                if (heavy.getImplicitHcount() != h + 1) heavy.setImplicitHcount(h + 1);
            }
        }
        return true;
    }

    // ---- formats

    /** The molecule in a file format. */
    public String toFormat(String format) {
        try {
            return MolExporter.exportToFormat(this, format);
        } catch (IOException e) {
            // I/O failures surface unchecked, keeping the original message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String exportToFormat(String format) { return toFormat(format); }

    // ---- elemental analysis (the viewer applet asks for these by name)

    /** Average molecular mass, implicit hydrogens included. */
    public double getMass() { return elementalAnalysis().mass(); }

    /** Monoisotopic mass. */
    public double getExactMass() { return elementalAnalysis().exactMass(); }

    /** Molecular formula in Hill order. */
    public String getFormula() { return elementalAnalysis().formula(); }

    /**
     * A fresh calculation on every call, so results follow the current atoms.
     */
    private ElementalAnalysisCalc elementalAnalysis() {
        ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
        calc.setMolecule(this);
        return calc;
    }

    /**
     * An unnamed molecule prints its atom count, for example "Molecule(6 atoms)".
     */
    @Override
    public String toString() { return name.isEmpty() ? "Molecule(" + getAtomCount() + " atoms)" : name; }
}
