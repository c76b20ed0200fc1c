/*
 * Edits one atom's label by placing a LabelEditorWidget on the canvas and a LabelEditorToolBar on
 * the main panel. The mode registers itself as a sketch change listener when it is built. On
 * type-5 events it reopens the editor at the remembered atom while it is still the panel's tool,
 * and otherwise forgets that atom. A press first tries to save and commit any open widget, then
 * opens a new one on the pointed atom. release commits the edit through a valence check and
 * history, while reset only removes the widgets.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.MoleculeDrawingUtil;
import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorContext;
import beldetia.marvin.paint.internal.components.labeleditor.LabelEditorWidget;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.awt.event.MouseEvent;

/**
 * <p>
 * Mode for editing atom labels.
 *
 */
public class LabelEditorSM extends SketchMode implements SketchChangeListener {

    private static final long serialVersionUID = 8992256723742808143L;

    private final SketchPanel panel;
    private final LabelEditorToolBar toolbar;

    /**
     * The atom whose label is edited: taken from the pointed atom at construction, changed by
     * activate, reused by stateChanged, and cleared when another tool becomes current.
     */
    private MolAtom atom;
    /**
     * The widget now on the canvas, or null when none is shown; at most one exists at a time.
     */
    private LabelEditorWidget currentEditor;


    public LabelEditorSM(final MolEditor editor, final ToolOwner owner, final SketchPanel panel) {
        super(editor, owner);
        this.panel = panel;
        // The toolbar is built once per mode instance, then added to and removed from the main
        // panel on each open and close.
        this.toolbar = new LabelEditorToolBar(panel.mainPanel, panel.getGUIModule().getUseLargeIcons());
        // Registering here lets stateChanged reopen the editor after type-5 changes without
        // another click.
        panel.addSketchChangeListener(this);
        if (getEditor().getAtomPO() != null) {
            atom = getEditor().getAtomPO().getAtom();
        }
    }


    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] {
            Collectors.atomCollector()
        };
    }


    @Override
    public void activate(final ToolOwner owner, final EditorContext context) {
        super.activate(owner, context);
        // The atom is only retargeted when the context selection is non-empty. A pointed atom
        // different from the current one wins. Failing that, atom 0 of the selection's main graph
        // is used, but only if no atom is remembered yet.
        final PointedObject pointedObject = getPointedObject(getEditor().getPainter().getTransformations());
        if (!context.getSelection().isEmpty()) {
            if (pointedObject != null && atom != pointedObject.getContainedObject() && pointedObject.getContainedObject() instanceof MolAtom) {
                atom = (MolAtom) pointedObject.getContainedObject();
            } else if (atom == null && MoleculeDrawingUtil.isAtom(context.getSelection().getMainMoleculeGraph())) {
                atom = context.getSelection().getMainMoleculeGraph().getAtom(0);
            }
        }
    }


    @Override
    public boolean containedObjectEquals(final EditorTool o) {
        return false;
    }


    /**
     * Creates a label editor widget on the pointed atom
     *
     * @param mod
     *            modifier keys
     * @param ev
     *            mouse event
     *
     * @return DEFAULT_STATE change type
     */
    @Override
    public int buttonDown(final boolean dblClick, final int mod, final MouseEvent ev) {
        final AtomPO apo = getEditor().getAtomPO();
        // An open widget is saved and committed before a new one opens. If save returns false,
        // release is skipped, and initAtAtom later removes that widget without historizing.
        tryRelease();
        if (apo != null) {
            initAtAtom(apo.getAtom());
        }
        // Always reports no change; history is written by release instead.
        return 0;
    }


    /**
     * Shares this instance's monitor with the block in stateChanged, so opening from a click and
     * from a change event cannot interleave.
     */
    private synchronized void initAtAtom(final MolAtom atom) {
        // An atom that belongs to no document gets no editor, and any open widget stays untouched.
        if (atom == null || MDocumentUtil.getDocumentOfAtom(atom) == null) {
            return;
        }

        final LabelEditorContext context = new LabelEditorContext(atom, panel, toolbar, panel.getCanvas().getPainter().getGraphicalPointCalculator());
        LabelEditorWidget editorWidget = new LabelEditorWidget(context);

        // Replaces any previous widget so the canvas never holds two editors.
        if (currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        panel.getCanvas().add(editorWidget);
        currentEditor = editorWidget;
        toolbar.setUseLargeIcons(panel.getGUIModule().getUseLargeIcons());
        // The stored alignment is read as a string and passed to Enum.valueOf. It must therefore
        // name a LabelPosition constant, or an IllegalArgumentException is thrown.
        final Object align = atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString());
        if (align != null) {
            toolbar.setAtomLabelAlignment(LabelPosition.valueOf(align.toString()));
        } else {
            toolbar.resetAtomLabelAlignment();
        }
        panel.mainPanel.add(toolbar, toolbar.getPosition());
        panel.getCanvas().invalidate();
    }


    @Override
    public void release() {
        if (currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        // Committing the edit: the whole molecule is valence-checked before the state is pushed to
        // history.
        panel.getEditor().getMol().valenceCheck();
        panel.getEditor().historize(true);
        currentEditor = null;
        // The toolbar's position is saved before removal, so the next open can re-add it at
        // getPosition.
        toolbar.savePosition();
        panel.mainPanel.remove(toolbar);
        panel.repaint();
        panel.getCanvas().requestFocus();
    }


    public void tryRelease() {
        // Release happens only when the widget reports a successful save.
        if ((currentEditor != null) && currentEditor.save()) {
            release();
        }
    }


    /**
     * Removes the label editor widget from the canvas and the toolbar from the
     * panel.
     */
    @Override
    public void reset() {
        // Unlike release, this does no valence check, adds no history and requests no focus.
        if (currentEditor != null) {
            panel.getCanvas().remove(currentEditor);
        }
        currentEditor = null;
        toolbar.savePosition();
        panel.mainPanel.remove(toolbar);
        panel.repaint();
    }


    /**
     * Does nothing
     *
     * @param mod
     *            modifier keys
     * @param ev
     *            mouse event
     *
     * @return DEFAULT_STATE change type
     */
    @Override
    public int buttonUp(final int mod, final boolean doHist, final MouseEvent ev) {
        return 0;
    }


    /**
     * @param mod
     *            modifier keys
     * @param ev
     *            mouse event
     */
    @Override
    public boolean pointerMove(final int mod, final MouseEvent ev) {
        return false;
    }


    @Override
    public boolean pointerDrag(final int mod, final MouseEvent ev) {
        return false;
    }


    @Override
    public boolean canPointToAtom() {
        return true;
    }


    /**
     * @return whether a label editor widget is currently shown
     */
    @Override
    public boolean isFloatingObjectPainted() {
        return (currentEditor != null);
    }


    @Override
    public void stateChanged(final SketchChangeEvent e) {
        synchronized (this) {
            if (e.getType() == 5) {
                final EditorTool sm = panel.getTool();
                // While this mode is still the panel's tool, the editor reopens at the remembered
                // atom (a null atom does nothing). Otherwise the atom is dropped so the next
                // activation picks one again.
                if (sm == this) {
                    initAtAtom(atom);
                } else {
                    atom = null;
                }
            }
        }
    }


    @Override
    public boolean isClipboardEnabled() {
        return false;
    }


    /**
     * Package-private view of the target atom.
     */
    MolAtom getAtom() {
        return atom;
    }

}
