/*
 * Holds the shared objects that a molecule painting pass needs, and hands out per-atom and
 * per-bond painter contexts derived from them. Instances come from GlobalPainterContextBuilder,
 * which checks the three inputs for null. The constructor then builds the intersection service and
 * the two derivators, and these read values back from this object.
 */
package beldetia.marvin.paint.internal.context;

import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.atom.label.IntersectionService;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.bond.BondPainterContext;
import beldetia.marvin.paint.internal.colors.FogCalculator;
import beldetia.marvin.paint.internal.context.atommapping.AtomMappingPainterContextDerivator;
import beldetia.marvin.paint.internal.context.bond.BondPainterContextDerivator;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.awt.geom.Area;

public class GlobalPainterContext {

    private final IntersectionService intersectionService;
    private final MolPainterCommon common;
    private final MolPainterTransformations transformations;
    private final PaintSettings paintSettings;
    private ColorCollection colorCollection;
    private FogCalculator fogCalculator;
    private final AtomMappingPainterContextDerivator atomMappingPainterContextDerivator;
    private final BondPainterContextDerivator bondPainterContextDerivator;

    /**
     * Package-private, so outside code goes through the builder. The atom mapping derivator reads
     * common and transformations from this object in its own constructor, so those two fields must
     * be assigned before the derivators are created below.
     */
    GlobalPainterContext(MolPainterCommon common, MolPainterTransformations transformations, PaintSettings paintSettings) {
        this.common = common;
        // The color collection is requested from common for the background color of the given
        // paint settings.
        this.colorCollection = common.reuseColorCollection(paintSettings.getColors().getBackground());
        this.transformations = transformations;
        this.paintSettings = paintSettings;
        this.intersectionService = new IntersectionService();
        this.atomMappingPainterContextDerivator = new AtomMappingPainterContextDerivator(this);
        this.bondPainterContextDerivator = new BondPainterContextDerivator(this);
    }

    public static GlobalPainterContextBuilder builder(){
        return new GlobalPainterContextBuilder();
    }

    /**
     * The fog calculator starts as null and stays null until this is called; getFogCalculator
     * returns whatever was last set.
     */
    public void setFogCalculator(FogCalculator fogCalculator) {
        this.fogCalculator = fogCalculator;
    }

    public FogCalculator getFogCalculator() {
        return fogCalculator;
    }

    /**
     * Each call builds a fresh context, though the derivator may reuse ring areas cached for the
     * atom's molecule.
     */
    public AtomMappingPainterContext getAtomMappingPainterContext(FontSettings fontSettings, MoleculeGraph moleculeGraph, MolAtom atom, Area atomLabelArea) {
        return atomMappingPainterContextDerivator.derive(fontSettings, moleculeGraph, atom, atomLabelArea);
    }

    /**
     * Asks common for font settings at the current paint scale for the given graphics, then passes
     * them through the paint settings to get the result.
     */
    public FontSettings getFontSettings(Graphics2D g) {
        return getPaintSettings().getFontSettings(getCommon().getFontSettingsFor(getPaintSettings().getScale(), g));
    }

    /**
     * Delegates to the bond derivator that was created with this object, so each call yields a
     * newly derived context.
     */
    public BondPainterContext getBondPainterContext() {
        return bondPainterContextDerivator.derive();
    }

    public MolPainterCommon getCommon() {
        return common;
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    public IntersectionService getIntersectionService() {
        return intersectionService;
    }

    public PaintSettings getPaintSettings() {
        return paintSettings;
    }

    public ColorCollection getColorCollection() {
        return colorCollection;
    }
}
