package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.marvin.sketch.tool.EditorTool;
import beldetia.marvin.sketch.tool.LabelEditorSM;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * The text field of the label editor: Enter saves the label and closes the editor, Escape closes it unsaved.
 */
public class LabelEditorComponent extends JTextPane {

    private static final long serialVersionUID = 1L;

    public LabelEditorComponent(LabelEditorContext context) {
        super(context.getDocument());
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                EditorTool tool = context.getPanel().getTool();
                // Keys are ignored unless the panel's current tool is the label editor.
                if (!(tool instanceof LabelEditorSM)) {
                    return;
                }
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Consumed so Enter does not also reach the text pane's own key bindings and
                    // insert a line break.
                    e.consume();
                    ((LabelEditorSM) tool).tryRelease();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    e.consume();
                    tool.reset();
                }
            }
        });
    }

    /** Takes the keyboard when shown, with the label selected for overtyping. */
    @Override
    public void addNotify() {
        super.addNotify();
        // Run after addNotify returns, when the component is displayable, so the focus request can
        // succeed.
        SwingUtilities.invokeLater(() -> {
            requestFocusInWindow();
            selectAll();
        });
    }
}
