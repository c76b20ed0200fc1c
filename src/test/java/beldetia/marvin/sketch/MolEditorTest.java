/*
 * Tests that editing commands run through a MolEditor change the molecule and that undo and redo
 * reverse them, covering sgroup grouping, reaction arrows and plus signs, and bond flags. It also
 * tests that mouse events sent to the editor's tools find the nearest atom or bond and select by
 * rectangle, and that a molecule copied to a clipboard pastes back whole. Each test builds its own
 * editor from carbon chains, and the painter's transform is shared by the editor and the `mouse`
 * helper, so model coordinates given to `mouse` land on the intended atoms and bonds.
 */
package beldetia.marvin.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.command.graphical.arrow.AddArrowCommand;
import beldetia.marvin.sketch.command.graphical.arrow.AddReactionPlusCommand;
import beldetia.marvin.sketch.command.reaction.MergeReactionComponentsCommand;
import beldetia.marvin.sketch.command.sgroup.ContractSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.ExpandSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.UngroupSgroupCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.tool.HashedModeSM;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** Commands through the editor's context, with undo; the tools' hit finding and selecting; copy and paste. */
class MolEditorTest {

    /**
     * Model point (x, y) maps to pixel (OX + SCALE * x, OY - SCALE * y), so y is flipped; for
     * example, atom x 1.5 lies at pixel 130.
     */
    private static final double SCALE = 20, OX = 100, OY = 100;

    /** Chains of n carbons along y = 0 starting at each x. */
    private static MolEditor editor(int n, double... xs) {
        // Each start x gives a separate chain whose atoms sit at x + 1.5 * i, bonded in order;
        // editor(3, 0) gives atoms at 0, 1.5 and 3 with bonds 0-1 and 1-2. Atom and bond indices
        // run chain after chain.
        Molecule m = new Molecule();
        for (double x : xs) {
            // Resetting prev for each chain keeps the chains unbonded, so each one is its own
            // fragment.
            MolAtom prev = null;
            for (int i = 0; i < n; i++) {
                MolAtom a = new MolAtom(6, x + 1.5 * i, 0);
                m.add(a);
                if (prev != null) {
                    m.add(new MolBond(prev, a));
                }
                prev = a;
            }
        }
        // The transform is set before the editor is built, so hit finding and the `mouse` helper
        // use the same mapping.
        MolPainter painter = new MolPainter();
        painter.getTransformations().setTransform(SCALE, OX, OY);
        return new MolEditor(new MDocument(m), painter);
    }

    private static MouseEvent mouse(int id, double x, double y) {
        // The int cast truncates, so (0.75, 0.1) becomes pixel (115, 98).
        return new MouseEvent(new JPanel(), id, 0, 0, (int) (OX + SCALE * x), (int) (OY - SCALE * y), 1, false);
    }

    @Test
    void groupFromSelectionThenContractExpandUngroupAndUndo() {
        MolEditor ed = editor(3, 0);
        // Atoms 1 and 2 are the end of the chain, and only bond 0-1 leaves the selection, which is
        // why one attachment point is expected.
        ed.getMol().getAtom(1).setSelected(true);
        ed.getMol().getAtom(2).setSelected(true);
        assertEquals(1, GroupCreationDialog.createGroup(ed.getContext(), "Et").getAttachmentPointCount());

        // With a null pointed object, the three atoms are expected to become two, with the
        // superatom at index 1.
        ed.execute(new ContractSgroupCommand(null));
        assertEquals(2, ed.getMol().getAtomCount());
        MolAtom superatom = ed.getMol().getAtom(1);
        assertInstanceOf(SgroupAtom.class, superatom);

        ed.execute(new ExpandSgroupCommand(new AtomPO(superatom), false));
        assertEquals(3, ed.getMol().getAtomCount());
        // Undo and redo move between two and three atoms, so the expansion is recorded in the
        // editor's history.
        ed.undo();
        assertEquals(2, ed.getMol().getAtomCount());
        ed.redo();
        assertEquals(3, ed.getMol().getAtomCount());

        ed.execute(new UngroupSgroupCommand(null));
        assertEquals(0, ed.getMol().getSgroupCount());
        ed.undo();
        assertEquals(1, ed.getMol().getSgroupCount());
    }

    @Test
    void ungroupPointedAtAnAtomOfAGroupRemovesOnlyThatGroup() {
        // Two chains give atoms 0 to 2 at x 0 to 3 and atoms 3 to 5 at x 10 to 13, so each group
        // lies in a different fragment.
        MolEditor ed = editor(3, 0, 10);
        ed.getMol().getAtom(1).setSelected(true);
        GroupCreationDialog.createGroup(ed.getContext(), "Et");
        // Deselecting before the second group keeps atom 1 out of it.
        ed.getMol().getAtom(1).setSelected(false);
        ed.getMol().getAtom(4).setSelected(true);
        GroupCreationDialog.createGroup(ed.getContext(), "Me");
        ed.getMol().getAtom(4).setSelected(false);

        ed.execute(new UngroupSgroupCommand(new AtomPO(ed.getMol().getAtom(4))));
        assertEquals(1, ed.getMol().getSgroupCount());
        assertTrue(ed.getMol().getSgroup(0).hasAtom(ed.getMol().getAtom(1)));
    }

    @Test
    void arrowMakesAReactionPlusSignsAndMergedComponentsUndoTakesThemBack() {
        // The chains span x 0 to 1.5, 4 to 5.5 and 10 to 11.5, and the arrow runs from 6.5 to 9,
        // so the first two chains fall to its left as reactants and the last falls right as the
        // product.
        MolEditor ed = editor(2, 0, 4, 10);
        MRArrow arrow = new MRArrow(new DPoint3(6.5, 0, 0), new DPoint3(9, 0, 0));
        AddArrowCommand add = new AddArrowCommand(ArrowRepresentationFactory.createFor(arrow), true);
        ed.execute(add);
        RxnMolecule rxn = RxnMolecule.getReaction(ed.getMol());
        assertNotNull(rxn);
        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        assertNotNull(add.getArrow());

        ed.execute(new AddReactionPlusCommand(new DPoint3(3, 0, 0), true));
        int plus = 0;
        for (MObject o : ed.getDocument().getAllObjects()) {
            if (o instanceof MTextBox && "+".equals(((MTextBox) o).getText())) {
                plus++;
                // The expected x, 2.75, is the midpoint of the gap between the first reactant's
                // end at 1.5 and the second's start at 4.
                assertEquals(2.75, o.getPoint(0).getLocation().x, 1e-9);
            }
        }
        assertEquals(1, plus);

        for (MolAtom a : rxn.getReactants()[0].getAtomArray()) {
            a.setSelected(true);
        }
        // All of the first reactant plus one atom of the second is selected, and the merge is
        // expected to leave one reactant.
        rxn.getReactants()[1].getAtom(0).setSelected(true);
        ed.execute(new MergeReactionComponentsCommand(false));
        assertEquals(1, RxnMolecule.getReaction(ed.getMol()).getReactantCount());
        ed.undo();
        assertEquals(2, RxnMolecule.getReaction(ed.getMol()).getReactantCount());

        // The arrow command's own undo is called twice with the context, and afterwards the
        // molecule is no longer a reaction but still holds all six atoms.
        add.undo(ed.getContext());
        add.undo(ed.getContext());
        assertFalse(ed.getMol().isReaction());
        assertEquals(6, ed.getMol().getAtomCount());
    }

    @Test
    void bondFlagsCommandAndHashedToolChangeTheBondUndoRestores() {
        MolEditor ed = editor(3, 0);
        MolBond b = ed.getMol().getBond(0);
        ed.execute(new BondChangeFlagsCommand(b, MolBond.SINGLE | MolBond.UP, true));
        assertEquals(MolBond.SINGLE | MolBond.UP, ed.getMol().getBond(0).getFlags());
        ed.undo();
        assertEquals(MolBond.SINGLE, ed.getMol().getBond(0).getFlags());

        ed.setTool(new HashedModeSM(ed, null));
        // Point (0.75, 0.1) is near the middle of bond 0, which runs from x 0 to 1.5, so the
        // hashed tool acts on that bond.
        ed.pointerMoved(mouse(MouseEvent.MOUSE_MOVED, 0.75, 0.1));
        assertTrue(ed.buttonDown(mouse(MouseEvent.MOUSE_PRESSED, 0.75, 0.1)));
        assertTrue(ed.getMol().getBond(0).isHashed());
        // A second press on the same bond is expected to return it to a plain single bond, and
        // undo brings back the hashed state.
        ed.buttonDown(mouse(MouseEvent.MOUSE_PRESSED, 0.75, 0.1));
        assertEquals(MolBond.SINGLE, ed.getMol().getBond(0).getFlags());
        ed.undo();
        assertTrue(ed.getMol().getBond(0).isHashed());
    }

    @Test
    void hitFindingPicksTheNearestAtomOrBondAndTheRectangleSelects() {
        MolEditor ed = editor(3, 0);
        ed.setTool(new RectangleSelectSM(ed, null));
        // x 1.4 is 0.1 from atom 1, while x 2.4 is 0.6 from atom 2 and on bond 1, so the first
        // point should hit the atom and the second the bond; y 3 is far from everything and hits
        // nothing.
        ed.pointerMoved(mouse(MouseEvent.MOUSE_MOVED, 1.4, 0.1));
        assertSame(ed.getMol().getAtom(1), ((AtomPO) ed.getPointedObject()).getAtom());
        ed.pointerMoved(mouse(MouseEvent.MOUSE_MOVED, 2.4, 0.1));
        assertSame(ed.getMol().getBond(1), ((BondPO) ed.getPointedObject()).getBond());
        ed.pointerMoved(mouse(MouseEvent.MOUSE_MOVED, 2.4, 3));
        assertEquals(null, ed.getPointedObject());

        // The drag from (-1, 1) to (2, -1) encloses the atoms at x 0 and 1.5 but not the one at 3,
        // giving two selected atoms.
        ed.buttonDown(mouse(MouseEvent.MOUSE_PRESSED, -1, 1));
        ed.pointerDragged(mouse(MouseEvent.MOUSE_DRAGGED, 2, -1));
        assertTrue(ed.buttonUp(mouse(MouseEvent.MOUSE_RELEASED, 2, -1)));
        assertEquals(2, ed.getContext().getSelection().getMainMoleculeGraph().getAtomCount());
    }

    @Test
    void copiedMoleculePastesBack() throws Exception {
        // A named Clipboard instance keeps the round trip off the system clipboard; the
        // four-carbon chain should come back with three bonds.
        Clipboard cb = new Clipboard("test");
        ClipboardHandler.copy(editor(4, 0).getMol(), cb);
        Molecule pasted = ClipboardHandler.paste(cb);
        assertEquals(4, pasted.getAtomCount());
        assertEquals(3, pasted.getBondCount());
    }
}
