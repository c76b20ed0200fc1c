package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * A progress monitor that pops up a progress dialog over the parent when a calculation takes long.
 */
public class MDialogProgressMonitor extends ProgressMonitor implements MProgressMonitor {

    public MDialogProgressMonitor(Component parent, String title) {
        // No note line; progress runs from 0 to 100, so callers report percentages.
        super(parent, title, null, 0, 100);
    }
}
