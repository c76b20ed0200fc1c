/*
 * Launches and manages desktop sketcher windows. Each window is a JFrame holding one MSketchPane,
 * and all of them are tracked in the shared static sketchWindows list. main filters help requests,
 * and main0 parses the options and builds one window per file, directory, text or standard-input
 * argument, showing each one later on the event thread through ShowWindow. Every path that closes
 * a window ends in close. In OLE mode close may print the structure and an image path to standard
 * output. It then removes the window from the list and exits the JVM once the list is empty, first
 * serializing the pane state if requested. On macOS, the about, open, preferences and quit events
 * are routed into the same static helpers.
 */
package beldetia.marvin;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.PreferencesAction;
import beldetia.marvin.sketch.swing.actions.help.AboutAction;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.SplashScreenUtils;
import beldetia.util.mac.ApplicationCommons;
import beldetia.util.mac.MacSpecificsLoader;
import beldetia.util.mac.MacSpecificsLoadingException;

import com.beldetia.version.VersionInfo;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchApplication extends JFrame implements WindowListener,
		ActionListener, PropertyChangeListener {
	private static final Logger LOG = LoggerFactory
			.getLogger(SketchApplication.class);

	private static final long serialVersionUID = 1L;

	static {
		// Set in a static initializer so the property is in place before any frame exists;
		// customizeMenuBar reads it back to decide whether to add its own Exit item.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
	}

	/**
	 * Labels for the menu entries this class adds. A missing bundle ends the process with status 1
	 * while the class loads, so code below can use RESOURCES without a null check.
	 */
	private static final ResourceBundle RESOURCES;
	static {
		ResourceBundle rc = null;
		try {
			rc = MarvinPane.getResourceBundle(SketchApplication.class.getName());
		} catch (MissingResourceException ex) {
			System.err.println("Sketch.properties not found");
			System.exit(1);
		}
		RESOURCES = rc;
		Environment.installPlasticLookAndFeel(false);
	}

	// more than one SketchApplications possible
	private static Vector<SketchApplication> sketchWindows = new Vector<SketchApplication>();
	/**
	 * Either deserialized or newly built in the constructor. A newly built pane owns its menu bar
	 * until the constructor moves the bar onto the frame.
	 */
	private MSketchPane sketchPane;
	/**
	 * Target of saveBeanState when this window is the last one to close; main0 sets it only for
	 * --serialize, otherwise it stays null and nothing is written.
	 */
	private String outSerName;

	/**
	 * Markers around the MRV text printed in OLE mode, letting the reading process cut the
	 * structure out of standard output.
	 */
	private static final String BEGIN_DATA = "<BEGIN_MARVIN_OLE_DATA>";
	private static final String END_DATA = "<END_MARVIN_OLE_DATA>";

	/**
	 * Markers around the canonical path of the EMF temp file, printed right after the data block.
	 */
	private static final String BEGIN_IMAGE_PATH = "<BEGIN_MARVIN_OLE_IMAGE_PATH>";
	private static final String END_IMAGE_PATH = "<END_MARVIN_OLE_IMAGE_PATH>";

	/**
	 * OLE mode; if <code>true</code>, the modified structure and the path of
	 * its image are written to the standard output when a window is closed.
	 */
	private static boolean isOleMode;// =false

	/**
	 * Sizes, centers and shows a frame, then disposes the splash screen.
	 */
	private static class ShowWindow implements Runnable {
		private JFrame win;
		private Dimension userDim;

		ShowWindow(JFrame w, Dimension size) {
			win = w;
			userDim = size;
		}

		/**
		 * Meant to be queued with SwingUtilities.invokeLater; every caller passes the last frame
		 * size stored in the pane's user settings, and the splash is disposed before the frame is
		 * packed and shown.
		 */
		public void run() {
			FrameSizer.setSize(win, userDim);
			win.getSize();
			SplashScreenUtils.center(win);
			MarvinSplashScreen.disposeSplash();
			win.pack();
			win.setVisible(true);
		}
	}

	/**
	 * Action that opens a new Marvin Sketch window.
	 */
	private final Action newWindowAction = new AbstractAction() {

		private static final long serialVersionUID = 1L;

		// Opens an empty window reusing this pane's settings and experimental flag; the
		// constructor already registers it in sketchWindows, but it appears only once the queued
		// ShowWindow runs.
		public void actionPerformed(ActionEvent ev) {
			SketchApplication w = new SketchApplication(null,
					sketchPane.getUserSettings(),
					sketchPane.isExperimentalEnabled());
			SwingUtilities.invokeLater(new ShowWindow(w, sketchPane
					.getUserSettings().getLastSketchFrameSize()));
		}
	};

	private final Action exitAction = new AbstractAction() {
		private static final long serialVersionUID = 1L;

		// Asks every pane first and returns without closing anything if any of them cancels.
		// Walking down from the end keeps indices valid in the second loop because close removes
		// its window from sketchWindows: with three windows, indices 2, 1, 0 are closed and the
		// last close exits the JVM.
		public void actionPerformed(ActionEvent ev) {

			for (int i = sketchWindows.size() - 1; i >= 0; i--) {
				SketchApplication w = sketchWindows.elementAt(i);
				if (w.sketchPane.isExitCanceled()) {
					return;
				}
			}
			for (int i = sketchWindows.size() - 1; i >= 0; i--) {
				SketchApplication w = sketchWindows.elementAt(i);
				w.close();
			}
		}
	};

	/**
	 * Filename we try to open if we get OpenDocument event from OSX but the
	 * user interface is not ready yet.
	 */
	private static String fileWaittingForDisplay = null;

	/**
	 * Creates a new SketchApplication.
	 * 
	 * @param inSerName
	 *            A file, from which the bean state must be loaded.
	 * @param settings
	 *            User settings of the new sketch pane.
	 * @param devel
	 *            Whether experimental features are enabled.
	 */
	private SketchApplication(String inSerName,
			UserSettings settings, boolean devel) {
		// Builds the frame on the screen device reported as active.
		super(SplashScreenUtils.getActiveScreenDevice()
				.getDefaultConfiguration());

		LicenseHandler.getInstance().setGlobalLicenseEnvironment(
				"BeldeTiaGUILicenseEnvironment");

		// The two actions need their labels and keystrokes before customizeMenuBar inserts them
		// into the File menu.
		initActions();
		// This list is what close, exitAction, closeAll and openFile use to count windows and
		// decide when the last one has gone.
		sketchWindows.addElement(this);
		setTitle(getProductTitle());
		// Closing goes through windowClosing and close, so a canceled exit leaves the window open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		if (inSerName != null) {
			// loadBeanState returns null when the file is missing, unreadable, or holds neither an
			// MSketch nor an MSketchPane, and the process then ends with status 1.
			sketchPane = loadBeanState(inSerName);
			if (sketchPane == null) {
				System.exit(1);
			}
		} else {
			Environment.setSkinEnabled(true);
			sketchPane = new MSketchPane(settings);
			sketchPane.setExperimentalEnabled(devel);
			// In OLE mode the pane's own exit confirmation and settings saving are turned off;
			// close asks its own update question instead.
			if (isOleMode) {
				sketchPane.setConfirmExit(false);
			}
			sketchPane.setSaveIniEnabled(!isOleMode);
		}
		setContentPane(sketchPane);
		sketchPane.addActionListener(this);
		sketchPane.addPropertyChangeListener(this);

		// Only a newly built pane hands its bar over here. loadBeanState has already moved a
		// deserialized pane's bar to the frame uncustomized, and that bar stays that way until the
		// pane reports a new one.
		if (inSerName == null) {
			JMenuBar menubar = sketchPane.getJMenuBar();
			customizeMenuBar(menubar);
			sketchPane.setJMenuBar(null);
			setJMenuBar(menubar);
		}

		// Whenever the pane swaps menu bars, the new bar gets the same File menu changes and is
		// installed on the frame, and validate lays the frame out again.
		sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
			public void menuBarChanged(JMenuBar menubar) {
				customizeMenuBar(menubar);
				setJMenuBar(menubar);
				validate();
			}
		});

		java.net.URL u = getClass().getResource(
				"/com/beldetia/icons/products/marvinsketch64.png");
		Image img = new ImageIcon(u).getImage();
		setIconImage(img);
	}

	private static String getProductTitle() {
		return "MarvinSketch " + VersionInfo.getDisplayVersion();
	}

	/**
	 * Treats menu 0 as the File menu and returns at once for a null or empty bar. The Exit item is
	 * added only if the menu has none, and it is skipped only when running on a Mac with the
	 * screen menu bar property equal to "true".
	 */
	private void customizeMenuBar(JMenuBar menubar) {
		if (menubar == null || menubar.getMenuCount() == 0) {
			return;
		}

		boolean isMac = (System.getProperty("os.name").indexOf("Mac") >= 0);
		String macMenu = System.getProperty("apple.laf.useScreenMenuBar");

		JMenu filemenu = menubar.getMenu(0);
		filemenu.setSelected(true);
		filemenu.setSelected(false);
		JMenuItem mi;
		boolean hasExit = false;
		for (int j = 0; j < filemenu.getItemCount(); j++) {
			if ((mi = filemenu.getItem(j)) != null) {
				String cmd = mi.getActionCommand();
				if (cmd.equals("new")) {
					// Removing and inserting at the same index keeps the loop position; the next
					// pass sees the item that followed the original "new" entry, which now sits
					// inside the submenu relabeled with the "clearDesk" resource.
					filemenu.remove(j);
					JMenu newMenu = SwingUtil.createMenu(RESOURCES, "new");
					filemenu.insert(newMenu, j);
					newMenu.add(mi);
					SwingUtil.initButton(mi, RESOURCES, "clearDesk");
					newMenu.add(new JMenuItem(newWindowAction));
				} else if (cmd.equals("exit")) {
					hasExit = true;
				}
			}
		}

		if (!hasExit) {
			/* add Exit menu */
			if ((!isMac) || (macMenu == null) || (!macMenu.equals("true"))) {
				filemenu.addSeparator();
				filemenu.add(mi = new JMenuItem(exitAction));
				mi.setActionCommand("exit");
			}
		}
	}

	/**
	 * Keystrokes come from SwingUtil.getCommandKeyStroke for Q and N; both actions are instance
	 * fields, so each window initializes its own pair.
	 */
	private void initActions() {
		SwingUtil.initAction(exitAction, RESOURCES, "exit",
				SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
		SwingUtil.initAction(newWindowAction, RESOURCES, "newWindow",
				SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
	}

	/**
	 * Called from the macOS open handler. With exactly one window, the file goes into it if its
	 * molecule is empty, and otherwise into a new window. With none yet, the name is parked for
	 * main0 to append. With several, a new window is always opened.
	 */
	private static void openFile(String filename) {
		if (sketchWindows.size() == 1) {
			SketchApplication w = sketchWindows.get(0);
			if (w.sketchPane.getMol().isEmpty()) {
				w.sketchPane.setMol(filename);
			} else {
				openFileInNewWindow(filename);
			}
		} else if (sketchWindows.size() == 0) {
			fileWaittingForDisplay = filename;
		} else {
			openFileInNewWindow(filename);
		}
	}

	/**
	 * Copies settings and experimental flag from the last element of sketchWindows, so at least
	 * one window must exist; openFile calls this only when the list is not empty.
	 */
	private static void openFileInNewWindow(String filename) {
		int x = sketchWindows.size() - 1;
		SketchApplication pw = sketchWindows.get(x);
		SketchApplication w = new SketchApplication(null,
				pw.sketchPane.getUserSettings(),
				pw.sketchPane.isExperimentalEnabled());
		SwingUtilities.invokeLater(new ShowWindow(w, pw.sketchPane
				.getUserSettings().getLastSketchFrameSize()));
		// The structure is loaded immediately on the calling thread, while the frame is shown
		// later by the queued ShowWindow.
		w.sketchPane.setMol(new File(filename), null);
	}

	/**
	 * Used by the macOS quit handler. Repeatedly closes the first window and stops at the first
	 * cancel. Because close on the final window calls System.exit, the loop normally ends there
	 * rather than by its own test.
	 */
	private static void closeAll() {
		while (sketchWindows.size() > 0) {
			SketchApplication w = sketchWindows.get(0);
			if (!w.close()) {
				return;
			} else {
				if (sketchWindows.indexOf(w) > -1) {
					sketchWindows.remove(w);
				}
			}
		}
	}

	/**
	 * Closes the window. Exits the application if this is the last opened
	 * window.
	 */
	private boolean close() {

		// A canceled exit returns false before anything is printed or disposed; closeAll stops on
		// that result, while windowClosing and actionPerformed ignore it.
		if (sketchPane.isExitCanceled()) {
			return false;
		}

		// Output happens only when OLE mode is on, the loaded structure has changed and the user
		// answers Yes.
		if (isOleMode && sketchPane.isLoadedMolModified()) {
			int r = 0;

			r = JOptionPane.showConfirmDialog(this,
					"Would you like to update the Marvin OLE object?",
					"Update Marvin OLE", JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);

			if (r == JOptionPane.YES_OPTION) {
				// The data block is printed before the image is exported, so a failing export
				// leaves the structure printed with only an error on standard error and no image
				// path.
				System.out.print(BEGIN_DATA + sketchPane.getMol("mrv")
						+ END_DATA);
				try {
					File tempfile = createImageTempFile();

					System.out.print(BEGIN_IMAGE_PATH
							+ tempfile.getCanonicalPath() + END_IMAGE_PATH);
				} catch (Exception e) {
					System.err.println("Cannot create temporary file");
				}
			}
		}

		// The pane exits before the frame is hidden and disposed, and only then is the window
		// removed from the list that decides whether the process ends.
		sketchPane.exit();
		setVisible(false);
		dispose();

		sketchWindows.remove(this);
		if (sketchWindows.size() == 0) {
			boolean success = true;
			// Listeners pointing back at this frame are detached before the pane is serialized;
			// the exit status becomes 1 if saving fails and 0 otherwise.
			if (outSerName != null) {
				sketchPane.removeActionListener(this);
				sketchPane.removePropertyChangeListener(this);
				success = saveBeanState(outSerName);
			}
			System.exit(success ? 0 : 1);
		}
		return true;
	}

	// WindowListener
	public void windowOpened(WindowEvent ev) {
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void windowClosing(WindowEvent ev) {
		// The boolean result is ignored; a canceled close simply leaves the window up.
		close();
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowActivated(WindowEvent ev) {
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	// ActionListener
	public void actionPerformed(ActionEvent ev) {
		// Only the pane's "close" command is handled; a null command or any other command is
		// ignored.
		String cmd = ev.getActionCommand();
		if (cmd == null) {
			return;
		}

		if (cmd.equals("close")) {
			close();
		}
	}

	// PropertyChangeListener
	public void propertyChange(PropertyChangeEvent ev) {
		String name = ev.getPropertyName();
		// Only the "file" property changes the title. For a file a.mol outside OLE mode, the title
		// becomes "a.mol - " followed by the product title. In OLE mode, or when the file is null,
		// just the product title is shown.
		if (name.equals("file")) {
			File f = (File) (ev.getNewValue());
			if (f != null) {
				if (!isOleMode) {
					setTitle(f.getName() + " - " + getProductTitle());
				} else {
					setTitle(getProductTitle());
				}
			} else {
				setTitle(getProductTitle());
			}
		}
	}

	/**
	 * Temporarily moves the frame's menu bar back into the pane so it is written inside the
	 * MSketch wrapper, then returns it to the frame. Any exception prints a stack trace and yields
	 * false.
	 */
	private boolean saveBeanState(String fname) {
		try {
			FileOutputStream out = new FileOutputStream(fname);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			JMenuBar menubar = getJMenuBar();
			sketchPane.setJMenuBar(menubar);
			setJMenuBar(null);
			oos.writeObject(new MSketch(sketchPane));
			setJMenuBar(menubar);
			sketchPane.setJMenuBar(null);
			out.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Accepts either an MSketch wrapper or a bare MSketchPane and moves the stored menu bar onto
	 * this frame. Every failure prints a message or stack trace and returns null.
	 */
	private MSketchPane loadBeanState(String fname) {
		try {
			FileInputStream in = new FileInputStream(fname);
			ObjectInputStream ois = new ObjectInputStream(in);
			Object o = ois.readObject();
			ois.close();
			MSketchPane newPane;
			if (o instanceof MSketch) {
				newPane = ((MSketch) o).getMSketchPane();
			} else if (o instanceof MSketchPane) {
				newPane = (MSketchPane) o;
			} else {
				System.err.println("Cannot deserialize " + o);
				return null;
			}
			setJMenuBar(newPane.getJMenuBar());
			newPane.setJMenuBar(null);
			return newPane;
		} catch (FileNotFoundException ex) {
			System.err.println(fname + " not found");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Prints usage to standard output; both callers return right after it, so no window is
	 * created.
	 */
	private static void printHelp() {
		String strhelp = "MarvinSketch "
				+ MarvinPane.VERSION
				+ ", (C) 2000-2018 Sample Vendor Co.\n"
				+ "Licenses of additionally used third party programs can be found in license.html\nOnline version: http://www.vendor.example/marvin/license.html \n"
				+ "Usage: msketch [options] [files or URLs...]\n"
				+ "Options:\n"
				+ "-h  --help     this help message\n"
				+ "-              import a structure from standard input\n"
				+ "--debug        debug mode\n"
				+ "--serialize    write state into the file MarvinSketch.ser at exit\n"
				+ "--deserialize  read state from the file MarvinSketch.ser at start\n"
				+ "--imageImportServiceURL=[URL]\tspecifies the URL of an image import service for the Sketcher to use.";
		System.out.println(strhelp);
	}

	public static void main(String[] args) {

		// Outside Linux the platform's system look and feel is requested, and any failure to
		// install it is ignored.
		if (!BasicEnvironment.isLinux()) {
			try {
				UIManager.setLookAndFeel(UIManager
						.getSystemLookAndFeelClassName());
			} catch (ClassNotFoundException | InstantiationException
					| IllegalAccessException | UnsupportedLookAndFeelException e) {
				// ignore
			}
		}
		// A help flag anywhere in the arguments prints usage before any splash screen or window
		// appears.
		for (String arg : args) {
			if (arg.equals("-h") || arg.equals("--help")) {
				printHelp();
				return;
			}
		}

		main0(args);
	}

	/**
	 * Registers about, open-file, preferences and quit handlers through MacSpecificsLoader. About
	 * and preferences run the sketch panel's own actions with synthetic events. If loading fails,
	 * this is only logged and the application runs without these handlers.
	 */
	private void setupOSXSpecifics() {

		final SketchPanel p = (SketchPanel) sketchPane.getMolPanel();
		ApplicationCommons applicationCommons = new ApplicationCommons() {
			public void about() {
				AboutAction a = new AboutAction();
				a.setSketchPanel(p);
				a.actionPerformed(new ActionEvent(p, 99998, "about"));
			}

			public void openFile(File file) {

				SketchApplication.openFile(file.getAbsolutePath());

			}

			public void preferences() {
				PreferencesAction a = new PreferencesAction(p);
				a.actionPerformed(new ActionEvent(p, 99999, "preferences"));
			}

			public void quit() {
				SketchApplication.closeAll();
			}

		};

		try {
			MacSpecificsLoader.load(applicationCommons);

		} catch (MacSpecificsLoadingException e) {
			LOG.warn("Failed to set up Mac specific handlers");
		}
	}

	/**
	 * Parses all options before any window exists. Every collected argument then gets its own
	 * window, and all of them share the same UserSettings object and option values.
	 */
	private static void main0(String[] args) {

		String splashScreenPath = System.getProperty("splash");
		// Falls back to the default splash when the property is unset, names the blue image, or
		// does not resolve on the classpath.
		if (splashScreenPath == null
				|| splashScreenPath.endsWith("sketch-splash-blue.jpg")
				|| SketchApplication.class.getResource(splashScreenPath) == null) {
			splashScreenPath = "/com/beldetia/images/splashscreens/marvinsketch.png";
		}

		// A path ending in the red image selects the other product's splash resource.
		if (splashScreenPath.endsWith("sketch-splash-red.jpg")) {
			SplashScreenUtils
					.showSplashScreen(
							SplashScreenUtils.Product.MarvinSketch_NET,
							SketchApplication.class
									.getResource("/com/beldetia/images/splashscreens/marvinsketch_dotnet.png"));
		} else {
			SplashScreenUtils.showSplashScreen(
					SplashScreenUtils.Product.MarvinSketch,
					SketchApplication.class.getResource(splashScreenPath));
		}

		// Collects what each window should open: file paths, directories, other text, "-" for
		// standard input, or "" for an empty window.
		Vector<String> molstrs = new Vector<String>();
		int i, j;
		int debug = 0;
		boolean devel = false;
		String inSerName = null;
		String outSerName = null;
		String stdinOpts = null;
		String imageImportServiceURL = null;

		for (String arg : args) {
			if (arg.startsWith("--")) {
				// long option
				if (arg.equals("--help")) {
					printHelp();
					return;
				} else if (arg.equals("--debug")) {
					// Repeats count up, so passing --debug twice gives the panes debug level 2.
					debug++;
				} else if (arg.equals("--serialize")) {
					outSerName = "MarvinSketch.ser";
				} else if (arg.equals("--deserialize")) {
					inSerName = "MarvinSketch.ser";
				} else if (arg.equals("--devel")) {
					devel = true;
				} else if (arg.equals("--desktoplauncher")) {
					// NOTHING
				} else if (arg.equals("--olemode")) {
					isOleMode = true;
				} else if (arg.startsWith("--imageImportServiceURL=")) {
					String url = arg.trim().substring("--imageImportServiceURL="
							.length());
					if (!url.startsWith("http://")) {
						url = "http://" + url;
					}
					if (!url.trim().equals("http://")) {
						imageImportServiceURL = url;
					}
				} else {
					System.err.println("WARNING: Unknown option " + arg);
				}
			} else if (arg.equals("-")) {
				molstrs.addElement("-");
			} else if ((arg.startsWith("-(") && arg.endsWith(")"))
					|| (arg.startsWith("-{") && arg.endsWith("}"))) {
				molstrs.addElement("-");
				stdinOpts = arg.substring(2, arg.length() - 1);
			} else if (arg.startsWith("-")) {
				// every letter of a short option is reported as unknown
				for (j = 1; j < arg.length(); j++) {
					System.err.println("WARNING: Unknown option -"
							+ arg.charAt(j));
				}
			} else {
				molstrs.addElement(arg);
			}
		}
		// A file that arrived through the macOS open handler before any window existed is opened
		// here like a command-line argument.
		if (fileWaittingForDisplay != null) {
			molstrs.addElement(fileWaittingForDisplay);
			fileWaittingForDisplay = null;
		}
		// With no arguments, one empty string is added so exactly one empty window still opens.
		if (molstrs.size() == 0) {
			molstrs.addElement("");
		}
		UserSettings settings = new UserSettings();
		for (i = 0; i < molstrs.size(); i++) {
			String s = (String) (molstrs.elementAt(i));
			if (imageImportServiceURL != null) {
				settings.setImageImportServiceURL(imageImportServiceURL);
			}
			SketchApplication w = new SketchApplication(inSerName,
					settings, devel);
			// This test looks for "OS X" in os.name, while customizeMenuBar looks for "Mac"; each
			// window registers the handlers again.
			if (System.getProperty("os.name").contains("OS X")) {
				w.setupOSXSpecifics();
			}
			if (debug > 0) {
				w.sketchPane.setDebug(debug);
			}
			// Set after construction, so every window carries the same target, but only the last
			// one to close writes it.
			w.outSerName = outSerName;
			SwingUtilities.invokeLater(new ShowWindow(w, w.sketchPane
					.getUserSettings().getLastSketchFrameSize()));
			boolean isdir = false;
			// Only the first document on standard input is read; if its primary molecule has fewer
			// than two dimensions, it gets 2D coordinates before display. The importer is closed
			// and the hourglass ended whether reading succeeds or not.
			if (s.equals("-")) {
				MolImporter mi = null;
				try {
					w.sketchPane.beginHourglass();
					mi = new MolImporter(System.in, stdinOpts);
					Molecule m = new RgMolecule();
					MDocument doc = mi.nextDoc();
					m = doc.getPrimaryMolecule();
					if (m.getDim() < 2) {
						Cleaner.clean(m, 2, null);
					}
					w.sketchPane.setDocument(doc);
				} catch (IOException ioe) {
					w.sketchPane.showErrorDialog(
							"Read error on the standard input:\n"
									+ ioe.getMessage(), ioe);
				} finally {
					if (mi != null) {
						try {
							mi.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					w.sketchPane.endHourglass();
				}
			} else if (s.length() != 0) {
				// A directory becomes the pane's folder and opens a file dialog; an existing file
				// loads from disk; anything else is handed to setMol as a string.
				File f = new File(s);
				if (f.isDirectory()) {
					isdir = true;
					w.sketchPane.setDirectory(f);
				} else if (f.isFile()) {
					w.sketchPane.setMol(f, null);
				} else {
					w.sketchPane.setMol(s);
				}
			}
			if (isdir) {
				w.sketchPane.showFileOpenDialog();
			}
			if (w.sketchPane.getUserSettings().isStartupSelectorShown()) {
				w.sketchPane.showStartupSelector();
			}
		}
		// ShowWindow may already have disposed the splash; this covers the case where no queued
		// window has run yet.
		MarvinSplashScreen.disposeSplash();
	}

	/**
	 * Writes the current structure as an EMF image into a temporary file.
	 * 
	 * @return the temporary file
	 */
	private File createImageTempFile() throws IOException,
			MolFormatException, MolExportException, FileNotFoundException {
		// Exports the structure as MRV text, imports it again as a molecule and writes that
		// molecule as EMF into a new temp file, whose path close prints.
		File tempfile = File.createTempFile("ole", "emf");
		FileOutputStream outputStream = new FileOutputStream(tempfile);
		MolExporter exporter = new MolExporter(outputStream, "emf");
		exporter.write(MolImporter.importMol(sketchPane.getMol("mrv")));
		exporter.close();
		outputStream.close();
		return tempfile;
	}

}
