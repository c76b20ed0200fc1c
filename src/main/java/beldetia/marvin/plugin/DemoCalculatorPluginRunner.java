/*
 * Runs one calculator plugin on the request's molecule and shows the result in Swing dialogs. run
 * stores the factory and panel in fields, then runPlugin first brings up the plugin's options pane
 * if it exists and is hidden or unfocused, and returns without calculating. Otherwise it copies
 * the pane's parameters into the shared Properties, picks the whole or the selected molecule, and
 * runs the plugin once or per fragment. Each successful run is stored in the display and shown as
 * a result component, wrapped in a dialog when needed; the display is cleared and the pane's
 * actions are re-enabled at the end.
 */
package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseException;
import beldetia.license.LicenseExceptionHandler;
import beldetia.license.LicenseHandler;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * runs a calculator plugin and displays its results, used by {@link CalculatorPluginRunnerImpl}
 *
 */
public class DemoCalculatorPluginRunner implements CalculatorPluginRunner {

    private static final String lineSep = System.getProperty("line.separator");

    protected MolPanel mpan = null;
	private	PluginFactory	factory = null;
	/**
	 * Filled from the options pane in runPlugin and passed to both the plugin and the display.
	 */
	private	Properties	parameters = new Properties();

    /**
     * run plugin
     * @param data arguments
     */
    public void run(CalculatorPuginParameters data) {
        // Both fields must be set before runPlugin, because error and the dialogs use them.
        this.factory = data.getFactory();
        this.mpan = data.getPanel();
        runPlugin(data);
    }

    /**
     *  Calculates values for the input molecule and shows results.
	 */
	private	void	runPlugin(CalculatorPuginParameters data) {
        CalculatorPluginDisplay display = null;
        OptionsPane opane = null;

		try {
            opane = factory.getOptionsPane(data.getIndex());
			if (opane != null) {
				// A hidden or unfocused pane is only brought up and the calculation is skipped;
				// the run proceeds only on a call made while the pane is visible and focused.
				if ((!opane.isVisible() || !opane.isFocused())) {
					showOptionsPane(opane);
                    return;
				}
			}
		} catch (PluginException e) {
            // A failure to get the pane is reported, but the run continues without options.
            error("Cannot get OptionsPane: " + factory.getKey(data.getIndex()), e.getException());
		}
		try {
			if (opane != null) {
                // Reached with a visible, focused pane, or with none; showing it again keeps it in
                // front.
                showOptionsPane(opane);
            }
            if (data.getMolecule() != null) {
				display = factory.getDisplay(data.getIndex());
                CalculatorPlugin plugin = display.getPlugin();
				plugin.setLicenseEnvironment(data.getLenv());
                display.setCellIndex(data.getIcell());
				if (opane != null) {
					opane.getParameters(parameters);
					// Pane actions are disabled during the run and re-enabled in finally, even on
					// error.
					opane.setActionsEnabled(false);
				}
                // The 3D Alignment product gets the full input molecule; every other plugin gets
                // getSelectedMolecule, which throws IllegalArgumentException on a partly selected
                // fragment, caught below as a RuntimeException.
                if ("3D Alignment".equals(plugin.getProductName())) {
                    runPlugin(parameters, plugin, display, data.getMolecule());
                }
                else {
                    runPlugin(parameters, plugin, display, data.getSelectedMolecule());
                }
			}
		} catch (LicenseException e) {
            error(e.getMessage(), e);
		} catch (RuntimeException e) {
			// Example: a null message gives just "Cannot run plugin: " plus the menu name;
			// otherwise the message follows on a new line.
			String	msg = (e.getMessage() != null) ? lineSep + e.getMessage() : "";
            error("Cannot run plugin: " + factory.getMenu(data.getIndex()) + msg, e);
		} catch (PluginException e) {
            error("Cannot run plugin: " + factory.getMenu(data.getIndex()) + lineSep + e.getMessage(), e.getException());
		} finally {
			if (display != null)
				display.clear();
			if (opane != null)
				opane.setActionsEnabled(true);
		}
	}

	/**
	 *  Shows options pane in EDT.
	 */
	 private	void	showOptionsPane(final OptionsPane opane) {
		// Swing components must be touched on the event dispatch thread, so calls from other
		// threads are queued with invokeLater and return before the pane is shown.
		if (SwingUtilities.isEventDispatchThread()) {
			showOptionsPaneImpl(opane);
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
                public void run() {
					showOptionsPaneImpl(opane);
				}
			});
		}
	 }

	 private	void	showOptionsPaneImpl(OptionsPane opane) {
		// A pane not yet on screen gets the current look and feel and is sized before it is shown.
		if (!opane.isShowing()) {
            SwingUtilities.updateComponentTreeUI(opane);
			opane.pack();
		}
		opane.setVisible(true);
		opane.toFront();		
	 }

	/**
	 *  Calculates values for molecule 'mol' and shows results.
	 */
	private	void	runPlugin(Properties params, CalculatorPlugin plugin, CalculatorPluginDisplay	display, Molecule mol) throws PluginException {
		if (params != null) {
			plugin.setParameters(params);
			display.setParameters(params);
		}
		MProgressMonitor	pmon = display.getProgressMonitor(display.getParent());
		plugin.setProgressMonitor(pmon);
		boolean	componentDisplayed = false;

        // A plugin that cannot handle several fragments is run on each fragment separately; e.g. 3
        // fragments give 3 runs with offsets d = 0, 1, 2 for a single-result display.
        if (!plugin.handlesMultiFragmentMolecules() && (mol.getFragCount() > 1)) {
			if (mol.isReaction()) {
				RxnMolecule	rxn = RxnMolecule.getReaction(mol);

				display.setReactionArrow(rxn.getReactionArrow());
			}
			Molecule[]	frags = mol.convertToFrags();

			for (int i = 0; i < frags.length; i++) {
                runPlugin(plugin, display, frags[i]);
				if (!display.isMultipleDisplay()) {
					// With a single-result display, each fragment's result is shown at once, and
					// componentDisplayed becomes true if any one produced a component.
					componentDisplayed |= displayResult(display, plugin.isOK(), i);
				}
			}
			if (display.isMultipleDisplay()) {
				// A multiple display collects all fragment results and shows them once after the
				// loop, treated as successful.
				componentDisplayed = displayResult(display, true, 0);
			}
		}
		else {
            runPlugin(plugin, display, mol);
            componentDisplayed = displayResult(display, plugin.isOK(), 0);
		}
		// If no result component was shown, the display's error component is shown instead.
		if (!componentDisplayed) {
			displayError(display);
		}
	}

	/**
	 *  Sets molecule 'm' to current plugin and call it.
	 */
	private	void	runPlugin(CalculatorPlugin	plugin, CalculatorPluginDisplay	display, Molecule m) throws PluginException {
        plugin.checkMolecule(m);
        plugin.setMolecule(m, true, false);
		// Only a successful run is stored; plugin.isOK() later decides whether displayResult shows
		// the result or pops the display.
		if (plugin.run()) {
			display.store();
		}
		// In demo mode an evaluation notice is shown modally after every run, so a split molecule
		// shows it once per fragment.
		if ( LicenseHandler.getInstance().isDemoModePluginOnly( plugin.getProductName() ) ) {
				JPanel	ep = getLicenseEvaluationPanel(plugin.getProductName());
				JOptionPane.showMessageDialog( this.mpan, ep, "Error", JOptionPane.ERROR_MESSAGE );
		}		
	}	

	/**
	 *  Displays an error message.
	 */
	private	void	displayError(CalculatorPluginDisplay	display) throws PluginException {
		displayResult(display.getParameterPanel().getComponent(),
					  display.getRemark(),
					  display.getErrorComponent(),
					  display.getTitle(), 0);
	}

	/**
	 *  Displays result. Returns true if an internal result component is displayed.
	 */
	private	boolean	displayResult(CalculatorPluginDisplay	display, boolean	ok, int	d) throws PluginException {
		Component	comp = null;

		// On success the result is shown and then cleared from the display; on failure the display
		// is popped, nothing is shown and false is returned.
		if (ok) {
			comp = display.getResultComponent();					
			displayResult(display.getParameterPanel().getComponent(),
						  display.getRemark(),
						  comp,
						  display.getTitle(), d);

			display.clear();
		}
		else {
			display.pop();
		}
		return comp != null;
	}

	/**
	 *  Displays component. JOptionPane, JDialog and JFrame components are shown as they are,
	 *  other components are wrapped in a dialog.
	 */
	private	void	displayResult(Component	parent,
								  String	remark,
								  Component	component,
								  String	title, int	d)
							throws PluginException {
		if (remark != null) {
			JOptionPane.showMessageDialog(parent, remark, "Warning", JOptionPane.WARNING_MESSAGE);
		}
		if (component == null) {
			return;
		}
		if (component instanceof JOptionPane) {
			JDialog	dialog = ((JOptionPane)component).createDialog(parent, title);
			dialog.setVisible(true);
			dialog.toFront();
		}
		else if ((component instanceof JDialog) ||
				 (component instanceof JFrame)) {
			// d shifts the window by 30 pixels per step on both axes; e.g. d = 2 moves it 60
			// pixels right and down, so windows from successive fragments do not cover each other.
			if (d > 0) {
				Point	point = component.getLocation();

				component.setLocation(point.x + d * 30, point.y + d * 30);
			}
			component.setVisible(true);
		}
		else {
			// Any exception while building or showing the wrapping dialog is ignored.
			try {
				JDialog	dialog = null;
				// The wrapping dialog's owner is the nearest Dialog ancestor of parent, else the
				// nearest Frame, else none.
				Dialog	pd = (Dialog)SwingUtilities.getAncestorOfClass(Dialog.class, parent);

				if (pd != null) {
					dialog = new JDialog(pd);
				}
				else {
					Frame	pw = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, parent);

					if (pw != null) {
						dialog = new JDialog(pw);
					}
					else {
						dialog = new JDialog();
					}
				}
				dialog.setTitle(title);
				dialog.getContentPane().add(component);
				dialog.pack();
				dialog.setLocationRelativeTo(parent);
				// Here the offset moves the component inside the dialog, after packing and
				// centering.
				if (d > 0) {
					Point	point = component.getLocation();

					component.setLocation(point.x + d * 30, point.y + d * 30);
				}
				dialog.setVisible(true);
				dialog.toFront();
			}
			catch (Exception e){}
		}
	}

	/**
	 *  Shows error message in the panel's error display.
	 */
	private	void	error(String msg, Throwable t) {
		// Relies on mpan having been set by run.
		mpan.getErrorDisplay().error(msg, t);
	}

    private static JPanel getLicenseEvaluationPanel(String productName) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditorKit(new HTMLEditorKit());
        editorPane.setOpaque(false);
        editorPane.setEditable(false);
        // The text opens with the problem message from LicenseExceptionHandler, followed by the
        // product name in bold.
        editorPane.setText("<html>\n" +
                LicenseExceptionHandler.getInstance().getProblemMessage() +
                " for <b>" + productName + "</b>.<br><br>\n" +
                "Your calculation is running in <b>evaluation mode</b>.<br><b>You will get your result after hitting the OK button.</b><br><br>\n" +
                "If you want to access to more calculators or run batch calculations, please visit <a href=\"https://chemicalize.com\">chemicalize.com</a> or contact " +
                "<a href=\"mailto:sales@vendor.example\">sales@vendor.example</a> to obtain the corresponding license.</html>");
        // Activated links open in the system browser; any failure is only printed.
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate( final HyperlinkEvent e ) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

                    try {
                        Desktop.getDesktop().browse(e.getURL().toURI());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        editorPane.setPreferredSize(new Dimension(400, 200));
        panel.add(editorPane, BorderLayout.CENTER);
        return panel;
    }

}
