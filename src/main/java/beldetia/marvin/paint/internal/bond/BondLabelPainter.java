/*
 * Builds a text label for each bond and draws it beside the bond. paintBondLabels reduces an
 * RgMolecule to its root graph and splits a reaction into reactants, agents and products. Each
 * graph gets its atropisomer labels recomputed before its bonds are visited. For each bond,
 * createBondLabel writes the shared bondLabel field, which the position, text-height and drawing
 * steps then read, so those calls must stay in that order. The label sits at the bond midpoint,
 * pushed out along the bond's normal, in the foreground colour fogged by the first atom's depth.
 */
package beldetia.marvin.paint.internal.bond;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.common.util.tex.FontType;
import beldetia.common.util.tex.simpletex.SimpleTeXDocument;
import beldetia.marvin.paint.internal.Alignment;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.SimpleTeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.StringUtil;

import com.beldetia.marvin.editor.model.properties.NonVisiblePropertyKey;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The class is responsible for calculating the bond labels and drawing them onto the canvas.
 */
public class BondLabelPainter {

    /**
     * Supplies display options, transformations, scale, fonts, colours and the fog calculator.
     */
    private final BondPainterContext context;

    /**
     * Maps an atropisomer axis bond to its SimpleTeX label text; it only holds entries for the
     * graph currently being painted.
     */
    private final HashMap<MolBond, String> atropMolBondsMap = new HashMap<MolBond, String>();

    /**
     * Label of the bond being processed, or null when nothing applies; each createBondLabel call
     * overwrites it.
     */
    private String bondLabel;

    public BondLabelPainter(BondPainterContext context) {
        this.context = context;
    }

    public void paintBondLabels(Graphics2D graphics, MoleculeGraph molecule) {
        MoleculeGraph moleculeGraph = molecule;
        // Only the root graph of an RgMolecule is labelled here.
        if (molecule instanceof RgMolecule) {
            moleculeGraph = ((RgMolecule) molecule).getRootG();
        }
        if (moleculeGraph instanceof RxnMolecule) {
            RxnMolecule rxnMol = (RxnMolecule) moleculeGraph;
            // Each component is painted graph by graph, so the atropisomer map is rebuilt for
            // every component.
            for (MoleculeGraph[] mol : new MoleculeGraph[][] { rxnMol.getReactants(), rxnMol.getAgents(), rxnMol.getProducts() }) {
                doPaintBondLabels(graphics, mol);
            }
        } else {
            doPaintBondLabels(graphics, moleculeGraph);
        }

    }

    private void doPaintBondLabels(Graphics2D graphics, MoleculeGraph[] molecules) {
        for (MoleculeGraph molecule : molecules) {
            doPaintBondLabels(graphics, molecule);
        }
    }
    
    private void doPaintBondLabels(Graphics2D graphics, MoleculeGraph moleculeGraph) {
        // Must run before the loop, because createBondLabel looks bonds up in the map.
        calculateAtropInformations(moleculeGraph);

        for (int i = 0; i < moleculeGraph.getBondCount(); i++) {
            MolBond molBond = moleculeGraph.getBond(i);
            createBondLabel(molBond, moleculeGraph);

            // Bonds without a label skip the position, text-height and drawing work.
            if (bondLabel != null) {
                Point2D positionToDraw = calculateLabelPosition(graphics, molBond);
                Color labelColor = getLabelColorTo(molBond);
                drawTextWithoutFormatting(graphics, positionToDraw.getX(), positionToDraw.getY(),
                                            Alignment.HALIGN_CENTER.getValue(), labelColor, bondLabel);
            }
        }
    }

    private void calculateAtropInformations(MoleculeGraph molgraph) {
        // Cleared even when M/P display is off, so labels from an earlier graph cannot show up on
        // this one.
        atropMolBondsMap.clear();
        if (context.getCommon().isMPVisible()) {
            ArrayList<CIPStereoDescriptorIface> stereos = new ArrayList<CIPStereoDescriptorIface>();
            Collection<CIPStereoDescriptorIface> descriptors = CIPStereoCalculator.calculateCIPStereoDescriptors(molgraph);
            stereos.addAll(descriptors);
            for (CIPStereoDescriptorIface cipsd : stereos) {
                createAtropisomerInfoFromStereosOfMoleculeGraph(molgraph, cipsd);
            }
        }
    }

    private void createAtropisomerInfoFromStereosOfMoleculeGraph(MoleculeGraph molgraph, CIPStereoDescriptorIface cipsd) {
        // Only atropisomer descriptors count; the axis is the bond between the atoms of the first
        // two stereo-active parts.
        if (cipsd.getType() == CIPType.ATROP) {
            MolAtom a1 = molgraph.getAtom(cipsd.getStereoActiveParts()[0].getStereoActiveAtom());
            MolAtom a2 = molgraph.getAtom(cipsd.getStereoActiveParts()[1].getStereoActiveAtom());
            MolBond bond = a1.getBondTo(a2);
            addAtropBondWithLabelToAttropMap(bond, cipsd);
        }
    }

    private void addAtropBondWithLabelToAttropMap(MolBond bond, CIPStereoDescriptorIface cipsd) {
        CIPValue atropisomerValue = cipsd.getStereoValue();
        String atropisomerStr;
        // The plain and IUPAC variants map to the same text. For example, WIGGLY becomes
        // \italic\small{(M/P)}; any other value uses its toString.
        if (atropisomerValue == CIPValue.AtropStereoValue.UNKNOWN || atropisomerValue == CIPValue.AtropStereoIUPACValue.UNKNOWN) {
            atropisomerStr = "?";
        } else if (atropisomerValue == CIPValue.AtropStereoValue.WIGGLY || atropisomerValue == CIPValue.AtropStereoIUPACValue.WIGGLY) {
            atropisomerStr = "M/P";
        } else {
            atropisomerStr = atropisomerValue.toString();
        }
        atropMolBondsMap.put(bond, "\\italic\\small{(" + atropisomerStr + ")}");
    }

    private void createBondLabel(MolBond b, MoleculeGraph mol) {
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.setLength(0);
        final int dispopts = context.getCommon().getDispopts();
        final int flags = b.getFlags();
        // Of the bits kept by the mask, only 0x100 is tested here, and it adds "C/T?".
        int val = flags & 0x1c0;
        if ((val & 0x100) != 0) {
            sbuilder.append("C/T?");
        }
        
        if (atropMolBondsMap.get(b) != null) {
            sbuilder.append(atropMolBondsMap.get(b));
        }
        
        // A value of 0x400 (1024) gives "rng"; 0x800 or 0xC00 gives "chn". A space separates it
        // from any earlier text.
        val = flags & 0xc00;
        if (val != 0) {
            if (sbuilder.length() != 0) {
                sbuilder.append(' ');
            }
            sbuilder.append(val == 1024 ? "rng" : "chn");
        }
        // Display-option bit 0x10000 turns on E/Z labels. A value of 128 gives (Z), 64 gives (E),
        // and any other non-zero value gives (?). A newline puts it below earlier text.
        if ((dispopts & 0x10000) != 0) {
            val = mol.getEZStereo(b).getIntValue();
            if (val != 0) {
                if (sbuilder.length() != 0) {
                    sbuilder.append('\n');
                }
                sbuilder.append(val == 128 ? "\\small{(Z)}" : val == 64 ? "\\small{(E)}" : "\\small{(?)}");
            }
        }
        if ((dispopts & 0x2000) != 0) {
            if (sbuilder.length() != 0) {
                sbuilder.append(' ');
            }
            // Rounds to two decimals: a length of 1.5403 becomes round(154.03) = 154, and 154 /
            // 100 prints as 1.54.
            double length = Math.round(b.getLength() * 100);
            sbuilder.append(String.valueOf(length / 100));
        }
        final String querystr = b.getQuerystr();
        if (querystr != null) {
            // The query string is appended without a separator.
            sbuilder.append(querystr);
        }
        if (isThereParityUnspecAtomOfBond(b)) {
            sbuilder.append("?");
        }
        if (b.propertyCount() > 0) {
            String propertiesStr = calculateBondProperties(b);
            // A semicolon is added only when both the earlier text and the properties are
            // non-empty.
            if (sbuilder.length() != 0 && !propertiesStr.isEmpty()) {
                sbuilder.append(';');
            }
            sbuilder.append(propertiesStr);
        }
        // Null rather than an empty string, so the caller skips drawing.
        bondLabel = sbuilder.length() != 0 ? sbuilder.toString() : null;
    }

    private boolean isThereParityUnspecAtomOfBond(MolBond molBond) {
        boolean parityUnspec = false;
        int flags = molBond.getFlags();
        MolAtom atom1 = molBond.getAtom1();
        MolAtom atom2 = molBond.getAtom2();
        // Only a masked value of exactly 16 or 32 counts. The end whose getStereo1 equals that
        // value is checked, otherwise atom2, and flag bit 4 on that atom marks unspecified parity.
        flags &= 0x30;
        if (flags == 32 || flags == 16) {
               MolAtom parityAtom = molBond.getStereo1(atom1) == flags ? atom1 : atom2;
               int unspecParity = parityAtom.getFlags() & 4;
               if (unspecParity == 4) {
                   parityUnspec = true;
               }
        }
        return parityUnspec;
    }

    private String calculateBondProperties(MolBond molBond) {
        // Properties with non-visible keys are dropped. Being a HashSet, the entries come out in
        // no order this code fixes.
        Set<Map.Entry<String, Object>> propertiesSet = new HashSet<Map.Entry<String, Object>>();
        for (Map.Entry<String, Object> entry : molBond.propertySet()) {
            if (!NonVisiblePropertyKey.isNonVisiblePropertyKey(entry.getKey())) {
                propertiesSet.add(entry);
            }
        }
        String propertiesStr = StringUtil.toSeparatedValues(propertiesSet);
        return propertiesStr;
    }

    private Point2D calculateLabelPosition(Graphics2D graphics, MolBond molBond) {
        Point2D position = new Point2D.Double();
        MolAtom atom1 = molBond.getAtom1();
        MolAtom atom2 = molBond.getAtom2();
        MolPainterTransformations transformations = context.getTransformations();
        Point2D point1 = transformations.transform(atom1.getLocation());
        Point2D point2 = transformations.transform(atom2.getLocation());

        double dx = point2.getX() - point1.getX();
        double dy = point2.getY() - point1.getY();
        double dr = Math.sqrt(dx * dx + dy * dy);
        // Unit normal to the bond, flipped so nx is never negative, which keeps the label on the
        // same side whichever atom comes first. Example: atoms at (0,0) and (0,10) give nx = -1,
        // which is flipped to (1, 0).
        double nx = -dy / dr;
        double ny = dx / dr;
        if (nx < 0) {
            nx = -nx;
            ny = -ny;
        }
        // Offset distance. Example: spacing 0.18 and scale 20 give 2.4 × 0.18 × 20 = 8.64.
        double r = 2.4 * context.getCommon().getBondSpacing() * context.getScale();
        double x0 = 0.5 * (point1.getX() + point2.getX());
        double y0 = 0.5 * (point1.getY() + point2.getY());
        double x = x0 + nx * r;
        double y = y0 + ny * r;
        double textHeight = calculateTextHeight(graphics);
        // The y value is pushed down by the label's height, because the drawing step treats y as
        // the bottom of the text box.
        position.setLocation(x, y + textHeight);

        return position;
    }

    private double calculateTextHeight(Graphics2D graphics) {
        // Measures the current bondLabel, so it must be called after createBondLabel for the same
        // bond.
        TeXGraphicsConfiguration teXGraphicsConfiguration = new TeXGraphicsConfiguration(null, bondLabel,
                context.getFontSettings(graphics), LabelPosition.CENTER);
        TeXGraphics teXGraphics = TeXGraphicsFactory.getTeXGraphics(teXGraphicsConfiguration);
        double textHeight = teXGraphics.getBounds2D(new Point2D.Double()).getHeight();
        return textHeight;
    }

    private Color getLabelColorTo(MolBond molBond) {
        MolAtom atom1 = molBond.getAtom1();
        ColorCollection colors = context.getColors();
        Color color = colors.getForeground();
        DPoint3 a1Loc = new DPoint3(atom1.getLocation());
        // Only the first atom's transformed z is used for fog, so both halves of the bond's label
        // share one depth.
        context.getTransformations().getTransformMatrix().transform(a1Loc);
        FogCalculator fogCalculator = context.getFogCalculator();
        color = fogCalculator.applyFogCalculationFor(color, a1Loc.z);
        return color;
    }

    private void drawTextWithoutFormatting(Graphics2D g, double x, double y, int align, Color color, String s) {
        SimpleTeXDocument std = new SimpleTeXDocument(s);
        // The same string goes in both as the document content and as the source.
        std.disableAutoFormatting();
        drawText(g, x, y, align, color, std, s);
    }

    private void drawText(Graphics2D graphics, double x, double y, int align, Color color, SimpleTeXDocument doc,
            String source) {
        Color prevcolor = graphics.getColor();
        FontSettings fs = context.getFontSettings(graphics);
        int ascent = (int) fs.getAscent(doc.getDeFormattedContent(), FontType.Normal);
        SimpleTeXGraphics texG = new SimpleTeXGraphics(doc, fs, source);
        int width = texG.getBounds(new Point2D.Double()).width;
        int height = texG.getBounds(new Point2D.Double()).height;
        // With the HALIGN_CENTER bit set, x is only rounded; otherwise half the text width is
        // added.
        int ix = (int) ((align & Alignment.HALIGN_CENTER.getValue()) != 0 ? Math.round(x) : Math.round(x + 0.5 * width));
        // With the VALIGN_CENTER bit set, y moves up by half the height and down by the ascent;
        // otherwise it is only rounded.
        int iy = (int) ((align & Alignment.VALIGN_CENTER.getValue()) != 0 ? Math.round(y - 0.5 * height + ascent) : Math
                .round(y));
        // The location is the box's top, one text height above iy.
        Point2D.Double location = new Point2D.Double(ix, iy - height);
        texG.setLocation(location);
        graphics.setColor(color != null ? color : prevcolor);
        // The caller's composite and colour are saved here and restored after painting, so later
        // drawing is unaffected. With PNG transparency the text is drawn using SrcOut.
        Composite comp = graphics.getComposite();
        if (context.getCommon().getPngTransparency()) {
            graphics.setComposite(AlphaComposite.SrcOut);
        }
        texG.paintComponent(location, graphics, graphics.getColor(), null);
        graphics.setComposite(comp);
        graphics.setColor(prevcolor);
    }

}
