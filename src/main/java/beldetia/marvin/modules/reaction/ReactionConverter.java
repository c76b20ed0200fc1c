package beldetia.marvin.modules.reaction;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.marvin.paint.internal.MoleculePaintingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;

/**
 * Turns a drawing into a reaction: the fragments left of the reaction arrow become reactants, those right of it
 * products.
 */
public final class ReactionConverter {

    private ReactionConverter() {
    }

    /**
     * The reaction that the molecule's document draws with its arrow, or the molecule itself if it is a reaction
     * already or its document has no arrow.
     */
    public static Molecule convertToReaction(Molecule mol) {
        MDocument doc = mol.getDocument();
        if (mol instanceof RxnMolecule || doc == null) {
            return mol;
        }
        // The first arrow in the document's object order is used; any later ones are ignored.
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MRArrow) {
                RxnMolecule rxn = RxnMolecule.createReaction(mol, (MRArrow) o, ((MRArrow) o).getType());
                rxn.setName(mol.getName());
                // The new document is built for its effect on rxn; the reference itself is
                // dropped.
                new MDocument(rxn);
                return rxn;
            }
        }
        return mol;
    }

    /** The reaction of the drawing with each fragment a component of its own (see {@link #convertToReaction}). */
    public static Molecule convertToFragmentedReaction(Molecule mol) {
        return convertToReaction(mol);
    }

    /**
     * Puts each component of the reaction on the side of the arrow its centre lies on, keeping the components the
     * user made.
     */
    public static void fixFragments(Molecule mol) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        MRArrow arrow = rxn == null ? null : rxn.getReactionArrow();
        if (arrow == null) {
            return;
        }
        // The middle x of the arrow's two ends: ends at x 2 and 6 give 4, so a component whose
        // mean atom x is 3.9 becomes a reactant and one at 4 a product.
        double mid = (arrow.getPoint(0).getLocation().x + arrow.getPoint(1).getLocation().x) / 2;
        RxnMolecule fixed = new RxnMolecule();
        for (Molecule c : rxn.getAllFragments()) {
            double x = 0;
            // A component with no atoms keeps x at 0 and so becomes a reactant whenever mid is
            // above 0.
            for (int i = 0; i < c.getAtomCount(); i++) {
                x += c.getAtom(i).getX() / c.getAtomCount();
            }
            // Every component ends up as a reactant or a product; none keeps another role.
            fixed.addComponent(c.cloneMolecule(), x < mid ? RxnMolecule.REACTANTS : RxnMolecule.PRODUCTS);
        }
        fixed.setReactionArrow(arrow);
        fixed.setName(rxn.getName());
        // The sorted reaction is built apart from rxn, so rxn's fragments are not changed while
        // they are read.
        fixed.clonecopy(rxn);
    }

    /** A plus sign text box centred at p. */
    public static MTextBox createPlusSignBox(DPoint3 p) {
        return new MReactionSign(p);
    }

    /**
     * The plain molecule of a reaction: all its components in one molecule, in a new document holding the graphics
     * objects of the reaction's document (with its arrow). A molecule that is no reaction is returned as it is.
     */
    public static Molecule deconvertReactions(Molecule mol) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn == null) {
            return mol;
        }
        Molecule m = new Molecule();
        for (Molecule f : rxn.getAllFragments()) {
            // Copies are fused, so the reaction's own fragments are left as they are.
            m.fuse(f.cloneMolecule());
        }
        m.setName(rxn.getName());
        MDocument doc = new MDocument(m);
        MDocument old = mol.getDocument();
        // Graphics objects come from the molecule's document when it has one, else from the
        // reaction.
        for (MObject o : old != null ? old.getAllObjects() : rxn.getAllObjects()) {
            doc.addObject(o);
        }
        return m;
    }

    /** Adds plus signs between the components of a reaction document that has none. */
    public static void addPlusSignsIfNeeded(MDocument document) {
        // Only a document whose main molecule is a reaction gets plus signs.
        RxnMolecule rxn = RxnMolecule.getReaction(document.getMainMoleculeGraph());
        if (rxn == null) {
            return;
        }
        for (MObject o : document.getAllObjects()) {
            // One "+" text box is enough to skip; so a second call adds no duplicates.
            if (o instanceof MTextBox && "+".equals(((MTextBox) o).getText())) {
                return;
            }
        }
        // One plus sign box for each position.
        for (DPoint3 p : MoleculePaintingUtil.calculateChargeSignPositions(rxn)) {
            document.addObject(createPlusSignBox(p));
        }
    }
}
