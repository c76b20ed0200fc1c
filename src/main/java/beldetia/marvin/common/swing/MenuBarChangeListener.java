package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Told when a bean replaces its menu bar.
 */
public interface MenuBarChangeListener {

    /**
     * Receives the menu bar that now replaces the bean's previous one.
     */
    void menuBarChanged(JMenuBar menubar);
}
