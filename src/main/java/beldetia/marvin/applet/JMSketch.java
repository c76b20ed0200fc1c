/*
 * Wraps the MarvinSketch pane as an applet and serves the JMSketchIface calls from page script.
 * createGUI builds the pane, puts it with its menu bar into the host applet and takes the pane's
 * editor. Every later call reads or changes the structure the pane shows at that moment, fetched
 * anew through mol() and canvas(). Setters that change the structure end in changed(), which
 * records a history step, repaints and, when enabled, reports valence errors. Selection calls only
 * repaint. Images are painted offscreen by a MolPainter and then returned Base64 encoded or sent
 * by HTTP POST.
 */
package beldetia.marvin.applet;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.JApplet;

/**
 * The sketcher applet: the MarvinSketch pane in the page, driven through {@link JMSketchIface}.
 * Page parameters: {@code mol} (the structure to start with), {@code imageShowURL}.
 * The applet's changes are recorded in the pane's {@link MolEditor} history for undo and redo.
 */
@SuppressWarnings("deprecation")
public class JMSketch extends AbstractMarvinApplet implements JMSketchIface {

    private static final long serialVersionUID = 1L;

    private MSketchPane pane;
    /**
     * Set in createGUI from the sketch panel and null before that, so every method that touches
     * history needs the GUI built first; transient, so it is not serialized with the applet.
     */
    private transient MolEditor editor;
    /**
     * Off by default; set by setAutoCheckStructure and read only in changed().
     */
    private boolean autoCheckStructure;

    @Override
    protected void createGUI() {
        pane = new MSketchPane(getSettingsForApplet());
        // The cast holds because MSketchPane builds its MolPanel as a SketchPanel.
        SketchPanel sp = (SketchPanel) pane.getMolPanel();
        sp.setApplet(getAppletInBrowser());
        sp.setUserSettings(pane.getUserSettings());
        // Keeps the canvas background in step with the panel's molbg property; the image methods
        // copy that background.
        sp.addPropertyChangeListener("molbg", e -> canvas().setBackground((Color) e.getNewValue()));
        setPanel(sp);
        JApplet host = getAppletInBrowser();
        host.getContentPane().setLayout(new BorderLayout());
        host.getContentPane().add(pane, BorderLayout.CENTER);
        // The pane's File and Calculations menu bar becomes the applet's own menu bar.
        host.setJMenuBar(pane.getJMenuBar());
        // Must come before setMol below, because setMol hands the new document to this editor.
        editor = sp.getEditor();
        String mol = getParameter("mol");
        // Without a mol parameter the pane keeps the empty molecule it was built with.
        if (mol != null) {
            setMol(mol);
        }
    }

    @Override
    protected MolPanel getPanel() {
        return panel;
    }

    /**
     * Looked up on each call rather than cached, so it always follows the canvas the pane's panel
     * holds.
     */
    private SketchCanvas canvas() {
        return ((SketchPanel) pane.getMolPanel()).getCanvas();
    }

    /**
     * The pane's current structure, or a new empty molecule when the canvas shows none.
     */
    private Molecule mol() {
        return pane.getMol();
    }

    private MolAtom atom(int i) {
        return mol().getAtom(i);
    }

    /** Records a change made through the applet and shows it. */
    private void changed() {
        // Records this change in the editor's history so that undo() and redo() can step over it.
        editor.historize(true);
        canvas().repaint();
        // The error is only reported on the error output; the change stays in place.
        if (autoCheckStructure && mol().hasValenceError()) {
            System.err.println("The structure has a valence error.");
        }
    }

    // ---- structure in and out

    public String getMol(String fmt) {
        return pane.getMol(fmt);
    }

    public void setMol(String s) {
        setMol(s, null);
    }

    /** @param opts the format (with import options), or null to recognise it */
    public void setMol(String s, String opts) {
        try {
            // A null or blank string clears the sketch to an empty molecule instead of reaching
            // the importer.
            Molecule m = s == null || s.trim().isEmpty() ? new Molecule() : MolImporter.importMol(s, opts);
            // A structure read without coordinates (dimension 0), such as SMILES, is laid out in
            // 2D; an empty one is left alone.
            if (m.getDim() == 0 && !m.isEmpty()) {
                m.clean(2, null);
            }
            pane.setDocument(new MDocument(m));
            // The editor is pointed at the canvas's document only after the pane has replaced it,
            // so that undo and redo act on the new structure.
            editor.setDocument(canvas().getDocument());
        } catch (IOException | RuntimeException e) {
            // Unreadable input leaves the old structure shown and is reported by the pane's
            // dialog, or on the error output when headless.
            pane.showErrorDialog("Cannot read the structure:\n" + e.getMessage(), e);
        }
    }

    public String getSelectedMol(String fmt) {
        // Works on a clone, so the structure shown keeps its unselected atoms.
        Molecule m = mol().clone();
        // Runs from the last index down so that removing atom i does not shift the indices still
        // to be checked. The selection is read from the shown molecule at the same index, which
        // still matches because only higher indices have been removed. With atoms 0 to 3 and only
        // atom 1 selected, atoms 3, 2 and 0 are removed in that order.
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            if (!atom(i).isSelected()) {
                m.removeAtom(i);
            }
        }
        return m.toFormat(fmt);
    }

    public String[] getMolFrags(String fmt) {
        Molecule[] frags = mol().findFrags(Molecule.class, 0);
        String[] s = new String[frags.length];
        for (int i = 0; i < frags.length; i++) {
            // One string per fragment, in the order findFrags returns them.
            s[i] = frags[i].toFormat(fmt);
        }
        return s;
    }

    public int getDisconnectedFragmentsCount() {
        return mol().getFragCount();
    }

    /** The fragment placed by the next click. */
    public String getPiece(String fmt) {
        Molecule m = editor.getCurfrag().getPrimaryMolecule();
        // When the piece has no primary molecule, the result is null rather than an exception.
        return m == null ? null : m.toFormat(fmt);
    }

    public void setPiece(String s) {
        try {
            editor.getCurfrag().setMainMoleculeGraph(MolImporter.importMol(s));
        } catch (IOException e) {
            pane.showErrorDialog("Cannot read the piece:\n" + e.getMessage(), e);
        }
    }

    /** The drawing as an image file ("png", "jpeg", ...), Base64 encoded. */
    public String getMolImage(String fmt) {
        try {
            // When the format is unknown or writing fails, the result is null rather than an
            // exception, and the cause goes to the error output.
            return Base64.getEncoder().encodeToString(image(fmt));
        } catch (IOException e) {
            System.err.println("getMolImage: " + e.getMessage());
            return null;
        }
    }

    private byte[] image(String fmt) throws IOException {
        // Each side is at least 200 pixels, so a canvas not yet laid out still gives an image. A
        // 150 by 400 canvas gives 200 by 400.
        int w = Math.max(canvas().getWidth(), 200);
        int h = Math.max(canvas().getHeight(), 200);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(canvas().getBackground());
        // The image is filled with the canvas background before painting, so areas outside the
        // drawing match the canvas.
        g.fillRect(0, 0, w, h);
        MolPainter p = new MolPainter();
        p.setBackground(canvas().getBackground());
        MDocument doc = canvas().getDocument();
        // Scales and places the document to fill the whole image instead of keeping the canvas's
        // own scale.
        p.fitToRectangle(doc, new Rectangle2D.Double(0, 0, w, h));
        p.paint(g, doc);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when it has no writer for the lower-cased format name; this
        // becomes an IOException.
        if (!ImageIO.write(img, fmt.toLowerCase(), out)) {
            throw new IOException("unknown image format " + fmt);
        }
        return out.toByteArray();
    }

    public String getImageShowURL() {
        return getParameter("imageShowURL");
    }

    /** Sends the drawing as an image file by HTTP POST to the URL {@code where} (relative to the code base). */
    public void postImage(String fmt, String where) {
        try {
            // where is resolved against the code base, so a relative path goes to the applet's own
            // host and an absolute URL is used as given.
            HttpURLConnection c = (HttpURLConnection) new URL(getCodeBase(), where).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            // The content type comes from the same format name, so png gives image/png.
            c.setRequestProperty("Content-Type", "image/" + fmt.toLowerCase());
            try (OutputStream out = c.getOutputStream()) {
                out.write(image(fmt));
            }
            // Reading the response code sends the request and waits for the answer. Error statuses
            // are only reported, and the method returns normally either way.
            if (c.getResponseCode() >= 400) {
                System.err.println("postImage: " + where + " answered " + c.getResponseCode());
            }
        } catch (IOException e) {
            System.err.println("postImage: " + e.getMessage());
        }
    }

    // ---- calculations

    public String evaluateChemicalTerms(String expression) {
        return evaluateChemicalTerms0(expression, mol());
    }

    public double getMolMass() {
        return mol().getMass();
    }

    public double getMolExactMass() {
        return mol().getExactMass();
    }

    public String getMolFormula() {
        return mol().getFormula();
    }

    public boolean hasValenceError() {
        return mol().hasValenceError();
    }

    public void clean2D() {
        mol().clean(2, null);
        changed();
    }

    public void clean3D() {
        mol().clean(3, null);
        changed();
    }

    public void undo() {
        // Undo and redo only repaint and do not go through changed(), so they add no history step
        // and skip the valence check.
        editor.undo();
        canvas().repaint();
    }

    public void redo() {
        editor.redo();
        canvas().repaint();
    }

    // ---- molecule

    public int getAtomCount() {
        return mol().getAtomCount();
    }

    public boolean isEmpty() {
        // Reads the canvas document directly, so a missing document counts as empty.
        return canvas().getDocument() == null || canvas().getDocument().isEmpty();
    }

    public String getMolProperty(String key) {
        return mol().getProperty(key);
    }

    public void setMolProperty(String key, String value) {
        mol().setProperty(key, value);
        changed();
    }

    public int getMolPropertyCount() {
        return mol().getPropertyCount();
    }

    public String getMolPropertyKey(int i) {
        return mol().getPropertyKey(i);
    }

    public void setAbsoluteStereoFlag(boolean stereoFlag) {
        mol().setAbsStereo(stereoFlag);
        changed();
    }

    public void selectAllAtoms(boolean v) {
        // Selection changes repaint but, unlike the setters, are not recorded in the history.
        for (MolAtom a : mol().getAtomArray()) {
            a.setSelected(v);
        }
        canvas().repaint();
    }

    public void selectAtom(int i, boolean v) {
        atom(i).setSelected(v);
        canvas().repaint();
    }

    public boolean isAtomSelected(int i) {
        return atom(i).isSelected();
    }

    // ---- atoms

    public String getAtomSymbol(int i) {
        return atom(i).getSymbol();
    }

    public String getAtomAlias(int i) {
        return atom(i).getAliasstr();
    }

    public void setAtomAlias(int i, String alias) {
        atom(i).setAliasstr(alias);
        changed();
    }

    public String getAtomExtraLabel(int i) {
        return atom(i).getExtraLabel();
    }

    public void setAtomExtraLabel(int i, String label) {
        atom(i).setExtraLabel(label);
        changed();
    }

    public int getAtomValenceProperty(int i) {
        return atom(i).getValenceProp();
    }

    public void setAtomValenceProperty(int i, int value) {
        atom(i).setValenceProp(value);
        changed();
    }

    public int getAtomCharge(int i) {
        return atom(i).getCharge();
    }

    public void setAtomCharge(int i, int chg) {
        atom(i).setCharge(chg);
        changed();
    }

    public int getAtomRadicalState(int i) {
        return atom(i).getRadical();
    }

    public void setAtomRadicalState(int i, int radState) {
        atom(i).setRadical(radState);
        changed();
    }

    // ---- view

    public double getScale() {
        return canvas().getPainter().getScale();
    }

    /** The sketch canvas always fits the drawing to its area: a fixed scale is refused with a message. */
    public void setScale(double m) {
        System.err.println("setScale: the sketch canvas fits the drawing to its area; no fixed scale");
    }

    public boolean getAutoScale() {
        return true;
    }

    public void setAutoScale(boolean as) {
        // Turning auto scale off tries to fix the current scale, which setScale refuses with its
        // message; turning it on changes nothing.
        if (!as) {
            setScale(getScale());
        }
    }

    /** Whether each change is checked for valence errors (reported on the error output). */
    public void setAutoCheckStructure(boolean as) {
        autoCheckStructure = as;
    }
}
