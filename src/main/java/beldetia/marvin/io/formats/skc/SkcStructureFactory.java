/*
 * Creates the builders through which the SKC tree parser hands over a drawing, and unwraps what
 * they build. A molecule, reaction or Markush builder fills a model object. The reaction and
 * Markush builders also collect component builders, which are constructed and added to the model
 * only when their own construct runs. The document builder remembers the last structure builder it
 * created and shares one object list with its shape and text box builders. Its construct reads
 * that structure builder's model object without constructing it. So a reaction or Markush
 * structure must be constructed before the document is, or its components are missing.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.AminoAcidBuilder;
import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.core.builders.graphical.TextBoxBuilder;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.marvin.io.formats.skc.MoleculeBuilders.AbbrevBuilder;
import beldetia.marvin.io.formats.skc.MoleculeBuilders.Built;
import beldetia.marvin.io.formats.skc.MoleculeBuilders.MolBuilder;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Builds molecules, reactions ({@link RxnMolecule}), Markush structures ({@link RgMolecule}) and
 * documents ({@link MDocument}) with their graphics for the structure builder API.
 */
public class SkcStructureFactory implements GraphicalStructureBuilderFactory<MolAtom, MolBond> {

    @Override
    public MoleculeBuilder<MolAtom, MolBond> createMoleculeBuilder() {
        return new MolBuilder(new Molecule());
    }

    @Override
    public ReactionBuilder<MolAtom, MolBond> createReactionBuilder() {
        return new RxnBuilder();
    }

    @Override
    public MarkushStructureBuilder<MolAtom, MolBond> createMarkushStructureBuilder() {
        return new MarkushBuilder();
    }

    @Override
    public AbbreviationBuilder<MolAtom, MolBond> createAbbreviationBuilder() {
        // Abbreviations and amino acids share one builder class, told apart only by this
        // constructor flag.
        return new AbbrevBuilder(false);
    }

    @Override
    public AminoAcidBuilder<MolAtom, MolBond> createAminoAcidBuilder() {
        return new AbbrevBuilder(true);
    }

    @Override
    public DocumentBuilder<MolAtom, MolBond> createDocumentBuilder() {
        return new DocBuilder();
    }

    /** The molecule (or reaction, Markush structure) of a built structure. */
    public static Molecule getMolecule(StructureForBuilder s) {
        // Only structures made by this factory's builders can be passed; any other implementation
        // fails the cast with a ClassCastException.
        return ((Built) s).mol;
    }

    /** The document of a built document. */
    public static MDocument getDocument(DocumentForBuilder d) {
        // Reaction and Markush builders return a Built with a null document, so this gives null
        // for them; only a DocBuilder's result holds an MDocument.
        return (MDocument) ((Built) d).document;
    }

    static final class RxnBuilder implements ReactionBuilder<MolAtom, MolBond> {
        private final RxnMolecule rxn = new RxnMolecule();
        /**
         * Component builders and their reaction roles are kept in two parallel lists, matched by
         * index.
         */
        private final List<MolBuilder> components = new ArrayList<>();
        private final List<Integer> types = new ArrayList<>();

        @Override
        public MoleculeBuilder<MolAtom, MolBond> createComponentBuilder(Role role) {
            MolBuilder b = new MolBuilder(new Molecule());
            components.add(b);
            // Any role other than REACTANT or PRODUCT, null included, makes the component an
            // agent.
            types.add(role == Role.REACTANT ? RxnMolecule.REACTANTS
                    : role == Role.PRODUCT ? RxnMolecule.PRODUCTS : RxnMolecule.AGENTS);
            return b;
        }

        @Override
        public void setArrow(DPoint3 tail, DPoint3 head) {
            // Each call replaces the arrow, so only the last arrow set is kept.
            rxn.setReactionArrow(new MRArrow(tail, head));
        }

        @Override
        public StructureForBuilder construct() {
            // Components are constructed before they are added, so each molecule holds its atoms
            // and bonds; they are added in the order their builders were created.
            for (int i = 0; i < components.size(); i++) {
                components.get(i).construct();
                rxn.addComponent(components.get(i).mol, types.get(i));
            }
            // The lists are emptied, so a second construct adds nothing and wraps the same
            // RxnMolecule again.
            components.clear();
            types.clear();
            return new Built(rxn, null, null);
        }
    }

    /** The R-logic, not held by the model, is kept as the property "RLOGIC n" of the structure. */
    static final class MarkushBuilder implements MarkushStructureBuilder<MolAtom, MolBond> {
        private final RgMolecule rg = new RgMolecule();
        /**
         * The root builder is created up front, so every getRootBuilder call returns the same one.
         */
        private final MolBuilder root = new MolBuilder(new Molecule());
        private final List<MolBuilder> members = new ArrayList<>();
        /**
         * R-group ids parallel to members; one id may occur several times, once for each member of
         * that R-group.
         */
        private final List<Integer> ids = new ArrayList<>();

        @Override
        public MoleculeBuilder<MolAtom, MolBond> getRootBuilder() {
            return root;
        }

        @Override
        public MoleculeBuilder<MolAtom, MolBond> createRgroupMemberBuilder(int rgroupId) {
            MolBuilder b = new MolBuilder(new Molecule());
            members.add(b);
            ids.add(rgroupId);
            return b;
        }

        @Override
        public void setRLogic(int rgroupId, int ifThen, boolean restH) {
            String old = rg.getProperty("RLOGIC " + rgroupId);
            // The new values are put before the old ones. For example, setRLogicRange(1, ">0")
            // followed by setRLogic(1, 2, true) gives "2 1 >0"; with no earlier value it gives "2
            // 1 " with a trailing space. Calling setRLogicRange after this overwrites the whole
            // value, so the range must be set first.
            rg.setProperty("RLOGIC " + rgroupId, ifThen + " " + (restH ? 1 : 0) + " " + (old == null ? "" : old));
        }

        @Override
        public void setRLogicRange(int rgroupId, String range) {
            rg.setProperty("RLOGIC " + rgroupId, range);
        }

        @Override
        public StructureForBuilder construct() {
            root.construct();
            rg.setRoot(root.mol);
            // The Markush structure takes its name from the root molecule, which the parser names
            // through the root builder.
            rg.setName(root.mol.getName());
            for (int i = 0; i < members.size(); i++) {
                members.get(i).construct();
                rg.addRgroup(ids.get(i), members.get(i).mol);
            }
            members.clear();
            ids.clear();
            return new Built(rg, null, null);
        }
    }

    /** A document of the one structure its builders make and of graphical objects. */
    static final class DocBuilder implements DocumentBuilder<MolAtom, MolBond> {
        private final List<MObject> objects = new ArrayList<>();
        /**
         * The last structure builder created; creating another replaces it, so only one structure
         * reaches the document.
         */
        private Object structure;
        private Font defaultFont;

        @Override
        public DocumentForBuilder construct() {
            // The model object is read directly from whichever builder was created last; when none
            // was created, the document gets an empty Molecule.
            Molecule main = structure instanceof MolBuilder ? ((MolBuilder) structure).mol
                    : structure instanceof RxnBuilder ? ((RxnBuilder) structure).rxn
                    : structure instanceof MarkushBuilder ? ((MarkushBuilder) structure).rg : new Molecule();
            MDocument doc = new MDocument(main);
            for (MObject o : objects) {
                // The default font is applied here rather than when it is set, so
                // setDefaultFontType may come before or after the text boxes are added. Each text
                // box gets its own MFont copy.
                if (defaultFont != null && o instanceof MTextBox) {
                    ((MTextBox) o).getTextDocument().setDefaultFont(new MFont(defaultFont));
                }
                // Objects appear in the order their builders called add(), not the order the
                // builders were created.
                doc.addObject(o);
            }
            return new Built(main, null, doc);
        }

        @Override
        public MoleculeBuilder<MolAtom, MolBond> createMoleculeBuilder() {
            MolBuilder b = new MolBuilder(new Molecule());
            structure = b;
            return b;
        }

        @Override
        public ReactionBuilder<MolAtom, MolBond> createReactionBuilder() {
            RxnBuilder b = new RxnBuilder();
            structure = b;
            return b;
        }

        @Override
        public MarkushStructureBuilder<MolAtom, MolBond> createMarkushStructureBuilder() {
            MarkushBuilder b = new MarkushBuilder();
            structure = b;
            return b;
        }

        @Override
        public TextBoxBuilder createTextBoxBuilder() {
            // The builder shares the object list and appends to it only in its add(); a builder
            // that is never added leaves nothing behind.
            return new TextBoxB(objects);
        }

        @Override
        public GraphicalObjectBuilder createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects type) {
            return new ShapeB(objects, type);
        }

        @Override
        public void addNoStructure(DPoint3 location) {
            // Unlike shapes and text boxes, a no-structure marker is recorded at once.
            objects.add(new NoStructure(location));
        }

        @Override
        public void setDefaultFontType(Font font) {
            defaultFont = font;
        }
    }

    /**
     * Rectangles (rounded ones too: the model has no rounded corners), ellipses as closed
     * polylines of 36 points, lines (arrows with a head at the end) and S-group brackets.
     */
    static final class ShapeB implements GraphicalObjectBuilder {
        private final List<MObject> objects;
        private final GraphicalObjects type;
        /**
         * Unset corners stay at the origin.
         */
        private DPoint3 topLeft = new DPoint3();
        private DPoint3 bottomRight = new DPoint3();
        private DPoint3[] corners;
        private Color line;
        private Color background;
        /**
         * A negative value means no thickness was given, so the polyline keeps its own default.
         */
        private double thickness = -1;
        private boolean arrow;
        private BracketType bracket = BracketType.SQUARE;

        ShapeB(List<MObject> objects, GraphicalObjects type) {
            this.objects = objects;
            this.type = type;
        }

        @Override
        public void add() {
            MPolyline p;
            switch (type) {
                case LINE:
                    p = new MPolyline(topLeft, bottomRight);
                    if (arrow) {
                        p.setArrowFlags(1, MPolyline.ARROW_HEAD);
                    }
                    break;
                case ELLIPSE:
                    MPoint[] points = new MPoint[36];
                    for (int i = 0; i < points.length; i++) {
                        // 36 points, one every 10 degrees, on the ellipse inscribed in the two
                        // corners. For corners (0,0) and (4,2): i=0 gives ((0+4+4)/2, (0+2+0)/2) =
                        // (4,1), and i=9 (a=π/2) gives (2,2).
                        double a = 2 * Math.PI * i / points.length;
                        points[i] = new MPoint((topLeft.x + bottomRight.x + (bottomRight.x - topLeft.x) * Math.cos(a)) / 2,
                                (topLeft.y + bottomRight.y + (bottomRight.y - topLeft.y) * Math.sin(a)) / 2, 0);
                    }
                    p = new MPolyline(points);
                    p.setFlags(MPolyline.CLOSED);
                    break;
                case BRACKET:
                    // Without at least two corners the bracket is dropped, returning before
                    // anything is added to the list.
                    if (corners == null || corners.length < 2) {
                        return;
                    }
                    // Only the first and last corners are used; any corners between them are
                    // ignored.
                    p = new MBracket(new MPoint(corners[0]), new MPoint(corners[corners.length - 1]), line);
                    ((MBracket) p).setType(bracket == BracketType.ROUND ? MBracket.ROUND : MBracket.SQUARE);
                    break;
                default:
                    // Every other type becomes a rectangle between the two corners.
                    p = new MRectangle(topLeft, bottomRight);
            }
            p.setLineColor(line);
            p.setBackground(background);
            if (thickness >= 0) {
                p.setThickness(thickness);
            }
            objects.add(p);
        }

        @Override
        public void setTopLeftCoordinate(DPoint3 point) {
            topLeft = point;
        }

        @Override
        public void setBottomRightCoordinate(DPoint3 point) {
            bottomRight = point;
        }

        @Override
        public void setLineColor(Color color) {
            line = color;
        }

        @Override
        public void setBackgroundColor(Color color) {
            background = color;
        }

        @Override
        public void setThickness(double t) {
            thickness = t;
        }

        @Override
        public void setArcWidth(double width) {
        }

        @Override
        public void setArcHeight(double height) {
        }

        @Override
        public void setBracketType(BracketType t) {
            bracket = t;
        }

        @Override
        public void setBracketCorners(DPoint3[] c) {
            corners = c;
        }

        @Override
        public void setArrow(boolean a) {
            arrow = a;
        }
    }

    /** A text box; each character keeps its own color, font and sub/superscript level. */
    static final class TextBoxB implements TextBoxBuilder {
        private final List<MObject> objects;
        private final MTextBox box = new MTextBox();
        /**
         * The characters of the box; the three lists below hold one entry for each character,
         * index by index.
         */
        private final StringBuilder text = new StringBuilder();
        private final List<Color> colors = new ArrayList<>();
        private final List<MFont> fonts = new ArrayList<>();
        private final List<Integer> levels = new ArrayList<>();
        private int start;
        /**
         * A negative end means no selection end: the selection then runs to the end of the text,
         * and it starts at 0 until selectText is called. So formatting before any selection
         * applies to all text.
         */
        private int end = -1;
        /**
         * Color given to characters added later; null until a color is set with no selection end.
         */
        private Color color;
        private DPoint3 topLeft = new DPoint3();
        private DPoint3 bottomRight = new DPoint3();

        TextBoxB(List<MObject> objects) {
            this.objects = objects;
        }

        @Override
        public void add() {
            // Corners in order: top-left, bottom-left, bottom-right, top-right.
            box.setPoints(new MPoint[]{new MPoint(topLeft.x, topLeft.y, 0), new MPoint(topLeft.x, bottomRight.y, 0),
                new MPoint(bottomRight.x, bottomRight.y, 0), new MPoint(bottomRight.x, topLeft.y, 0)});
            // Splits the text into runs of equal color, font and level, and appends each run with
            // one set of attributes. The loop goes up to i == length to flush the last run; on
            // empty text it appends nothing, but the box is still added.
            for (int i = 0, from = 0; i <= text.length(); i++) {
                // The i == length test comes first so the lists are never read past their end.
                // Fonts are compared by their string form, so two null fonts count as equal.
                if (i == text.length() || !(Objects.equals(colors.get(i), colors.get(from))
                        && String.valueOf(fonts.get(i)).equals(String.valueOf(fonts.get(from)))
                        && levels.get(i).equals(levels.get(from)))) {
                    if (i > from) {
                        // Level 0 passes 1 and 0 in the last attribute places; any other level
                        // passes 0.7 and level × 0.4. For example, subscript level -1 gives 0.7
                        // and -0.4. With "CH3" and only the 3 subscripted, the runs are "CH" at
                        // level 0 and "3" at level -1.
                        int level = levels.get(from);
                        box.getTextDocument().append(text.substring(from, i), new MTextAttributes(0, level, colors.get(from),
                                fonts.get(from), level == 0 ? 1 : 0.7, 0, level == 0 ? 0 : level * 0.4));
                    }
                    from = i;
                }
            }
            objects.add(box);
        }

        @Override
        public void addText(String s) {
            text.append(s);
            for (int i = 0; i < s.length(); i++) {
                colors.add(color);
                // No font until setSelectedFont covers the character; the null is passed on to the
                // text attributes as is.
                fonts.add(null);
                levels.add(0);
            }
        }

        @Override
        public void selectText(int from, int to) {
            start = from;
            // Neither bound is checked against the text here; selectionEnd clips the end to the
            // text length.
            end = to;
        }

        private int selectionEnd() {
            return end < 0 ? text.length() : Math.min(end, text.length());
        }

        @Override
        public void setSelectedFontColor(Color c) {
            // With no selection end, the color also becomes the default for text added later.
            if (end < 0) {
                color = c;
            }
            for (int i = start; i < selectionEnd(); i++) {
                colors.set(i, c);
            }
        }

        @Override
        public void setSelectedFont(String family, Set<FontStyle> styles, int size) {
            // Only BOLD and ITALIC affect the font style; SUPERSCRIPT and SUBSCRIPT set the level
            // instead.
            MFont font = new MFont(family, (styles.contains(FontStyle.BOLD) ? Font.BOLD : 0)
                    | (styles.contains(FontStyle.ITALIC) ? Font.ITALIC : 0), size);
            // When both are present, superscript wins.
            int level = styles.contains(FontStyle.SUPERSCRIPT) ? 1 : styles.contains(FontStyle.SUBSCRIPT) ? -1 : 0;
            for (int i = start; i < selectionEnd(); i++) {
                fonts.set(i, font);
                levels.set(i, level);
            }
        }

        @Override
        public void setAlignment(VerticalAlignment vertical, HorizontalAlignment horizontal) {
            // The alignment is passed as its position in the enum's values; a null alignment gives
            // -1.
            box.setVerticalAlignment(Arrays.asList(VerticalAlignment.values()).indexOf(vertical));
            box.setHorizontalAlignment(Arrays.asList(HorizontalAlignment.values()).indexOf(horizontal));
        }

        @Override
        public void setTopLeftCoordinate(DPoint3 point) {
            topLeft = point;
        }

        @Override
        public void setBottomRightCoordinate(DPoint3 point) {
            bottomRight = point;
        }
    }
}
