/*
 * Holds the state of one label-editing session: the edited atom, its panel, the toolbar, and a
 * styled TeX document seeded with the atom's current label. At construction the label text is
 * built from the atom symbol, or from its element list for list atoms, and the toolbar's alias and
 * pseudo checkboxes are synced from the atom. The class also exposes the painter, canvas and point
 * calculator from the panel, and holds a single-slot error message.
 */
package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.common.util.tex.TeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.GraphicalPointCalculator;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.marvin.sketch.modules.labeleditor.LabelEditorToolBar;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.awt.Font;

import javax.swing.text.StyledDocument;

public class LabelEditorContext {
    private SketchPanel panel;
    private final GraphicalPointCalculator gpCalc;
    private MolAtom atom;
    private StyledDocument document;
    private LabelEditorToolBar toolBar;
    //there can be only one!
    private String contextErrorMessage = "";

    public LabelEditorContext(MolAtom atom, SketchPanel panel, LabelEditorToolBar toolBar, GraphicalPointCalculator graphicalPointCalculator) {
        this.panel = panel;
        this.atom = atom;
        this.toolBar = toolBar;
        this.gpCalc = graphicalPointCalculator;
        // The symbol is computed with a fresh identity transform rather than the canvas view.
        String symbol = AtomLabeller.getAtomSymbol(atom, false, new CTransform3D());
        symbol = initAtomLists(atom, symbol);

        document = new SimpleTeXDocument(symbol);
        ((TeXDocument) document).disableAutoFormatting();
        this.toolBar.getAliasCheckBox().setSelected(isAtomAlias());
        this.toolBar.getPseudoCheckBox().setSelected(isAtomPseudo());
    }

    private String initAtomLists(MolAtom atom, String symbol) {
        String resultSymbol = symbol;
        // 128: atom list, 129: excluded atom list
        if (atom.getAtno() == 128 || atom.getAtno() == 129) {
            resultSymbol = createAtomListText(atom);
        }
        return resultSymbol;
    }

    private String createAtomListText(MolAtom atom) {

        StringBuilder sb = new StringBuilder();
        // For an excluded list the text gets a leading "!", so a list of elements 6 and 7 gives
        // "!" followed by "[C,N]".
        if (atom.getAtno() == 129) {
            sb.append("!");
        }
        sb.append("[");
        for (int i : atom.getList()) {
            sb.append(PeriodicSystem.getSymbol(i));
            sb.append(",");
        }
        // Removes the comma that follows the last symbol.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }

    public MolAtom getAtom() {
        return atom;
    }

    public MolPainter getPainter() {
        return panel.getCanvas().getPainter();
    }

    public SketchCanvas getCanvas() {
        return panel.getCanvas();
    }

    public SketchPanel getPanel() {
        return panel;
    }

    public FontSettings getFontSettings() {
        // The painter's default font settings are used unless the atom's set has its own font.
        FontSettings fs = getPainter().getFontSettings(null);
        if (MDocumentUtil.getDocumentOfAtom(atom).getAtomSetFont(atom.getSetSeq()) != null) {
            Font newFont = atom.getParent().getDocument().getAtomSetFont(atom.getSetSeq()).getAWTFont();
            // The set font is scaled by painter scale divided by 18; a 12 pt font at scale 36
            // becomes 24 pt.
            float newSize = newFont.getSize2D() * (float) (getPainter().getScale() / 18.0);
            Font normalFont = newFont.deriveFont(newSize);
            fs = FontSettingsFactory.buildFromGraphicalFonts(normalFont, null);
        }
        return fs;
    }

    public StyledDocument getDocument() {
        return document;
    }

    public LabelEditorToolBar getToolbar() {
        return toolBar;
    }

    public String getDocumentString() {
        return document.toString();
    }

    public boolean isAtomAlias() {
        // Alias and pseudo are mutually exclusive: both need an alias string, and atom number 136
        // decides which of the two applies.
        return atom.getAliasstr() != null && atom.getAtno() != 136;
    }

    private boolean isAtomPseudo() {
        return atom.getAliasstr() != null && atom.getAtno() == 136;
    }

    public String getContextErrorMessage() {
        return contextErrorMessage;
    }

    public void resetContextErrorMessage() {
        contextErrorMessage = "";
    }

    public void setContextErrorMessage(String contextErrorMessage) {
        // Only the first message after a reset is kept; setting another before
        // resetContextErrorMessage throws UnsupportedOperationException.
        if ("".equals(this.contextErrorMessage)) {
            this.contextErrorMessage = contextErrorMessage;
        } else {
            throw new UnsupportedOperationException("We can not overwrite error message once it is set!");
        }
    }

    public GraphicalPointCalculator getGraphicalPointCalculator() {
        return gpCalc;
    }
}
