package beldetia.struc;

import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A reaction: reactant, agent and product molecules and the reaction arrow. */
public class RxnMolecule extends Molecule implements MObjectContainer {
    /**
     * These values index components; getAllFragments orders them reactants, agents, products.
     */
    public static final int REACTANTS = 0, PRODUCTS = 1, AGENTS = 2;
    @SuppressWarnings("unchecked")
    private final List<Molecule>[] components = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
    private MRArrow arrow;

    public RxnMolecule() { }

    /** The reaction a structure is, or holds as its R-group root; null if it is none. */
    public static RxnMolecule getReaction(MoleculeGraph g) {
        if (g instanceof RxnMolecule) return (RxnMolecule) g;
        // Covers an R-group query whose root is a reaction.
        if (g instanceof RgMolecule && ((RgMolecule) g).getRoot() instanceof RxnMolecule) return (RxnMolecule) ((RgMolecule) g).getRoot();
        return null;
    }

    public static RxnMolecule getReaction(Molecule m) { return getReaction((MoleculeGraph) m); }

    /**
     * A reaction made of a structure's fragments: those left of the arrow's middle are reactants, the others
     * products. The arrow (a copy) gets the given type.
     */
    public static RxnMolecule createReaction(Molecule m, MRArrow arrow, int arrowType) {
        RxnMolecule r = new RxnMolecule();
        // The x midpoint of the arrow splits the fragments. Without an arrow, every fragment is a
        // reactant.
        double mid = arrow == null ? 0 : (arrow.getPoint(0).getLocation().x + arrow.getPoint(1).getLocation().x) / 2;
        // The fragments come from a copy, so m itself is unchanged.
        for (Molecule f : m.cloneMolecule().convertToFrags()) {
            double x = 0;
            // Mean x of the fragment's atoms. An atomless fragment gets x = 0.
            for (MolAtom a : f.getAtomArray()) x += a.getX() / f.getAtomCount();
            // A fragment exactly at the midpoint becomes a product.
            r.addComponent(f, arrow == null || x < mid ? REACTANTS : PRODUCTS);
        }
        if (arrow != null) {
            // The arrow is copied so setType leaves the caller's arrow unchanged.
            r.arrow = (MRArrow) arrow.clone();
            r.arrow.setType(arrowType);
        }
        return r;
    }

    @Override
    public void clonecopy(MoleculeGraph g) {
        super.clonecopy(g);
        if (!(g instanceof RxnMolecule)) return;
        RxnMolecule r = (RxnMolecule) g;
        // Covers all three component types; the target lists are cleared first.
        for (int t = 0; t < 3; t++) {
            r.components[t].clear();
            for (Molecule m : components[t]) r.addComponent(m.cloneMolecule(), t);
        }
        r.arrow = arrow == null ? null : (MRArrow) arrow.clone();
    }

    @Override
    public boolean isReaction() { return true; }

    public void addComponent(Molecule m, int type) {
        components[type].add(m);
        m.parentGraph = this;
        // The first component added while dim is 0 sets the reaction's dimension.
        if (dim == 0) dim = m.getDim();
    }

    public int getComponentCount(int type) { return components[type].size(); }

    /** Empty when it has no component atoms and no arrow. */
    @Override
    public boolean isEmpty() {
        for (List<Molecule> l : components) for (Molecule m : l) if (!m.isEmpty()) return false;
        // When all components are empty, only the arrow decides.
        return arrow == null;
    }

    public Molecule getComponent(int type, int i) { return components[type].get(i); }

    public int getReactantCount() { return components[REACTANTS].size(); }

    public int getProductCount() { return components[PRODUCTS].size(); }

    public Molecule[] getReactants() { return components[REACTANTS].toArray(new Molecule[0]); }

    public Molecule[] getProducts() { return components[PRODUCTS].toArray(new Molecule[0]); }

    public Molecule[] getAgents() { return components[AGENTS].toArray(new Molecule[0]); }

    /** Reactants, agents and products in this order. */
    public Molecule[] getAllFragments() {
        List<Molecule> r = new ArrayList<>(components[REACTANTS]);
        r.addAll(components[AGENTS]);
        r.addAll(components[PRODUCTS]);
        return r.toArray(new Molecule[0]);
    }

    public MRArrow getReactionArrow() { return arrow; }

    /** The arrow; with create, a default one between the reactants and the products is made if there is none. */
    public MRArrow getReactionArrow(boolean create) {
        if (arrow == null && create) {
            // x1 becomes the rightmost reactant atom and x2 the leftmost product atom.
            double x1 = -Double.MAX_VALUE, x2 = Double.MAX_VALUE, y = 0;
            for (Molecule m : components[REACTANTS]) for (MolAtom a : m.getAtomArray()) x1 = Math.max(x1, a.getX());
            for (Molecule m : components[PRODUCTS]) for (MolAtom a : m.getAtomArray()) x2 = Math.min(x2, a.getX());
            if (x1 == -Double.MAX_VALUE) x1 = 0;
            // With no products or a gap under 2, x2 becomes x1 + 3, so x1 = 4 gives an arrow from
            // 4.5 to 6.5.
            if (x2 == Double.MAX_VALUE || x2 < x1 + 2) x2 = x1 + 3;
            arrow = new MRArrow(new DPoint3(x1 + 0.5, y, 0), new DPoint3(x2 - 0.5, y, 0));
        }
        return arrow;
    }

    public void setReactionArrow(MRArrow a) { arrow = a; }

    public int getReactionArrowType() { return arrow == null ? MRArrow.DEFAULT : arrow.getType(); }

    /** All atoms of the components together. */
    @Override
    public MoleculeGraph getGraphUnion() {
        SelectionMolecule s = new SelectionMolecule();
        for (Molecule m : getAllFragments()) {
            for (MolAtom a : m.getAtomArray()) s.add(a);
            for (MolBond b : m.getBondArray()) s.add(b);
        }
        return s;
    }

    @Override
    public List<MObject> getAllObjects() { return arrow == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(arrow)); }
}
