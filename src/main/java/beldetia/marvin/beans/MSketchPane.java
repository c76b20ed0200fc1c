package beldetia.marvin.beans;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginRunner;
import beldetia.marvin.plugin.CalculatorPluginRunnerImpl;
import beldetia.marvin.plugin.CalculatorPuginParameters;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginFactory;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.sketch.swing.EditorActions;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The MarvinSketch bean: a sketch panel showing a document, with a menu bar (File: New, Open,
 * Save As, Exit) that the host frame may take over. Exit is reported to the action listeners
 * as the action command {@code close}; loading or saving a file fires the property
 * {@code file}.
 */
public class MSketchPane extends MarvinPane {

    private static final long serialVersionUID = 1L;

    private final UserSettings userSettings;
    private final SketchPanel sketchPanel = new SketchPanel();
    /**
     * Transient: readObject gives a deserialized pane fresh, empty lists.
     */
    private transient List<ActionListener> actionListeners = new ArrayList<>();
    private transient List<MenuBarChangeListener> menuBarChangeListeners = new ArrayList<>();
    private JMenuBar menuBar;
    private boolean experimentalEnabled;
    private boolean confirmExit = true;
    private boolean saveIniEnabled = true;
    private boolean loadedMolModified;
    private int debug;
    private File directory;

    public MSketchPane(UserSettings settings) {
        super();
        this.userSettings = settings;
        setLayout(new BorderLayout());
        add(sketchPanel, BorderLayout.CENTER);
        // The menu bar must exist before EditorActions.install receives it.
        menuBar = createMenuBar();
        EditorActions.install(sketchPanel, menuBar);
        // Last, so the start-up empty molecule also leaves loadedMolModified false.
        setDocument(new MDocument(new Molecule()));
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(item("New", "new", e -> {
            setDocument(new MDocument(new Molecule()));
            // Fires even with both values null: property change support skips only equal non-null
            // values.
            firePropertyChange("file", null, null);
        }));
        file.add(item("Open...", "open", e -> showFileOpenDialog()));
        file.add(item("Save As...", "saveAs", e -> showSaveAsDialog()));
        file.addSeparator();
        file.add(item("Exit", "exit", e -> fireAction("close")));
        bar.add(file);
        bar.add(createCalculationsMenu());
        return bar;
    }

    /** One item a calculator plugin: it runs on the structure shown, its result opens over the pane. */
    private JMenu createCalculationsMenu() {
        JMenu menu = new JMenu("Calculations");
        PluginFactory factory = new PluginFactory(sketchPanel);
        CalculatorPluginRunner runner = new CalculatorPluginRunnerImpl();
        for (int i = 0; i < factory.getPluginCount(); i++) {
            // Copied because the lambda needs an effectively final index.
            int index = i;
            menu.add(item(factory.getMenu(i), "plugin:" + factory.getKey(i), e -> {
                // Built at click time, so the plugin sees the structure shown when the item is
                // chosen.
                CalculatorPuginParameters data = new CalculatorPuginParameters(factory, sketchPanel,
                        new Object[] {factory.getKey(index), getMol(), 0});
                try {
                    OptionsPane options = factory.getOptionsPane(index);
                    if (options != null) {
                        // The options pane reruns with the same data captured at that click.
                        options.setAction(() -> runner.run(data));
                    }
                } catch (PluginException ex) {
                    showErrorDialog(ex.getMessage(), ex);
                }
                // Runs once whether or not an options pane exists or could be created.
                runner.run(data);
            }));
        }
        return menu;
    }

    private static JMenuItem item(String text, String command, ActionListener l) {
        JMenuItem mi = new JMenuItem(text);
        mi.setActionCommand(command);
        mi.addActionListener(l);
        return mi;
    }

    /** The pane is saved as its settings and document; reading builds a new pane around them. */
    private Object writeReplace() {
        // Menu bar, listeners, directory and flags such as confirmExit and debug are not written;
        // the rebuilt pane has its defaults.
        return new SavedState(userSettings, sketchPanel.getCanvas().getDocument());
    }

    private static final class SavedState implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private final UserSettings settings;
        private final MDocument document;

        SavedState(UserSettings settings, MDocument document) {
            this.settings = settings;
            this.document = document;
        }

        private Object readResolve() {
            // Going through the constructor recreates the menu bar and editor actions, and
            // setDocument clears the modified flag.
            MSketchPane pane = new MSketchPane(settings);
            pane.setDocument(document);
            return pane;
        }
    }

    /** The listeners are the host's wiring: a deserialized pane starts without them. */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        actionListeners = new ArrayList<>();
        menuBarChangeListeners = new ArrayList<>();
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public boolean isExperimentalEnabled() {
        return experimentalEnabled;
    }

    public void setExperimentalEnabled(boolean b) {
        experimentalEnabled = b;
    }

    /** Whether closing asks to save a modified structure. */
    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }

    /** Whether the user settings (the window size) are saved at exit. */
    public void setSaveIniEnabled(boolean b) {
        saveIniEnabled = b;
    }

    public void setDebug(int level) {
        debug = level;
    }

    public JMenuBar getJMenuBar() {
        return menuBar;
    }

    public void setJMenuBar(JMenuBar bar) {
        menuBar = bar;
    }

    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        menuBarChangeListeners.add(l);
    }

    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.remove(l);
    }

    private void fireAction(String command) {
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        // Iterates over a copy so a listener may add or remove listeners during dispatch without
        // ConcurrentModificationException.
        for (ActionListener l : new ArrayList<>(actionListeners)) {
            l.actionPerformed(ev);
        }
    }

    public MolPanel getMolPanel() {
        return sketchPanel;
    }

    /** The structure shown, or an empty molecule. */
    public Molecule getMol() {
        MDocument doc = sketchPanel.getCanvas().getDocument();
        MoleculeGraph g = doc == null ? null : doc.getMainMoleculeGraph();
        // A main graph that is not a Molecule gives a new empty molecule detached from the
        // document, so edits to it are not shown.
        return g instanceof Molecule ? (Molecule) g : new Molecule();
    }

    /** The structure in a format, or null (with the reason on the error output) when it cannot be written. */
    public String getMol(String fmt) {
        try {
            return MolExporter.exportToFormat(getMol(), fmt);
        } catch (IOException ex) {
            System.err.println("Cannot export in " + fmt + ": " + ex.getMessage());
            return null;
        }
    }

    /** Shows a document; a structure without coordinates is laid out in 2D first. */
    public void setDocument(MDocument doc) {
        MoleculeGraph g = doc == null ? null : doc.getMainMoleculeGraph();
        // Dimension 0 means no coordinates; an empty structure is not laid out.
        if (g != null && g.getDim() == 0 && g.getAtomCount() > 0) {
            beldetia.calculations.clean.Cleaner.clean(g, 2);
        }
        sketchPanel.getCanvas().setDocument(doc);
        // Every document shown counts as unmodified.
        loadedMolModified = false;
    }

    /** Shows a molecule file, URL or molecule string; what cannot be read gives the error dialog. */
    public void setMol(String s) {
        File f = new File(s);
        // An existing file path takes precedence over URL and molecule text.
        if (f.isFile()) {
            setMol(f, null);
            return;
        }
        try {
            // Only a string containing "://" is opened as a URL; anything else is parsed as
            // molecule text.
            if (s.contains("://")) {
                try (InputStream in = new URL(s).openStream(); MolImporter mi = new MolImporter(in)) {
                    setDocument(mi.nextDoc());
                }
            } else {
                setDocument(new MDocument(MolImporter.importMol(s)));
            }
        } catch (IOException | RuntimeException ex) {
            showErrorDialog("Cannot read the structure " + s + ":\n" + ex.getMessage(), ex);
        }
    }

    /** Shows the first structure of a file in the format given, or in the format it is recognised as when null. */
    public void setMol(File f, String fmt) {
        // The hourglass is reset in finally, even when reading fails.
        beginHourglass();
        try (MolImporter mi = new MolImporter(f, fmt)) {
            MDocument doc = mi.nextDoc();
            if (doc == null) {
                // An empty file becomes an IOException, so it shows the error dialog and leaves
                // the directory unchanged.
                throw new IOException("no structure in the file");
            }
            setDocument(doc);
            directory = f.getAbsoluteFile().getParentFile();
            firePropertyChange("file", null, f);
        } catch (IOException | RuntimeException ex) {
            showErrorDialog("Cannot read " + f + ":\n" + ex.getMessage(), ex);
        } finally {
            endHourglass();
        }
    }

    public void setDirectory(File dir) {
        directory = dir;
    }

    public void showFileOpenDialog() {
        JFileChooser chooser = new JFileChooser(directory);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            setMol(chooser.getSelectedFile(), null);
        }
    }

    /** Saves the structure in the format of the chosen file's extension (mol, mrv, smi, ...). */
    private void showSaveAsDialog() {
        JFileChooser chooser = new JFileChooser(directory);
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = chooser.getSelectedFile();
        String name = f.getName();
        // The text after the last dot sets the format: "ring.smi" gives smi, while a name with no
        // dot, or only a leading dot such as ".mol", gives mrv.
        String fmt = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "mrv";
        try (OutputStream out = new FileOutputStream(f); MolExporter ex = new MolExporter(out, fmt)) {
            ex.write(getMol());
            loadedMolModified = false;
            directory = f.getAbsoluteFile().getParentFile();
            firePropertyChange("file", null, f);
        } catch (IOException | RuntimeException ex) {
            showErrorDialog("Cannot save " + f + ":\n" + ex.getMessage(), ex);
        }
    }

    /** On an empty desk, offers to start a new structure or to open a file. */
    public void showStartupSelector() {
        // The selector is offered only for an empty structure and a display to show it on.
        if (!getMol().getGraphUnion().isEmpty() || GraphicsEnvironment.isHeadless()) {
            return;
        }
        JCheckBox show = new JCheckBox("Show this dialog at start-up", userSettings.isStartupSelectorShown());
        Object[] options = {"New structure", "Open file..."};
        int choice = JOptionPane.showOptionDialog(this, new Object[] {"Start MarvinSketch with", show},
                "MarvinSketch", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // The checkbox state is stored even when the dialog is closed without a choice.
        userSettings.setStartupSelectorShown(show.isSelected());
        if (choice == 1) {
            showFileOpenDialog();
        }
    }

    public void beginHourglass() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void endHourglass() {
        setCursor(Cursor.getDefaultCursor());
    }

    public void showErrorDialog(String message, Throwable t) {
        // Stack traces are printed only at debug levels above 0.
        if (debug > 0 && t != null) {
            t.printStackTrace();
        }
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(message);
        } else {
            JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Whether the structure changed since it was loaded or saved. */
    public boolean isLoadedMolModified() {
        return loadedMolModified;
    }

    /** Asks whether to discard a modified structure; true when the user cancels the exit. */
    public boolean isExitCanceled() {
        // Returns false without asking when confirmation is off, nothing changed, or there is no
        // display.
        if (!confirmExit || !loadedMolModified || GraphicsEnvironment.isHeadless()) {
            return false;
        }
        int r = JOptionPane.showConfirmDialog(this, "The structure is modified. Exit anyway?", "MarvinSketch",
                JOptionPane.OK_CANCEL_OPTION);
        // Closing the dialog counts as cancelling the exit.
        return r != JOptionPane.OK_OPTION;
    }

    /** Saves the window size into the user settings at exit, when allowed. */
    public void exit() {
        if (saveIniEnabled) {
            Window w = SwingUtilities.getWindowAncestor(this);
            // The size is taken only when the pane sits in a window.
            if (w != null) {
                userSettings.setLastSketchFrameSize(w.getSize());
            }
            try {
                userSettings.save();
            } catch (IOException ex) {
                // A failed save is only printed; the exit still goes on.
                System.err.println("Cannot save the settings: " + ex.getMessage());
            }
        }
    }
}
