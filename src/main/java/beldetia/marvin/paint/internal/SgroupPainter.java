/*
 * Paints the s-group decorations of a molecule: attachment-point markers next to atom labels,
 * bracket pairs with their subscripts and superscripts, repeat-unit scripts, and the text lines of
 * data s-groups. For brackets, paintBrackets sends an R-group molecule through its member
 * definitions and then its root. Every other molecule goes straight to the per-molecule loop,
 * which hands visible repeating units to paintSruScript and data s-groups to paintDataSgroup.
 * Geometry comes from the shared Calculations and MolPainterTransformations objects, and all text
 * goes through one TextPainter bound to the same painter context. Some steps change the color and
 * font of the caller's graphics directly, while others draw on a copy from create() and dispose it
 * afterwards.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.AttachmentpointsAtomCollector;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.SGroupAttachmentpointContext;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.SGroupAttachmentpointContextBuilder;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.paint.AttachmentPointPainter;
import beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup.position.calculation.AttachmentPointPositionCalculator;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.marvin.paint.internal.util.DrawingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All fields are final and are set once in the constructor, so no state carries over from one
 * paint call to the next.
 */
class SgroupPainter {
    private final GlobalPainterContext painterContext;
    private final MoleculeStates moleculeStates;
    private final Calculations calculations;


    //aliases
    private final MolPainterCommon common;
    /**
     * Read from painterContext in the constructor so the paint methods use these objects directly.
     */
    private final PaintSettings paintSettings;
    private final MolPainterTransformations transformations;

    /**
     * Draws every piece of text in this class, including subscripts, data lines and repeat counts.
     */
    private final TextPainter textPainter;

    SgroupPainter(GlobalPainterContext painterContext, MoleculeStates moleculeStates, Calculations calculations) {
        this.painterContext = painterContext;
        this.moleculeStates = moleculeStates;
        this.calculations = calculations;


        this.common = painterContext.getCommon();
        this.paintSettings = painterContext.getPaintSettings();
        this.transformations = painterContext.getTransformations();

        this.textPainter = new TextPainter(painterContext);
    }

    /**
     * Paints the attachment points.
     *
     * @param graphics      the graphics for drawing the atom label
     * @param moleculeGraph the current molecule graph
     */
    void paintSGroupAttachmentPoints(Graphics2D graphics, MoleculeGraph moleculeGraph) {
        // Nothing is drawn when attachment points are hidden. The font is set on a copy of the
        // graphics, so the caller's graphics keeps its own font, and the copy is disposed after
        // the loop.
        if (common.areAttachmentPointsVisible()) {
            Graphics2D localGraphics = (Graphics2D) graphics.create();
            Font font = painterContext.getFontSettings(localGraphics).getFont();
            localGraphics.setFont(font);

            // The builder holds the settings shared by all atoms. The atom area and the
            // attachment-point list are overwritten on each pass before a context is created, so
            // each context describes only the current atom.
            SGroupAttachmentpointContextBuilder contextBuilder = new SGroupAttachmentpointContextBuilder()
                    .setGraphics(localGraphics)
                    .setPaintSettings(paintSettings)
                    .setCommon(common)
                    .setTransformations(transformations)
                    .setMoleculeGraph(moleculeGraph);

            // Each entry pairs an atom with the integers the collector gathered for it, and one
            // painter is built per entry.
            Map<MolAtom, List<Integer>> atomsWithAttachmentPoint = new AttachmentpointsAtomCollector(moleculeGraph).getAtoms();

            for (Map.Entry<MolAtom, List<Integer>> entry : atomsWithAttachmentPoint.entrySet()) {
                MolAtom atom = entry.getKey();
                List<Integer> attachmentPoints = entry.getValue();
                // The label area of the atom is passed into the context, so the markers are
                // positioned relative to the drawn label rather than the bare atom point.
                Area atomArea = calculations.createAtomLabelArea(atom, moleculeGraph.getDocument());

                contextBuilder
                        .setAtomArea(atomArea)
                        .setAttachmentPoints(attachmentPoints);

                SGroupAttachmentpointContext context = contextBuilder.createSGroupAttachmentpointContext();
                AttachmentPointPositionCalculator positionCalculator = new AttachmentPointPositionCalculator(context);
                AttachmentPointPainter attachmentPointPainter = new AttachmentPointPainter(context, positionCalculator);

                attachmentPointPainter.paintTo(new LabelingSubject(atom));
            }
            localGraphics.dispose();
        }
    }

    /**
     * Paint s-group brackets
     *
     * @param g        the graphics for drawing the brackets
     * @param molecule the current molecule
     */
    void paintBrackets(Graphics2D g, Molecule molecule) {
        // The RgMolecule test comes first, so an R-group molecule always takes the R-group path. A
        // plain molecule with no s-groups is skipped.
        if (molecule instanceof RgMolecule) {
            paintSgroupBracketsForRgroup(g, (RgMolecule) molecule);
        } else if (molecule.getSgroupCount() > 0) {
            paintSgroupBrackets(g, molecule);
        }

    }

    /**
     * Paint brackets for the members of R-Groups ( also when they are not
     * visible as members by RgMolecule.getMembers() )
     *
     * @param g
     * @param rgMolecule
     */
    private void paintSgroupBracketsForRgroup(Graphics2D g, RgMolecule rgMolecule) {
        if (common.isRgDefinitionVisible()) {

            // R-groups and their members are walked from last to first. Members are painted only
            // while R-group definitions are visible, but the root is painted in either case.
            for (int k = rgMolecule.getRgroupCount() - 1; k >= 0; k--) {
                for (int j = rgMolecule.getRgroupMemberCount(k) - 1; j >= 0; j--) {
                    MoleculeGraph mg = rgMolecule.getRgroupMemberG(k, j);
                    // Only members that are Molecule instances carry s-groups here; any other
                    // graph is skipped.
                    if (mg instanceof Molecule) {
                        Molecule m = (Molecule) mg;
                        if (m.getSgroupCount() >= 0) {
                            paintSgroupBrackets(g, m);
                        }
                    }
                }
            }
        }
        if (rgMolecule.getRoot().getSgroupCount() >= 0) {
            paintSgroupBrackets(g, rgMolecule.getRoot());
        }
    }

    /**
     * Draw s-group brackets around atoms and the subscript
     *
     * @param g        graphics for drawing
     * @param molecule the current molecule
     */
    private void paintSgroupBrackets(Graphics2D g, Molecule molecule) {

        int sgroupCount = molecule.getSgroupCount();
        if (sgroupCount > 0) {
            // The foreground color is set on the caller's graphics once for all s-groups of the
            // molecule and stays set after the method returns.
            g.setColor(paintSettings.getColors().getForeground());

            for (int i = 0; i < sgroupCount; i++) {
                Sgroup sgroup = molecule.getSgroup(i);
                // Brackets and data are handled independently, so a data s-group's text is still
                // painted when its bracket is hidden.
                if (sgroup.isBracketVisible()) {
                    paintSgroupBrackets(g, sgroup);
                }
                if (sgroup instanceof DataSgroup) {
                    paintDataSgroup(g, (DataSgroup) sgroup);
                }
            }
        }
    }

    /**
     * Paint a single s-group bracket
     *
     * @param g  the graphics for drawing
     * @param sg the current s-group
     */
    private void paintSgroupBrackets(Graphics2D g, Sgroup sg) {
        // S-groups without brackets or without atoms draw nothing, including their scripts.
        if (!sg.hasBrackets() || sg.getAtomCount() == 0) {
            return;
        }
        // A visible repeating unit gets only its repeat scripts from paintSruScript and skips the
        // rest of this method. A hidden one falls through to the general path.
        if (sg instanceof RepeatingUnitSgroup && sg.isVisible()) {
            paintSruScript(g, (RepeatingUnitSgroup) sg);
            return;
        }
        int x1 = 0;
        int x2 = 0;
        int y1 = 0;
        int y2 = 0;
        // If no brackets are stored, or for a multiple group whose x-state is 1, a pair of square
        // brackets is built from the bounds of the group's children. Otherwise no lines are drawn
        // here, and only the script anchor points are read from the subscript and superscript
        // positions.
        if (sg.getBracketCount() == 0 || (sg.getSgroupType().equals(SgroupType.MULTIPLE) && sg.getXState() == 1)) {
            Rectangle2D bounds = calculations.preCalcBoundsOfSgroupFromChildren(g, sg);
            if (bounds == null) {
                return;
            }

            x1 = (int) bounds.getMinX();
            y1 = (int) bounds.getMinY();
            x2 = (int) bounds.getMaxX();
            y2 = (int) bounds.getMaxY();
            // The tick length is a tenth of the smaller side: bounds of 80×40 give dx = 4. The box
            // is then widened by 2 on the left and by 1 on each other side.
            int dx = (int) Math.min(bounds.getWidth() / 10, bounds.getHeight() / 10);
            x1 -= 2;
            y1--;
            x2++;
            y2++;

            // The left bracket is drawn as top tick, vertical, bottom tick; the right bracket
            // mirrors it at x2.
            g.drawLine(x1 + dx, y1, x1, y1);
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y2, x1 + dx, y2);

            g.drawLine(x2 - dx, y1, x2, y1);
            g.drawLine(x2, y1, x2, y2);
            g.drawLine(x2, y2, x2 - dx, y2);
        } else {
            DPoint3 dp1;
            DPoint3 dp2;
            dp1 = DrawingUtil.getSubScriptPosition(sg);
            dp2 = DrawingUtil.getSuperscriptPosition(sg);
            DPoint3 p1;

            // Each position is transformed in place into screen coordinates. The subscript point
            // sets x2 and y2, the superscript point sets y1, and a null position leaves its
            // coordinates at 0.
            if (dp1 != null) {
                p1 = dp1;
                transformations.transform(p1);
                x2 = (int) p1.x + 2;
                y2 = (int) p1.y;
            }
            if (dp2 != null) {
                p1 = dp2;
                transformations.transform(p1);
                y1 = (int) p1.y - 1;
            }
        }

        // The small font is set on the caller's graphics itself and is still set when the method
        // returns.
        g.setFont(painterContext.getFontSettings(g).getSmallFont());

        boolean circledCharge = common.isChargeWithCircle();
        // draw superscript at position
        Area superScript = calculations.getSuperScript(sg, circledCharge, g);

        /* This code draws the superscript of SGroup directly after the closing brackets. */

        if (!(sg instanceof SuperatomSgroup) && !superScript.isEmpty() && sg.isVisible()) {
            // The superscript area is shifted so that its origin sits just right of the top of the
            // right bracket, at (x2 + 1, y1 + 1). Superatom groups never get one.
            g.fill(calculations.getSuperScript(sg, circledCharge, g).createTransformedArea(
                    AffineTransform.getTranslateInstance(x2 + 1, y1 + 1)));
        }

        // For amino-acid s-groups, the bracket subscript is rewritten by fixPeptideSymbol using
        // the group's super atom.
        String sgSubscript = calculations.getSgSubscriptForBracket(sg);
        if (sg instanceof AminoAcidSgroup) {
            MolAtom ma = ((AminoAcidSgroup) sg).getSuperAtom();
            sgSubscript = AtomLabeller.fixPeptideSymbol(sgSubscript, ma, common);
        }
        // The test uses the raw subscript with carets removed, but sgSubscript is what gets drawn.
        // Superatom text keeps TeX formatting, other text is drawn unformatted, and the background
        // is cleared unless the molecule is transparent.
        if (GeomUtil.removeCaret(sg.getSubscript()).length() != 0 && sg.isVisible()) {
            if (sg instanceof SuperatomSgroup) {
                textPainter.drawText(g, x2 + 1, y2 - 1,
                        Alignment.HALIGN_LEFT.getValue() | Alignment.VALIGN_CENTER.getValue(),
                        new SimpleTeXDocument(sgSubscript), sgSubscript,
                        !moleculeStates.isTransparent());
            } else {
                textPainter.drawTextWithoutFormatting(g, x2 + 1, y2 - 1,
                        Alignment.HALIGN_LEFT.getValue() | Alignment.VALIGN_CENTER.getValue(),
                        sgSubscript,
                        !moleculeStates.isTransparent());
           }
        }
    }
    /**
     * Process for painting data sgroups
     *
     * @param g
     * @param dsg
     */
    private void paintDataSgroup(Graphics2D g, DataSgroup dsg) {
        DPoint3 loc = new DPoint3();

        /**
         * A data sgroup without atoms is placed by its parent sgroup, if it has one.
         */
        Sgroup sgroup = (dsg.getAtomCount() == 0 && dsg.getParentSgroup() != null)
                ? dsg.getParentSgroup()
                : dsg;

        // A detached data s-group is drawn at a computed location. Otherwise the text goes at
        // point 1 of the first bracket, or once at each atom when the s-group is visible, or at
        // the parent's data location, which is skipped when it is null.
        if (dsg.isDataDetached()) {
            loc = DataSgroupPaintingUtil.calcDataLocation(dsg);
            drawDataSgroupData(g, loc, dsg);
        } else if (sgroup.getBracketCount() != 0) {
            loc = ((MBracket) sgroup.getBrackets().get(0)).getPoint(1).getLocation();
            drawDataSgroupData(g, loc, dsg);
        } else if (dsg.isVisible()) {
            // atoms
            for (int i = 0; i < sgroup.getAtomCount(); i++) {
                // loc is reused for every atom. drawDataSgroupData transforms it and advances y,
                // so x and y are reset from the atom on each pass.
                MolAtom atom = sgroup.getAtom(i);
                loc.x = atom.getX();
                loc.y = atom.getY();
                drawDataSgroupData(g, loc, dsg);
            }
        } else {
            loc = DataSgroupPaintingUtil.getParentDataLocation(dsg);

            if (loc != null) {
                drawDataSgroupData(g, loc, dsg);
            }
        }
    }

    /**
     * Print out all data entries of the data sgroup starting from point
     * loc.
     *
     * @param g   graphics in which to draw
     * @param loc the coordinates of the point from where the printing has to
     *            start
     */
    private void drawDataSgroupData(Graphics2D g, DPoint3 loc, DataSgroup dsg) {
        // Text is drawn on a black copy in the normal font, leaving the caller's graphics
        // unchanged.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setFont(painterContext.getFontSettings(g).getFont());
        g2.setColor(Color.BLACK);
        // loc is converted to screen coordinates in place and then moved down line by line, so the
        // point the caller passed in is changed.
        transformations.transform(loc);
        int lineCount = dsg.getDataLineCount();
        final int displayedLines = dsg.getDisplayedLines();
        // A displayed-line count of 0 means no limit. For example, 5 data lines with 3 displayed
        // lines draws only the first 3.
        if (displayedLines != 0 && lineCount > displayedLines) {
            lineCount = displayedLines;
        }
        for (int i = 0; i < lineCount; i++) {
            String line = dsg.getLineOnScreen(i);
            if (line.length() > 0) {
                line = ShortTeXDocument
                        .replaceTokens(new SimpleTeXTokenExchanger(), line);
                TeXGraphicsConfiguration tgc = new TeXGraphicsConfiguration(null,
                        line, painterContext.getFontSettings(g), LabelPosition.CENTER);
                TeXGraphics tg = TeXGraphicsFactory.getTeXGraphics(tgc);
                // Only left alignment is requested, so the y given is used as is. Adding half the
                // TeX text height moves each line down by half its height from the running
                // position.
                double textHeight = tg.getBounds2D(new Point2D.Double()).getHeight();
                double y = loc.y + textHeight / 2;
                textPainter.drawTextWithoutFormatting(g2, loc.x, y, Alignment.HALIGN_LEFT.getValue(),
                        line, false);

            }
            // The position advances even for empty lines, so blank lines keep their spacing. The
            // height is measured from the token-replaced text when the line is not empty.
            loc.y += painterContext.getFontSettings(g).getHeight(line, FontType.Normal);
        }
        g2.dispose();
    }

    /**
     * Paint repeat count for s-group.
     *
     * @param g
     * @param sg
     */
    private void paintSruScript(Graphics2D g, RepeatingUnitSgroup sg) {
        DPoint3[] maxsc = null;
        ArrayList<MBracket> brackets = sg.getBrackets();
        // Brackets are scanned from last to first, keeping the script positions whose first point
        // has the largest x + y. For example, a point at (10, 50) has a sum of 60 and beats one at
        // (40, 15), whose sum is 55. A first null result is replaced by the next one.
        for (int j = brackets.size() - 1; j >= 0; j--) {
            final DPoint3[] sc = calculations.calcScriptPositions(g, brackets.get(j), sg);
            if (maxsc == null) {
                maxsc = sc;
            } else {
                if (sc != null && (sc[0].x + sc[0].y > maxsc[0].x + maxsc[0].y)) {
                    maxsc = sc;
                }
            }
        }

        if (maxsc != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setFont(painterContext.getFontSettings(g).getSmallFont());
            // The repeat count is drawn 2 pixels right of the first position and the superscript
            // area 2 pixels right of the second, both on a small-font copy that is disposed
            // afterwards.
            textPainter.drawString(g2, GeomUtil.removeCaret(sg.getSubscript()), (int) (maxsc[0].x + 2), (int) maxsc[0].y);
            g2.fill(calculations.getSuperScript(sg, common.isChargeWithCircle(), g)
                    .createTransformedArea(AffineTransform.getTranslateInstance(maxsc[1].x + 2, maxsc[1].y)));
            g2.dispose();
        }
    }
}
