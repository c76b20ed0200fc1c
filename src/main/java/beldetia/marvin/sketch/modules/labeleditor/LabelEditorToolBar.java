package beldetia.marvin.sketch.modules.labeleditor;

import beldetia.marvin.paint.internal.texgraphics.LabelPosition;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The tool bar shown with the atom label editor: whether the label is an alias or a pseudo atom, and where the
 * label is aligned. It remembers the side of the panel it was put on.
 */
public class LabelEditorToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    private final JPanel parent;
    private final JCheckBox alias = new JCheckBox("Alias");
    private final JCheckBox pseudo = new JCheckBox("Pseudo");
    private final JComboBox<LabelPosition> alignment = new JComboBox<>(LabelPosition.values());
    /**
     * This is SOUTH until savePosition reads a constraint from the parent's BorderLayout.
     */
    private String position = BorderLayout.SOUTH;

    public LabelEditorToolBar(JPanel parent, boolean largeIcons) {
        this.parent = parent;
        setFloatable(false);
        add(alias);
        add(pseudo);
        add(new JLabel(" Alignment: "));
        add(alignment);
        // The combo box is capped at its preferred size, or the tool bar's layout would stretch it
        // across the spare width.
        alignment.setMaximumSize(alignment.getPreferredSize());
        setUseLargeIcons(largeIcons);
    }

    public JCheckBox getAliasCheckBox() {
        return alias;
    }

    public JCheckBox getPseudoCheckBox() {
        return pseudo;
    }

    /** The label alignment chosen. */
    public LabelPosition getAtomLabelAlignment() {
        return (LabelPosition) alignment.getSelectedItem();
    }

    public void setAtomLabelAlignment(LabelPosition p) {
        alignment.setSelectedItem(p);
    }

    public void resetAtomLabelAlignment() {
        alignment.setSelectedItem(LabelPosition.CENTER);
    }

    /** Larger text for the large-icon setting. */
    public void setUseLargeIcons(boolean large) {
        // All three controls derive from the alias box's font, so they share its family and style:
        // 16 points when large, 12 otherwise.
        Font f = alias.getFont();
        float size = large ? 16f : 12f;
        alias.setFont(f.deriveFont(size));
        pseudo.setFont(f.deriveFont(size));
        alignment.setFont(f.deriveFont(size));
    }

    /** The side of the panel the tool bar goes on (a BorderLayout constraint). */
    public String getPosition() {
        return position;
    }

    /** Remembers the side the tool bar is on now. */
    public void savePosition() {
        // Only a BorderLayout parent has a side to read. Under another layout, or when the tool
        // bar is not in the parent (null constraint), the last side stays.
        if (parent.getLayout() instanceof BorderLayout) {
            Object c = ((BorderLayout) parent.getLayout()).getConstraints(this);
            if (c != null) {
                position = c.toString();
            }
        }
    }
}
