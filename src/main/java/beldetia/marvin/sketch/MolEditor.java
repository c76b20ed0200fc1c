package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The editor model a sketch panel holds: the document, the current tool, the object under the mouse, and the
 * history of the document for undo and redo. Mouse events of the canvas go to the tool through it.
 */
public class MolEditor {

    /** A copy of the document's molecule and graphics objects. */
    private static final class State {
        /**
         * Cloned when captured and cloned again when restored, so a state can be restored many
         * times without sharing objects with the live document.
         */
        private final MoleculeGraph graph;
        private final List<MObject> objects = new ArrayList<>();

        State(MDocument doc) {
            MoleculeGraph g = doc.getMainMoleculeGraph();
            graph = g == null ? null : g.clone();
            for (MObject o : doc.getAllObjects()) {
                objects.add(o.clone());
            }
        }

        void restore(MDocument doc) {
            for (MObject o : doc.getAllObjects()) {
                doc.removeObject(o);
            }
            doc.setMainMoleculeGraph(graph == null ? null : graph.clone());
            for (MObject o : objects) {
                doc.addObject(o.clone());
            }
        }
    }

    private MDocument document;
    private final MolPainter painter;
    private final EditorContext context = new EditorContext(this);
    /**
     * One fragment document for the editor's lifetime, reused for every move or placement.
     */
    private final MDocument curfrag = new MDocument(new Molecule());
    private final Deque<State> undoStack = new ArrayDeque<>();
    private final Deque<State> redoStack = new ArrayDeque<>();
    private final List<SketchChangeListener> listeners = new ArrayList<>();
    /**
     * The document as last recorded. undo and redo swap it with the top of one of the stacks.
     */
    private State current;
    private EditorTool tool;
    private PointedObject pointedObject;
    private DPoint3 pointerPos = new DPoint3();
    private boolean moveModePersistent;

    public MolEditor(MDocument document, MolPainter painter) {
        this.painter = painter;
        setDocument(document);
    }

    public MDocument getDocument() {
        return document;
    }

    /** Shows another document; its history starts anew. */
    public void setDocument(MDocument document) {
        // A null document becomes an empty one, and a missing main graph becomes an empty
        // molecule, so the editor always holds a molecule.
        this.document = document != null ? document : new MDocument(new Molecule());
        if (this.document.getMainMoleculeGraph() == null) {
            this.document.setMainMoleculeGraph(new Molecule());
        }
        // The history belongs to the old document, so it is dropped. current becomes the base
        // state of the new one.
        undoStack.clear();
        redoStack.clear();
        current = new State(this.document);
        pointedObject = null;
    }

    public Molecule getMol() {
        return document.getPrimaryMolecule();
    }

    public EditorContext getContext() {
        return context;
    }

    public MolPainter getPainter() {
        return painter;
    }

    /** The fragment being moved or placed; empty when none. */
    public MDocument getCurfrag() {
        return curfrag;
    }

    public EditorTool getTool() {
        return tool;
    }

    /** Makes the tool current: the old one is reset and released from the owner, the new one activated. */
    public void setTool(EditorTool newTool) {
        if (tool != null) {
            tool.reset();
            tool.deactivate(tool.getOwner());
        }
        tool = newTool;
        if (tool != null) {
            tool.activate(tool.getOwner(), context);
        }
        // Fired even when the new tool is null or the same as the old one.
        fire(SketchChangeEvent.TOOL_CHANGED);
    }

    public PointedObject getPointedObject() {
        return pointedObject;
    }

    public void setPointedObject(PointedObject po) {
        pointedObject = po;
    }

    /** The pointed atom, or null. */
    public AtomPO getAtomPO() {
        return pointedObject instanceof AtomPO ? (AtomPO) pointedObject : null;
    }

    /** The mouse location in molecule coordinates. */
    public DPoint3 getPointerPos() {
        // Returns a copy, so callers cannot move the stored pointer.
        return new DPoint3(pointerPos);
    }

    public boolean isMoveModePersistent() {
        return moveModePersistent;
    }

    public void setMoveMode(int mode, boolean persistent) {
        // The persistent flag is kept even without a tool; only the mode is dropped then.
        moveModePersistent = persistent;
        if (tool != null) {
            tool.setMoveMode(mode);
        }
    }

    /** Runs a command on the document (it records its own undo step). */
    public void execute(DefaultRunnableSketchCommand command) {
        // The command records its own history step; this method only notifies the listeners.
        command.execute(context);
        fire(SketchChangeEvent.MOLECULE_CHANGED);
    }

    /** Records the document as a step of the history if it changed. */
    public void historize(boolean changed) {
        // An unchanged document adds no step and keeps the redo history.
        if (!changed) {
            return;
        }
        // A new edit ends the redo branch. After A→B→C, undoing to B and then editing to D leaves
        // undo holding B and A, and redo empty.
        undoStack.push(current);
        redoStack.clear();
        // Listeners are notified after the stacks are updated, so canUndo is already true when
        // they run.
        current = new State(document);
        fire(SketchChangeEvent.MOLECULE_CHANGED);
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void undo() {
        if (canUndo()) {
            // current moves to the other stack before the popped state replaces it, so an undo
            // followed by a redo returns to the same state.
            redoStack.push(current);
            current = undoStack.pop();
            restore();
        }
    }

    public void redo() {
        if (canRedo()) {
            undoStack.push(current);
            current = redoStack.pop();
            restore();
        }
    }

    private void restore() {
        current.restore(document);
        // The pointed object may belong to the replaced graph, so it is cleared.
        pointedObject = null;
        fire(SketchChangeEvent.MOLECULE_CHANGED);
    }

    public void addSketchChangeListener(SketchChangeListener l) {
        listeners.add(l);
    }

    private void fire(int type) {
        SketchChangeEvent e = new SketchChangeEvent(this, type);
        // Iterates over a copy, so a listener may add listeners while it is being notified.
        for (SketchChangeListener l : new ArrayList<>(listeners)) {
            l.stateChanged(e);
        }
    }

    // ---- mouse events of the canvas; each returns whether the canvas should repaint

    /** The mouse moved: updates the pointer and the pointed object, then tells the tool. */
    public boolean pointerMoved(MouseEvent ev) {
        updatePointer(ev);
        PointedObject old = pointedObject;
        // The pointed object is looked up again after the pointer moves. Repaint if the tool asks
        // for it or the object changed (compared by identity).
        pointedObject = tool == null ? null : tool.getPointedObject(painter.getTransformations());
        boolean repaint = tool != null && tool.pointerMove(ev.getModifiersEx(), ev);
        return repaint || old != pointedObject;
    }

    public boolean pointerDragged(MouseEvent ev) {
        updatePointer(ev);
        return tool != null && tool.pointerDrag(ev.getModifiersEx(), ev);
    }

    public boolean buttonDown(MouseEvent ev) {
        updatePointer(ev);
        if (tool == null) {
            return false;
        }
        // Looked up again before the press, so the tool acts on the object under the click.
        pointedObject = tool.getPointedObject(painter.getTransformations());
        // Any click count above 1 counts as a double click. A nonzero tool result means repaint.
        return tool.buttonDown(ev.getClickCount() > 1, ev.getModifiersEx(), ev) != 0;
    }

    public boolean buttonUp(MouseEvent ev) {
        updatePointer(ev);
        return tool != null && tool.buttonUp(ev.getModifiersEx(), true, ev) != 0;
    }

    /**
     * Runs first in every mouse handler, so the tool sees the new position before it acts.
     */
    private void updatePointer(MouseEvent ev) {
        // Converts the screen point back to molecule coordinates.
        pointerPos = painter.getTransformations().invTransform(ev.getPoint());
        if (tool != null) {
            tool.updatePointerLocation(ev.getX(), ev.getY());
        }
    }
}
