package beldetia.marvin.util;

import java.awt.Toolkit;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

/**
 * Builds menus, buttons and actions from resource bundle keys: the key's value is the text.
 */
public class SwingUtil {

    private SwingUtil() {
    }

    /** Creates a menu titled by the key's text. */
    public static JMenu createMenu(ResourceBundle rc, String key) {
        JMenu menu = new JMenu(getText(rc, key));
        // The action command is the key, so handlers can compare it independently of the
        // translated text.
        menu.setActionCommand(key);
        return menu;
    }

    /** Sets the button's text from the bundle. */
    public static void initButton(AbstractButton button, ResourceBundle rc, String key) {
        button.setText(getText(rc, key));
    }

    /** Sets the action's name, action command and accelerator. */
    public static void initAction(Action action, ResourceBundle rc, String key, KeyStroke accelerator) {
        action.putValue(Action.NAME, getText(rc, key));
        action.putValue(Action.ACTION_COMMAND_KEY, key);
        // A null accelerator leaves any accelerator already on the action.
        if (accelerator != null) {
            action.putValue(Action.ACCELERATOR_KEY, accelerator);
        }
    }

    /** The key stroke of a key with the platform's menu shortcut modifier (Ctrl, or Command on Mac). */
    public static KeyStroke getCommandKeyStroke(int keyCode) {
        int mask;
        try {
            mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (java.awt.HeadlessException ex) {
            // Headless environments throw HeadlessException above; fall back to Ctrl.
            mask = java.awt.event.InputEvent.CTRL_DOWN_MASK;
        }
        return KeyStroke.getKeyStroke(keyCode, mask);
    }

    private static String getText(ResourceBundle rc, String key) {
        try {
            return rc.getString(key);
        } catch (MissingResourceException ex) {
            // A missing key shows the key itself as text instead of failing.
            return key;
        }
    }
}
