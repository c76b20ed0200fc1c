/*
 * Wires a MolEditor to a SketchPanel's canvas. Mouse events on the canvas go to the editor, which
 * answers whether a repaint is needed. A JLayer wrapped round the canvas draws the pointed
 * object's marker and the tool's temporary drawing on top. Tool buttons create a new tool on each
 * click, and menu items build commands from whatever object is pointed at when they fire. Most
 * entry points call sync first, so the editor works on the document the canvas currently shows.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.command.DefaultRunnableSketchCommand;
import beldetia.marvin.sketch.command.atomchanges.changestrategies.EnhancedStereoStrategy;
import beldetia.marvin.sketch.command.bondchanges.BondChangeFlagsCommand;
import beldetia.marvin.sketch.command.graphical.arrow.AddArrowCommand;
import beldetia.marvin.sketch.command.graphical.arrow.AddReactionPlusCommand;
import beldetia.marvin.sketch.command.reaction.MergeReactionComponentsCommand;
import beldetia.marvin.sketch.command.reaction.SplitReactionComponentsCommand;
import beldetia.marvin.sketch.command.sgroup.ContractSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.ExpandSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.RemoveSgroupCommand;
import beldetia.marvin.sketch.command.sgroup.UngroupSgroupCommand;
import beldetia.marvin.sketch.hit.AtomPO;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.swing.modules.sgroup.GroupCreationDialog;
import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.GroupSelectSM;
import beldetia.marvin.sketch.tool.HashedModeSM;
import beldetia.marvin.sketch.tool.LabelEditorSM;
import beldetia.marvin.sketch.tool.LassoSelectSM;
import beldetia.marvin.sketch.tool.MObjectSM;
import beldetia.marvin.sketch.tool.NoStructureSM;
import beldetia.marvin.sketch.tool.RectangleSelectSM;
import beldetia.marvin.sketch.tool.ToolOwner;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MRArrow;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.plaf.LayerUI;

/**
 * Joins the editor to a sketch panel: the canvas's mouse goes to a {@link MolEditor}, the tools go on a tool bar
 * over the canvas, and the commands, undo/redo and copy/paste go in an Edit menu.
 */
public final class EditorActions implements ToolOwner {

    private final SketchPanel panel;
    private final MolEditor editor;

    private EditorActions(SketchPanel panel) {
        this.panel = panel;
        editor = panel.getEditor();
        // The editor starts on the canvas's current document; a document replaced later is picked
        // up by sync.
        editor.setDocument(panel.getCanvas().getDocument());
    }

    /** Installs the editor on the panel, with its tool bar, and its Edit menu on the bar; returns the editor. */
    public static MolEditor install(SketchPanel panel, JMenuBar bar) {
        EditorActions a = new EditorActions(panel);
        // hookCanvas moves the canvas into a JLayer in the CENTER slot of mainPanel, while the
        // tool bar takes NORTH.
        a.hookCanvas();
        panel.mainPanel.add(a.createToolBar(), BorderLayout.NORTH);
        bar.add(a.createEditMenu());
        return a.editor;
    }

    /** The canvas's document is the editor's (the pane may have opened another one). */
    private void sync() {
        // A null canvas document is ignored and the editor keeps its last one. Identity, not
        // equality, decides whether the document was replaced.
        if (panel.getCanvas().getDocument() != null && panel.getCanvas().getDocument() != editor.getDocument()) {
            editor.setDocument(panel.getCanvas().getDocument());
            // Once the document is replaced, the current tool is passed to setTool again. With no
            // tool, nothing is set.
            if (editor.getTool() != null) {
                editor.setTool(editor.getTool());
            }
        }
    }

    private void hookCanvas() {
        SketchCanvas canvas = panel.getCanvas();
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                sync();
                // The canvas repaints only when pointerMoved returns true.
                repaintIf(editor.pointerMoved(e));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Drags and releases skip sync: they follow a press, which already synced.
                repaintIf(editor.pointerDragged(e));
            }

            @Override
            public void mousePressed(MouseEvent e) {
                sync();
                repaintIf(editor.buttonDown(e));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                repaintIf(editor.buttonUp(e));
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        // Any sketch change the editor reports, such as an edit or an undo, repaints the canvas.
        editor.addSketchChangeListener(e -> canvas.repaint());
        // the tool's temporary drawing and the marker of the pointed object, over the canvas
        LayerUI<JComponent> ui = new LayerUI<JComponent>() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paint(Graphics g, JComponent c) {
                // The canvas paints first, so the marker and the tool drawing land on top of the
                // structure.
                super.paint(g, c);
                // A copy of the Graphics carries the colour set below, so that colour does not
                // leak into later painting. The copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                EditorTool tool = editor.getTool();
                PointedObject po = editor.getPointedObject();
                if (po != null) {
                    // Markers draw in the current colour; for example, the squares from Collectors
                    // use this cyan.
                    g2.setColor(java.awt.Color.cyan.darker());
                    po.paintMarker(g2, canvas.getPainter().getCommon(), canvas.getPainter().getTransformations(), editor.getDocument());
                }
                if (tool != null) {
                    // The temporary object is drawn only when the tool asks for it, while
                    // paintTemps1 runs on every paint of an active tool.
                    if (tool.isTemporaryObjectPaintingNeeded()) {
                        tool.paintTemporaryObject(g2);
                    }
                    tool.paintTemps1(g2);
                }
                g2.dispose();
            }
        };
        panel.mainPanel.remove(canvas);
        // With the canvas inside the layer, every paint of the canvas also runs the overlay above.
        panel.mainPanel.add(new JLayer<>(canvas, ui), BorderLayout.CENTER);
    }

    private void repaintIf(boolean b) {
        if (b) {
            panel.getCanvas().repaint();
        }
    }

    private JToolBar createToolBar() {
        JToolBar bar = new JToolBar();
        ButtonGroup group = new ButtonGroup();
        GroupCreationDialog dialog = new GroupCreationDialog(panel);
        // setSelected only marks the button and does not fire its action listener. The starting
        // tool is therefore set on the editor directly on the next line, as a separate instance
        // from the one a later click creates.
        tool(bar, group, "Select", () -> new RectangleSelectSM(editor, this)).setSelected(true);
        editor.setTool(new RectangleSelectSM(editor, this));
        tool(bar, group, "Lasso", () -> new LassoSelectSM(editor, this));
        tool(bar, group, "Wedge/Hash", () -> new HashedModeSM(editor, this));
        tool(bar, group, "Label", () -> new LabelEditorSM(editor, this, panel));
        // All Group tool instances share the one dialog made above.
        tool(bar, group, "Group", () -> new GroupSelectSM(editor, this, dialog));
        tool(bar, group, "Arrow", () -> new ArrowSM(editor, this));
        // Plus keeps the arrow tool's press handling but adds a reaction plus at the release
        // point. Its createTempObject returns null, so no arrow is ever built for it.
        tool(bar, group, "Plus", () -> new ArrowSM(editor, this) {
            private static final long serialVersionUID = 1L;

            @Override
            public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
                editor.execute(new AddReactionPlusCommand(editor.getPointerPos(), automatic()));
                return 1;
            }

            @Override
            protected MObject createTempObject() {
                return null;
            }
        });
        tool(bar, group, "No Structure", () -> new NoStructureSM(editor, this));
        return bar;
    }

    /**
     * Every click calls the supplier, so each activation starts a new tool. The ButtonGroup keeps
     * only one tool button pressed.
     */
    private JToggleButton tool(JToolBar bar, ButtonGroup group, String name, Supplier<EditorTool> tool) {
        JToggleButton b = new JToggleButton(name);
        b.addActionListener(e -> {
            sync();
            editor.setTool(tool.get());
        });
        group.add(b);
        bar.add(b);
        return b;
    }

    private boolean automatic() {
        // The setting is read each time a command is built, so a change applies from the next
        // command on.
        return editor.getPainter().getCommon().isAutomaticReactionEnabled();
    }

    private JMenu createEditMenu() {
        JMenu edit = new JMenu("Edit");
        // Undo and Redo run on Ctrl+Z and Ctrl+Y, after a sync so they act on the document shown.
        edit.add(item("Undo", KeyEvent.VK_Z, e -> {
            sync();
            editor.undo();
        }));
        edit.add(item("Redo", KeyEvent.VK_Y, e -> {
            sync();
            editor.redo();
        }));
        edit.addSeparator();
        edit.add(item("Copy", KeyEvent.VK_C, e -> copy()));
        edit.add(item("Paste", KeyEvent.VK_V, e -> paste()));
        edit.addSeparator();
        JMenu groups = new JMenu("Group");
        // Expand also takes the automatic-reaction setting; the other group commands take only the
        // pointed object.
        groups.add(command("Expand", po -> new ExpandSgroupCommand(po, automatic())));
        groups.add(command("Contract", ContractSgroupCommand::new));
        groups.add(command("Ungroup", UngroupSgroupCommand::new));
        groups.add(command("Remove", RemoveSgroupCommand::new));
        edit.add(groups);
        JMenu bond = new JMenu("Bond");
        // The flags are ORed: the bond type SINGLE plus a stereo flag, or SINGLE alone for Plain.
        bond.add(command("Wedge Up", po -> bondFlags(po, MolBond.SINGLE | MolBond.UP)));
        bond.add(command("Wedge Down", po -> bondFlags(po, MolBond.SINGLE | MolBond.DOWN)));
        bond.add(command("Plain", po -> bondFlags(po, MolBond.SINGLE)));
        edit.add(bond);
        JMenu reaction = new JMenu("Reaction Components");
        // components arranged by hand: the automatic rebuild would make each fragment a component again
        reaction.add(command("Merge Selected", po -> new MergeReactionComponentsCommand(false)));
        reaction.add(command("Split Selected", po -> new SplitReactionComponentsCommand(false)));
        edit.add(reaction);
        JMenu stereo = new JMenu("Enhanced Stereo");
        String[] names = {"Absolute", "Or", "And"};
        for (int i = 0; i < names.length; i++) {
            // The values run 1, 2, 3. Types above 1 also get bit 16: Absolute sends 1, Or sends
            // 2|65536=65538 and And sends 65539. Each lambda captures its own type.
            int type = i + 1;
            stereo.add(item(names[i], 0, e -> enhancedStereo(type | (type > 1 ? 1 << 16 : 0))));
        }
        edit.add(stereo);
        return edit;
    }

    private DefaultRunnableSketchCommand bondFlags(PointedObject po, int flags) {
        // Anything other than a BondPO, including no pointed object, gives the command a null
        // bond.
        MolBond b = po instanceof BondPO ? ((BondPO) po).getBond() : null;
        return new BondChangeFlagsCommand(b, flags, true);
    }

    private void enhancedStereo(int value) {
        sync();
        // The atom is the editor's pointed atom, or null when none is pointed at.
        MolAtom a = editor.getAtomPO() != null ? editor.getAtomPO().getAtom() : null;
        EditorContext c = editor.getContext();
        // historize(true) runs only when applyAction returns true.
        if (new EnhancedStereoStrategy().applyAction(a, value, c, editor.getMol())) {
            editor.historize(true);
        }
    }

    private JMenuItem command(String name, Function<PointedObject, DefaultRunnableSketchCommand> command) {
        return item(name, 0, e -> {
            sync();
            // The factory receives the object pointed at when the item fires. It is null if
            // nothing is pointed at.
            editor.execute(command.apply(editor.getPointedObject()));
        });
    }

    private static JMenuItem item(String name, int key, ActionListener l) {
        JMenuItem mi = new JMenuItem(name);
        // Key 0 means no accelerator; any other key is bound with Ctrl.
        if (key != 0) {
            mi.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
        }
        mi.addActionListener(l);
        return mi;
    }

    /** Copies the selection, or the whole molecule if nothing is selected. */
    private void copy() {
        sync();
        EditorContext c = editor.getContext();
        Molecule m = editor.getMol();
        if (c.hasSelection()) {
            // With a selection, its main graph is fused into a new Molecule, so only the selection
            // reaches the clipboard. Otherwise the editor's molecule itself is passed.
            m = new Molecule();
            m.fuse(c.getSelection().getMainMoleculeGraph());
        }
        ClipboardHandler.copy(m, ClipboardHandler.getClipboard());
    }

    /** Pastes the clipboard's molecule right of the drawing. */
    private void paste() {
        sync();
        try {
            Molecule m = ClipboardHandler.paste(ClipboardHandler.getClipboard());
            // A null paste result ends the paste without change.
            if (m == null) {
                return;
            }
            Molecule host = editor.getMol();
            // shift is the largest host x plus 2, or 0 for an empty host. Host atoms at x 0 and
            // 3.5 give shift 5.5.
            double shift = 0;
            for (MolAtom a : host.getGraphUnion().getAtomArray()) {
                shift = Math.max(shift, a.getX() + 2);
            }
            // Pasted atoms at x -1 and 1 give minX -1 and move to 5.5 and 7.5. y and z are kept.
            // With no pasted atoms, minX stays at Double.MAX_VALUE and nothing moves.
            double minX = Double.MAX_VALUE;
            for (MolAtom a : m.getAtomArray()) {
                minX = Math.min(minX, a.getX());
            }
            for (MolAtom a : m.getAtomArray()) {
                a.setLocation(new DPoint3(a.getX() - minX + shift, a.getY(), a.getZ()));
            }
            // A reaction host shows a message and returns before fusing, so the host is left
            // unchanged.
            if (host.isReaction()) {
                JOptionPane.showMessageDialog(panel, "Paste into a reaction is not supported.");
                return;
            }
            host.fuse(m);
            // fixReaction runs on the fused host with the current automatic-reaction setting
            // before historize.
            ReactionEditUtils.fixReaction(host, automatic());
            editor.historize(true);
        } catch (IOException ex) {
            // A paste that throws IOException shows its message and leaves the host unchanged.
            JOptionPane.showMessageDialog(panel, "Cannot paste: " + ex.getMessage());
        }
    }

    /** Draws a reaction arrow from the press to the release point. */
    private class ArrowSM extends MObjectSM {
        private static final long serialVersionUID = 1L;
        private transient DPoint3 start;

        ArrowSM(MolEditor e, ToolOwner o) {
            // The arrow given to MObjectSM is a unit-length placeholder from the origin; the real
            // arrow runs from start to the release point.
            super(e, o, new MRArrow(new DPoint3(), new DPoint3(1, 0, 0)), new PaintSettings(e.getPainter().getScale()), e.getPainter().getTransformations());
        }

        @Override
        public int buttonDown(boolean dblClick, int mod, MouseEvent ev) {
            // A press only records the pointer position as the arrow's start.
            start = editor.getPointerPos();
            return 0;
        }

        @Override
        public boolean pointerDrag(int mod, MouseEvent ev) {
            // Returns true only while a press has set start.
            return start != null;
        }

        @Override
        public int buttonUp(int mod, boolean doHist, MouseEvent ev) {
            // createTempObject reads start, so it runs before start is cleared. Clearing start
            // makes later drags return false until the next press.
            MObject arrow = createTempObject();
            start = null;
            if (arrow == null) {
                return 0;
            }
            editor.execute(new AddArrowCommand(ArrowRepresentationFactory.createFor(arrow), automatic()));
            return 1;
        }

        @Override
        protected MObject createTempObject() {
            DPoint3 end = editor.getPointerPos();
            // Font settings are renewed for the painter's current scale on every call, so the
            // settings follow the zoom.
            paintSettings.setFontSettings(editor.getPainter().getCommon().getFontSettingsFor(editor.getPainter().getScale(), null));
            // Press and release points closer than 0.3 give no arrow, so a click without a drag
            // adds nothing. A start at (0,0,0) and an end at (0.2,0,0) give null.
            return start == null || start.distance(end) < 0.3 ? null : new MRArrow(start, end);
        }
    }
}
