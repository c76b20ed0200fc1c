package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.fontsettings.FontSettingsFactory;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * The display settings shared by the painters of one molecule view. Lengths are in molecule
 * units (Angstrom) unless the name says otherwise.
 */
public class MolPainterCommon implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The default scale: pixels per Angstrom. */
    public static final double DEFAULT_PAINT_SCALE = 28;

    /** Font size in points at the default scale. */
    private static final float DEFAULT_FONT_SIZE = 12f;

    /** Bond weights of the atom whose label is being placed (see MoleculePaintingUtil.bondweights). */
    public final double[] tmpBondWeights = new double[4];

    /**
     * Selects the rendering style.
     */
    private int dispopts = 0;
    private String fontFamily = Font.SANS_SERIF;
    private double marginSize = 0;
    private int chiralitySupport = 0;
    private String implicitH = "heteroterm";
    /**
     * The transient caches start empty after deserialization and are rebuilt on first use.
     */
    private transient ColorCollection colorCollection;
    private transient FontSettings fontSettings;
    private transient double fontSettingsScale;

    /** The fonts of a drawing at the given scale; the last ones are reused for the same scale. */
    public FontSettings getFontSettingsFor(double scale, Graphics2D g) {
        // Rebuilt when nothing is cached, when the scale differs exactly, or whenever a graphics
        // is given. Only calls with a null graphics at the same scale reuse the cache.
        if (fontSettings == null || fontSettingsScale != scale || g != null) {
            Font font = new Font(fontFamily, Font.PLAIN, 1)
                    .deriveFont((float) (DEFAULT_FONT_SIZE * scale / DEFAULT_PAINT_SCALE));
            fontSettings = FontSettingsFactory.buildFromGraphicalFonts(font, g);
            fontSettingsScale = scale;
        }
        return fontSettings;
    }

    /**
     * The fonts of an atom: the document's font of the atom's set when it has one (its size in
     * points at the default scale), else the given fonts, else the drawing's fonts at the scale.
     */
    public FontSettings getAtomSetFontSettings(MolAtom atom, MDocument doc, double scale, Graphics2D g,
            FontSettings fontSettings) {
        // A null document or set number 0 means no set font.
        MFont setFont = doc == null || atom.getSetSeq() == 0 ? null : doc.getAtomSetFont(atom.getSetSeq());
        if (setFont != null) {
            Font f = setFont.getAWTFont();
            return FontSettingsFactory.buildFromGraphicalFonts(
                    f.deriveFont((float) (f.getSize2D() * scale / DEFAULT_PAINT_SCALE)), g);
        }
        // Fonts passed in win over the cached ones.
        return fontSettings != null ? fontSettings : getFontSettingsFor(scale, g);
    }

    /** The colour collection of the background; the last one is reused for the same colour. */
    public ColorCollection reuseColorCollection(Color background) {
        // Backgrounds are compared with equals, so an equal colour object also reuses the
        // collection.
        if (colorCollection == null || !colorCollection.getBackground().equals(background)) {
            colorCollection = new ColorCollection(background);
        }
        return colorCollection;
    }

    /** Line thickness in pixels at a scale. */
    public double getLineThicknessForScale(double scale) {
        // 0.055 pixels per unit of scale, at least 1 pixel. At 28 this gives 1.54; below about
        // 18.2 it stays 1.
        return Math.max(1, 0.055 * scale);
    }

    public int getDispopts() {
        return dispopts;
    }

    public RenderingStyle getRenderingStyle() {
        return RenderingStyle.get(dispopts);
    }

    public double getMarginSize() {
        return marginSize;
    }

    public void setMarginSize(double marginSize) {
        this.marginSize = marginSize;
    }

    /** Ball radius relative to the covalent radius. */
    public double getBallRadius() {
        return 0.5;
    }

    public double getBondLengthScaleModifier() {
        return 1.0;
    }

    /** Distance of the lines of a double bond. */
    public double getBondSpacing() {
        return 0.18;
    }

    public double getBoldBondWidth() {
        return 0.1;
    }

    /** Up to which chirality level the R/S labels are shown: 0 none, 1 selected, 2 all. */
    public int getChiralitySupport() {
        return chiralitySupport;
    }

    /** Which implicit hydrogens are shown: off, hetero, heteroterm or all. */
    public String getImplicitH() {
        return implicitH;
    }

    /** 0: none, 1: atom indices, 2: IUPAC numbering. */
    public int getAtomNumberingType() {
        return 0;
    }

    public int getFogFactor() {
        return 0;
    }

    public boolean getPngTransparency() {
        return false;
    }

    public boolean isChargeWithCircle() {
        return false;
    }

    public boolean isAminoAcidModeOn() {
        return false;
    }

    public boolean isAtomMappingVisible() {
        return true;
    }

    public boolean isAutomaticReactionEnabled() {
        return true;
    }

    public boolean isValenceErrorVisible() {
        return true;
    }

    public boolean isValenceErrorVisibleInView() {
        return false;
    }

    public boolean isErrorVisible() {
        return true;
    }

    /** Whether atropisomer (M/P) labels are shown on bonds. */
    public boolean isMPVisible() {
        return false;
    }

    public boolean isRgDefinitionVisible() {
        return true;
    }

    public boolean isAbsLabelVisible() {
        return true;
    }

    public boolean isZeroBasedAtomIndexingEnabled() {
        return false;
    }

    public boolean areAttachmentPointsVisible() {
        return true;
    }
}
