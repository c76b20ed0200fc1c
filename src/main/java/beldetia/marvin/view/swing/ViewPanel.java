package beldetia.marvin.view.swing;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.marvin.applet.javascript.JavaScriptEvaluator;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The viewer applet's panel: a grid of cells, each with a label above, the molecule drawn by
 * {@link MolPainter}, and a text, check box and button below. Page parameters: {@code rows},
 * {@code cols}, {@code molbg} (the cells' colour), {@code mol} (a molecule file or string, one
 * molecule per cell) and {@code cell0}, {@code cell1}, ... (the molecule of one cell).
 * Atoms and bonds can be put in numbered sets whose colour is painted over the drawing.
 */
public class ViewPanel extends MolPanel {

    private static final long serialVersionUID = 1L;
    private static final int ANIMATION_DELAY_MS = 1000;

    private final transient JApplet applet;
    private final int defaultCols;
    private final List<Cell> cells = new ArrayList<>();
    private final JPanel grid = new JPanel();
    private int rows;
    private int cols;
    private int selectedIndex = -1;
    private String animated;
    private final Timer timer = new Timer(ANIMATION_DELAY_MS, e -> step());
    private final Map<Integer, Color> atomSetColors = new HashMap<>();
    private final Map<Integer, Color> bondSetColors = new HashMap<>();
    private final Set<Integer> hiddenAtomSets = new HashSet<>();
    private final Map<MolBond, Integer> bondSets = new WeakHashMap<>();

    /**
     * @param applet the applet whose parameters are read and whose mouse listener gets the cells' clicks
     * @param defaultCols the number of columns when the page gives none
     * @param settings the user settings
     */
    public ViewPanel(JApplet applet, int defaultCols, UserSettings settings) {
        this.applet = applet;
        this.defaultCols = defaultCols;
        setApplet(applet);
        setUserSettings(settings);
        add(grid, BorderLayout.CENTER);
    }

    @Override
    public void init(int phase) {
        if (phase == 0) {
            rows = intParameter("rows", 0);
            cols = intParameter("cols", 0);
            String bg = getParameter("molbg");
            if (bg != null) {
                setMolbg(Color.decode(bg.startsWith("#") ? "0x" + bg.substring(1) : bg));
            }
            return;
        }
        String mol = getParameter("mol");
        if (mol != null) {
            try (MolImporter mi = new MolImporter(new ByteArrayInputStream(mol.getBytes(StandardCharsets.UTF_8)))) {
                int i = 0;
                for (MDocument d = mi.nextDoc(); d != null; d = mi.nextDoc()) {
                    setDocument(i++, d);
                }
            } catch (IOException | RuntimeException e) {
                getErrorDisplay().error("Cannot read the molecules of the page: " + e.getMessage(), e);
            }
        }
        for (int i = 0; getParameter("cell" + i) != null; i++) {
            setM(i, getParameter("cell" + i), null);
        }
        layoutCells();
    }

    private int intParameter(String name, int def) {
        String s = getParameter(name);
        return s == null ? def : Integer.parseInt(s.trim());
    }

    private void layoutCells() {
        int n = Math.max(cells.size(), rows * cols);
        int c = cols > 0 ? cols : rows > 0 ? Math.max(1, (n + rows - 1) / rows) : Math.max(1, Math.min(defaultCols, n));
        int r = Math.max(rows, (n + c - 1) / c);
        grid.removeAll();
        grid.setLayout(new GridLayout(Math.max(r, 1), c));
        for (Cell cell : cells) {
            grid.add(cell);
        }
        for (int i = cells.size(); i < r * c; i++) {
            grid.add(new JLabel());
        }
        revalidate();
        repaint();
    }

    // ---- animation: steps the selected cell through the cells

    @Override
    public void startstop(boolean stop) {
        if (stop) {
            timer.stop();
        } else if (animated != null) {
            timer.start();
        }
    }

    /** "prev" steps backwards, "off" stops, anything else steps forwards. */
    public void animate(String arg) {
        animated = "off".equals(arg) ? null : arg;
        startstop(animated == null);
    }

    public String getAnimated() {
        return animated;
    }

    private void step() {
        int n = cells.size();
        if (n > 0) {
            setSelectedCellIndex((selectedIndex + ("prev".equals(animated) ? n - 1 : 1) + n) % n);
        }
    }

    // ---- cells

    public int getCellCount() {
        return cells.size();
    }

    public int getMolCount() {
        return cells.size();
    }

    private Cell cell(int i) {
        return i >= 0 && i < cells.size() ? cells.get(i) : null;
    }

    public MDocument getDocument(int i) {
        Cell c = cell(i);
        return c == null ? null : c.doc;
    }

    public void setM(int i, Molecule m) {
        setDocument(i, new MDocument(m));
    }

    /**
     * Sets a cell's molecule from a molecule file or string.
     * @param i the cell, -1 for the selected one (or the first), -2 for a new cell at the end
     * @param opts the format (with import options), or null to recognise it
     */
    public void setM(int i, String s, String opts) {
        try {
            setDocument(i, new MDocument(MolImporter.importMol(s, opts)));
        } catch (IOException | RuntimeException e) {
            getErrorDisplay().error("Cannot read the molecule of cell " + i + ": " + e.getMessage(), e);
        }
    }

    private void setDocument(int i, MDocument doc) {
        MoleculeGraph g = doc.getMainMoleculeGraph();
        if (g instanceof Molecule && g.getDim() == 0 && g.getAtomCount() > 0) {
            ((Molecule) g).clean(2, null);
        }
        int n = i == -1 ? Math.max(selectedIndex, 0) : i == -2 ? cells.size() : i;
        while (cells.size() <= n) {
            cells.add(new Cell());
            layoutCells();
        }
        cells.get(n).doc = doc;
        cells.get(n).repaint();
    }

    public String getL(int i) {
        Cell c = cell(i);
        return c == null ? null : c.label.getText();
    }

    public void setL(int i, String s) {
        if (cell(i) != null) {
            cell(i).label.setText(s);
        }
    }

    public String getT(int i) {
        Cell c = cell(i);
        return c == null ? null : c.text.getText();
    }

    public void setT(int i, String s) {
        if (cell(i) != null) {
            cell(i).text.setText(s);
        }
    }

    /** Whether the cell's check box is ticked. */
    public boolean getC(int i) {
        Cell c = cell(i);
        return c != null && c.check.isSelected();
    }

    public void setC(int i, boolean b) {
        if (cell(i) != null) {
            cell(i).check.setVisible(true);
            cell(i).check.setSelected(b);
        }
    }

    /** The JavaScript run by the button of cell i. */
    public void setActionB(int i, String action) {
        if (cell(i) != null) {
            cell(i).buttonAction = action;
            cell(i).button.setVisible(action != null);
        }
    }

    /**
     * The JavaScript run by a click on cell n (code 2n+1) or on its check box (code 2n).
     */
    public void setActionC(int code, String action) {
        Cell c = cell(code >> 1);
        if (c == null) {
            return;
        }
        if ((code & 1) == 1) {
            c.cellAction = action;
        } else {
            c.checkAction = action;
            c.check.setVisible(true);
        }
    }

    public void setSelectedCellIndex(int i) {
        selectedIndex = i;
        for (int k = 0; k < cells.size(); k++) {
            cells.get(k).setBorder(BorderFactory.createLineBorder(k == i ? Color.blue : Color.lightGray, 2));
        }
    }

    private void runScript(String action) {
        if (action != null && applet != null) {
            JavaScriptEvaluator.evaluate(applet, action.startsWith("js:") ? action : "js:" + action);
        }
    }

    // ---- atoms and sets

    private Molecule mol(int i) {
        MDocument d = getDocument(i);
        return d == null ? null : d.getPrimaryMolecule();
    }

    public void selectAllAtoms(int i, boolean v) {
        if (mol(i) != null) {
            for (MolAtom a : mol(i).getAtomArray()) {
                a.setSelected(v);
            }
            cell(i).repaint();
        }
    }

    public void selectAtom(int i, int atom, boolean v) {
        if (mol(i) != null) {
            mol(i).getAtom(atom).setSelected(v);
            cell(i).repaint();
        }
    }

    public boolean isAtomSetVisible(int set) {
        return !hiddenAtomSets.contains(set);
    }

    public void setAtomSetVisible(int set, boolean v) {
        if (v) {
            hiddenAtomSets.remove(set);
        } else {
            hiddenAtomSets.add(set);
        }
        repaint();
    }

    public void setAtomSetColor(int set, Color c) {
        atomSetColors.put(set, c);
        repaint();
    }

    public void setBondSetColor(int set, Color c) {
        bondSetColors.put(set, c);
        repaint();
    }

    /** The holder of the atom and bond sets: the panel itself. */
    public ViewPanel getViewHandler() {
        return this;
    }

    /** Puts an atom of cell i in a set. */
    public void setAtomSetSeq(int i, int atom, int set) {
        mol(i).getAtom(atom).setSetSeq(set);
        cell(i).repaint();
    }

    /** Puts the bond between two atoms of cell i in a set. */
    public void setBondSetSeq(int i, int a1, int a2, int set) {
        Molecule m = mol(i);
        MolBond b = m.getAtom(a1).getBondTo(m.getAtom(a2));
        if (b != null) {
            bondSets.put(b, set);
            cell(i).repaint();
        }
    }

    /** Puts all bonds of cell i in a set. */
    public void setBondSetSeqAll(int i, int set) {
        for (MolBond b : mol(i).getBondArray()) {
            bondSets.put(b, set);
        }
        cell(i).repaint();
    }

    // ---- scales and images

    /** Pixels per molecule length unit of cell i's drawing. */
    public double getTabScale(int i) {
        Cell c = cell(i);
        return c == null ? 0 : c.painter.getScale();
    }

    /** The scale at which cell i's molecule fills its cell. */
    public double getBestTabScale(int i) {
        Cell c = cell(i);
        if (c == null || c.doc == null) {
            return 0;
        }
        MolPainter p = new MolPainter();
        p.fitToRectangle(c.doc, c.drawingArea());
        return p.getScale();
    }

    /** The largest scale at which every cell's molecule fits its cell. */
    public double getBestTabScale(MProgressMonitor monitor) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).doc != null) {
                best = Math.min(best, getBestTabScale(i));
            }
        }
        return best == Double.MAX_VALUE ? 0 : best;
    }

    /** The drawing of cell i as an image file ("png", "jpeg", "bmp", "gif"). */
    public byte[] toBinFormat(String fmt, int i) throws IOException {
        Cell c = cell(i);
        if (c == null) {
            throw new IOException("no cell " + i);
        }
        BufferedImage img = new BufferedImage(Math.max(c.getWidth(), 200), Math.max(c.getHeight(), 200),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        c.drawing.setSize(img.getWidth(), img.getHeight());
        c.drawing.paint(g);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, fmt.toLowerCase(), out)) {
            throw new IOException("unknown image format " + fmt);
        }
        return out.toByteArray();
    }

    /** One cell of the grid. */
    private final class Cell extends JPanel {

        private static final long serialVersionUID = 1L;

        private transient MDocument doc;
        private final transient MolPainter painter = new MolPainter();
        private final JLabel label = new JLabel("", SwingConstants.CENTER);
        private final JLabel text = new JLabel("", SwingConstants.CENTER);
        private final JCheckBox check = new JCheckBox();
        private final JButton button = new JButton("...");
        private String cellAction;
        private String checkAction;
        private String buttonAction;
        private final JComponent drawing = new JComponent() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
                paintDrawing((Graphics2D) g);
            }
        };

        Cell() {
            super(new BorderLayout());
            setBorder(BorderFactory.createLineBorder(Color.lightGray, 2));
            JPanel south = new JPanel();
            south.setOpaque(false);
            check.setVisible(false);
            button.setVisible(false);
            south.add(check);
            south.add(text);
            south.add(button);
            add(label, BorderLayout.NORTH);
            add(drawing, BorderLayout.CENTER);
            add(south, BorderLayout.SOUTH);
            check.addActionListener(e -> runScript(checkAction));
            button.addActionListener(e -> runScript(buttonAction));
            MouseListener click = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    setSelectedCellIndex(cells.indexOf(Cell.this));
                    runScript(cellAction);
                }
            };
            drawing.addMouseListener(click);
            if (applet instanceof MouseListener) {
                drawing.addMouseListener((MouseListener) applet);
            }
        }

        Rectangle2D drawingArea() {
            return new Rectangle2D.Double(0, 0, Math.max(drawing.getWidth(), 1), Math.max(drawing.getHeight(), 1));
        }

        void paintDrawing(Graphics2D g) {
            setBackground(getMolbg());
            g.setColor(getMolbg());
            g.fillRect(0, 0, drawing.getWidth(), drawing.getHeight());
            if (doc == null) {
                return;
            }
            painter.setBackground(getMolbg());
            painter.fitToRectangle(doc, drawingArea());
            Molecule m = doc.getPrimaryMolecule();
            if (m != null) {
                paintSets(g, m);
            }
            painter.paint(g, doc);
        }

        /** Halos under the atoms and bonds of the coloured, visible sets. */
        private void paintSets(Graphics2D g, Molecule m) {
            float r = (float) (painter.getScale() * 0.3);
            g.setStroke(new BasicStroke(r, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (MolBond b : m.getBondArray()) {
                Color c = bondSetColors.get(bondSets.get(b));
                if (c != null) {
                    g.setColor(c);
                    g.draw(new Line2D.Double(screen(b.getAtom1()), screen(b.getAtom2())));
                }
            }
            for (MolAtom a : m.getAtomArray()) {
                Color c = atomSetColors.get(a.getSetSeq());
                if (c != null && isAtomSetVisible(a.getSetSeq())) {
                    Point2D p = screen(a);
                    g.setColor(c);
                    g.fill(new java.awt.geom.Ellipse2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r));
                }
            }
        }

        private Point2D screen(MolAtom a) {
            DPoint3 p = a.getLocation();
            return painter.getTransformations().transform(new DPoint3(p.x, p.y, p.z));
        }
    }
}
