/*
 * Draws each atom of a molecule graph onto a Graphics2D: an optional ball image in ball-and-stick
 * or spacefill styles, the atom label through TeX graphics, extra labels, lone pairs, the charge
 * sign, the stereo label and the atom map or index. paintAtoms resets the per-molecule label state
 * and the registered label shapes, then hands each MolAtom to paintAtom in list order. paintAtom
 * works out the atom's screen position and colour, then passes the resulting label patch Area on
 * to the extra-label, lone-pair, charge, stereo and mapping painters, which place their marks
 * around it. Each painted label patch is also added to the CoveringLabelHandler, and the caller's
 * font, colour and composite are put back afterwards.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.FontType;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.atom.label.LabelRegister;
import beldetia.marvin.paint.internal.atom.label.LabelingSubject;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContext;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.ChargeContextBuilder;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.calculation.state.ChargeStateChecker;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargePainter;
import beldetia.marvin.paint.internal.atom.label.alternate.charge.paint.ChargeSignFactoryBuilder;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMapAndIndexPainter;
import beldetia.marvin.paint.internal.atom.label.alternate.map.AtomMappingPainterContext;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.StereoContext;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.StereoContextBuilder;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.position.StereoPainterAtomLabelPositionCalculator;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint.StereoLabelProvider;
import beldetia.marvin.paint.internal.atom.label.alternate.stereo.paint.StereoPainter;
import beldetia.marvin.paint.internal.bounds.ExtraLabelData;
import beldetia.marvin.paint.internal.colors.LabelColorProvider;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphics;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsConfiguration;
import beldetia.marvin.paint.internal.texgraphics.TeXGraphicsFactory;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * AtomPainter paints everything that is related to atoms.
 */
class AtomPainter
{
	/**
	 * Becomes the label's clip colour for Sgroup atoms with free attachment points while amino
	 * acid mode is on.
	 */
	private final Color COLOR_HIGHLIGHT = new Color(0xD0B2FF);
    /** Global painter context providing the shared painting state. */
    private final GlobalPainterContext painterContext;
    
    /**
     * Per-molecule label state: visibility flags, the painted label text, per-atom font settings
     * and chirality levels; reset at the start of every paintAtoms call.
     */
    private final MoleculeStates moleculeStates;
    
    /**
     * Geometry helper shared by all steps: ball images and radii, default label areas, label
     * positions, lone pairs and extra label layout.
     */
    private final Calculations calculations;
	
	/**
	 * May be null; paintAtomLabel checks for this before reading the main molecule graph and the
	 * checker marks.
	 */
	private MDocument paintDocument;
	
	/**
	 * Collects the patch of every atom label painted here.
	 */
	private CoveringLabelHandler coveringLabelHandler;
    
	/**
	 * A single instance reused for every atom; its context and graphics are set again before each
	 * paintFor call.
	 */
	private final AtomMapAndIndexPainter atomMapAndIndexPainter;
	
	private final MolPainterCommon common;
	
	private final MolPainterTransformations transformations;
	
	private final PaintSettings paintSettings;
	/**
	 * Creates a new AtomPainter.
	 * 
	 * @param painterContext the global painter context to use
	 * @param moleculeStates the molecule state storage
	 * @param calculations the calculation helper
	 * @param paintDocument the MDocument to paint
	 * @param coveringLabelHandler collects the areas covered by labels
	 */
    AtomPainter(GlobalPainterContext painterContext, MoleculeStates moleculeStates, Calculations calculations,
    	 MDocument paintDocument, CoveringLabelHandler coveringLabelHandler)
    {
    	this.painterContext = painterContext;
    	this.atomMapAndIndexPainter = new AtomMapAndIndexPainter();
    	this.moleculeStates = moleculeStates;
        this.calculations = calculations;
    	this.paintDocument = paintDocument;
    	// Common options, transformations and paint settings are fetched from the context once, at
    	// construction.
    	this.common = painterContext.getCommon();
		this.transformations = painterContext.getTransformations();
		this.paintSettings = painterContext.getPaintSettings();
		this.coveringLabelHandler = coveringLabelHandler;
    }
	
	/**
	 * Paints a molecule's atoms.
	 * 
	 * @param g paint Graphics2D context
	 * @param objects a list containing the atoms
	 * @param graphUnion the run-time molecule-graph the objects are attached to
	 * @param moleculeGraph the molecule graph used for ball images, lone pairs and atom maps
	 */
	void paintAtoms(Graphics2D g, 
                    List<Object> objects, 
                    MoleculeGraph graphUnion, 
                    MoleculeGraph moleculeGraph) 
	{
		// Saved so font changes made while painting labels do not reach the caller.
		Font original = g.getFont();

		// Must run before any atom is painted, so label state and shapes registered in the static
		// LabelRegister by an earlier paint do not carry over.
		moleculeStates.resetLabellerAndSetMolecule(graphUnion);
		LabelRegister.unregisterAllShapes();

        // Objects that are not MolAtom instances are skipped.
        for(Object object : objects) {
			if(object instanceof MolAtom) {
					MolAtom molAtom = (MolAtom)object;
					paintAtom(g, molAtom, graphUnion, moleculeGraph);
			}
		}
		g.setFont(original);
	}

    private void paintAtom(Graphics2D g, MolAtom molAtom, MoleculeGraph graphUnion, MoleculeGraph moleculeGraph) {
        // A negative index takes part in the no-label test below; any atom found in graphUnion
        // always goes on to the label branch.
        int atomIndex = graphUnion.indexOf(molAtom);
        
        // Works on a new point so transforming to screen space leaves the atom's stored location
        // untouched.
        DPoint3 screenCoordinate = new DPoint3(molAtom.getLocation());
        transformations.transform(screenCoordinate);
        
        // The style comes from the display option bits held in common.
        RenderingStyle renderingStyle = RenderingStyle.get(common.getDispopts());
        // Restored at the end of paintAtom, after setColorForAtomPaint and the label painters have
        // changed it.
        java.awt.Color oldPaint = g.getColor();
        
        setColorForAtomPaint(g, molAtom, screenCoordinate);
        
        if (renderingStyle.equals(RenderingStyle.BALLSTICK) || 
            renderingStyle.equals(RenderingStyle.SPACEFILL)) {
            
            // A null image skips the ball, but labels, charges and maps are still painted.
            Image ballImage = calculations.getBallImage(molAtom, moleculeGraph, paintSettings.getScale());            
            if (ballImage != null) {
                
                double realBallRadius = calculations.getBallRadiusOfAtom(molAtom);
                // Only SPACEFILL divides by the common ball radius; BALLSTICK uses the radius as
                // returned.
                if (!renderingStyle.equals(RenderingStyle.BALLSTICK)) {
                    realBallRadius /= common.getBallRadius();
                }
                
                // The image is drawn in a square centred on the atom, e.g. radius 12.3 at screen x
                // 100 gives side (int)(24.6 + 0.5) = 25 and left edge round(87.7) = 88.
                int width_and_height = (int) (2 * realBallRadius + 0.5);
                int atomX = (int) Math.round(screenCoordinate.x - realBallRadius);
                int atomY = (int) Math.round(screenCoordinate.y - realBallRadius);                
                
                g.drawImage(ballImage, atomX, atomY, width_and_height, width_and_height, null);
            }
        } 

        // Bit 2 of these flags selects the extra labels.
        int labelVisibilityFlags = moleculeStates.getLabelVisibility(molAtom);

        // Lone pairs are shown for positive values and for -1 and -2; zero and anything at or
        // below -3 hide them.
        boolean showLonePairs = molAtom.getElectronProp() != 0 && molAtom.getElectronProp() > -3; 
        boolean showRadical = molAtom.getRadicalValue().getIntValue() > 0;
        // Default patch around the atom's point, kept when no symbol is painted.
        Area labelPatch = calculations.createAtomLabelArea(screenCoordinate);

        // No label of any kind: the stored label corners are zeroed and the temporary eflow
        // properties cleared.
        if ((labelVisibilityFlags == 0) && (atomIndex < 0) && !showLonePairs && !showRadical) { // no label displayed
            molAtom.setCorners(0, 0, 0, 0);
            moleculeStates.resetAtomsTemporaryEflowProperties(molAtom, paintDocument);
        } else { // at least one label component is to be displayed
            
            // An empty symbol keeps the default patch, so extra labels, charges and lone pairs are
            // placed around the bare atom point.
            String atomSymbol = moleculeStates.getTheActuallyPaintedLabel(molAtom);
            
            if (atomSymbol.length() != 0) {
                // paint the atom label and use its patch as label area
                labelPatch = paintAtomLabel(g, molAtom, atomSymbol, screenCoordinate.toPoint2D(), renderingStyle);
            }
            
            if ((labelVisibilityFlags & 2) != 0) {
                String extraLabel = moleculeStates.getExtraLabels(molAtom, atomIndex);
                paintExtraLabels(g, molAtom, labelPatch, extraLabel);
            }
            // The temporary eflow properties are cleared here unless the lone pair painter still
            // needs them.
            if (!moleculeStates.isLonePairPainterNeeded(molAtom, atomIndex, moleculeGraph)) {
                moleculeStates. resetAtomsTemporaryEflowProperties(molAtom, paintDocument);
            }
        }
        
        // Charge sign shape, needed to place the lone pairs
        FontSettings chargeFontSettings = painterContext.getFontSettings(g);
        // This sign uses the painter context's small font and serves only to place the lone pairs;
        // paintChargeToAtom builds its own sign from the atom's font settings.
        Font chargeSmallFont = chargeFontSettings.getSmallFont();
        
    	ChargeSignFactoryBuilder chargeSignFactoryBuilder = new ChargeSignFactoryBuilder().
            withCharge(molAtom.getCharge()).
            withFont(chargeSmallFont).
            withFontRenderContext(g.getFontRenderContext()).
            withCircle(common.isChargeWithCircle());
    	Area chargeSign = chargeSignFactoryBuilder.createChargeShape();
    	
    	// Needs the final label patch, so it runs after the label and extra labels are painted.
    	calculations.calculateLonePairs(g, moleculeGraph, molAtom, labelPatch, chargeSign);
            
        // Charge, stereo and mapping painters all position themselves against the same labelPatch.
        paintChargeToAtom(g, molAtom, labelPatch);
        paintStereoToAtom(g, molAtom, labelPatch);
        
        FontSettings fontSettings = moleculeStates.getFontSettingsForAtom(g, molAtom, paintDocument);
        AtomMappingPainterContext atomMappingPainterContext = painterContext.getAtomMappingPainterContext(fontSettings, moleculeGraph, molAtom, labelPatch);
        atomMapAndIndexPainter.context(atomMappingPainterContext).graphics(g).paintFor(molAtom);
        
        // Brings back the colour saved before setColorForAtomPaint.
        g.setColor(oldPaint);
    }
	
	/**
	 * Paints an atom label with correct color and shift.
	 * 
	 * @param g the Graphics2D to paint with
	 * @param atom the atom to paint the label for
	 * @param atomSymbol the label
	 * @param atomLocationP the screen location of the atom
	 * @param renderingStyle the current rendering style
	 * @return the calculated patch around the label
	 */
	private Area paintAtomLabel(Graphics2D g, MolAtom atom, String atomSymbol, Point2D atomLocationP, RenderingStyle renderingStyle) {
        // Font metrics below are truncated to int, so label boxes snap to whole pixels.
        FontSettings currentFontSettings = moleculeStates.getFontSettingsForAtom(g, atom, paintDocument);
        CTransform3D viewTransform = transformations.getViewTransform();
        LabelPosition labelPosition = calculations.calculateLabelPosition(atom);
        
        TeXGraphicsConfiguration teXGraphicsConfiguration = 
            new TeXGraphicsConfiguration(atom, atomSymbol, currentFontSettings, labelPosition);            
        TeXGraphics teXGraphics = TeXGraphicsFactory.getTeXGraphics(teXGraphicsConfiguration);

        int wsym = teXGraphics.getBounds(new Point2D.Double()).width;
        int ascent = (int) currentFontSettings.getAscent(null, FontType.Normal);
        int descent = (int) currentFontSettings.getDescent(null, FontType.Normal);
        int height = (int) currentFontSettings.getHeight(null, FontType.Normal);

        // Only styles up to STICKS refresh the shared common.tmpBondWeights array; other styles
        // read whatever values it last held.
        if (renderingStyle.lessOrEquals(RenderingStyle.STICKS)) {
            MoleculePaintingUtil.bondweights(atom, common.tmpBondWeights, atomSymbol, viewTransform);
        } 

        // horizontal position of the label
        int ddx = (int) Math.round(atomLocationP.getX());
        
        if (atomSymbol.length() > 0) {
            // Shifts the label by the first bond weight: at x 100 with width 20, weight 0 gives 90
            // (centred), weight 1 gives 80 and weight -1 gives 100.
            ddx = (int) Math.round(atomLocationP.getX() - 0.5 * wsym * (common.tmpBondWeights[0] + 1));
        }

        int x_coord = ddx;
        // Baseline lies 0.3 of the line height below the atom, e.g. y 50 with height 10 gives 53.
        int y_coord = (int) Math.round(atomLocationP.getY() + 0.3 * height);

        boolean selected = atom.isSelected();

        // calculate screen borders of label box
        DPoint3 min = calculations.calcMolP(x_coord, y_coord - ascent);
        // Box top is baseline minus ascent and bottom baseline plus descent; both corners go back
        // to molecule coordinates and through the view transform before being stored on the atom.
        DPoint3 max = calculations.calcMolP(x_coord + wsym, y_coord + descent);

        viewTransform.transform(min);
        viewTransform.transform(max);

        atom.setCorners(min.x, min.y, max.x, max.y);

        Color textDrawClipColor = null;

        MoleculeGraph moleculeGraph = (paintDocument == null) ? null : paintDocument.getMainMoleculeGraph();

        boolean isNotSelected = !selected;

        // The clip colour is considered only for labelled, bonded atoms in STICKS-or-lower styles,
        // or for any selected atom.
        if ((renderingStyle.lessOrEquals(RenderingStyle.STICKS)
            && atom.getBondCount() != 0
            && !atomSymbol.equals("")) || selected) { //NON-NLS
                
            boolean toClear = true;
            
            // Unselected atoms with atomic number 138 and a positive R-group attachment point
            // order keep toClear false.
            if (isNotSelected && (atom.getAtno() == 138)
                && atom.getRgroupAttachmentPointOrder() > 0) {
                    
                /* High order attachment points must not create
                   background but Rgroup frame inside */
                toClear = false;
            }

            if (isNotSelected && (moleculeGraph != null)
                && moleculeGraph instanceof Molecule) {                    
                Sgroup sg = ((Molecule) moleculeGraph).findSmallestSgroupContaining(atom);
                
                /* Multi centre atom has to be transparent */
                if (sg != null && sg.getSgroupType().equals(SgroupType.MULTICENTER)) {
                    toClear = false;
                }
            }

            /* Atoms marked by the structure checker, directly or through
               one of their bonds, get no background */
            if (paintDocument != null) {
                // Checker marks can refer to atoms of another graph, so they are matched by
                // identity through findAtomClone.
                MDocument.CheckerMark[] cms = paintDocument.getCheckerMarks();
                
                if (cms != null) {
                    // Every loop stops as soon as toClear turns false.
                    for (int i = 0; (i < cms.length) && toClear; i++) {
                        MolAtom[] as = cms[i].getAtoms();
                        
                        if (as != null) {
                            for (int j = 0; (j < as.length) && toClear; j++) {
                                if ((moleculeGraph != null)
                                    && (atom == moleculeGraph.findAtomClone(as[j]))) {
                                    toClear = false;
                                }
                            }
                        }
                        
                        // Bonds are checked only while no marked atom has matched; an atom at
                        // either end of a marked bond counts.
                        if (toClear) {
                            MolBond[] bs = cms[i].getBonds();
                            
                            if (bs != null) {
                                for (int j = 0; (j < bs.length) && toClear; j++) {
                                    MolBond b = bs[j];
                                    
                                    if ((moleculeGraph != null)
                                        && ((atom == moleculeGraph.findAtomClone(b.getAtom1()))
                                        || (atom == moleculeGraph.findAtomClone(b.getAtom2())))) {
                                        toClear = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /* No reason found not to draw background */
            if (toClear) {
                
                /* Atoms with free attachment points will be highlighted */
                if (common.isAminoAcidModeOn()
                    && atom instanceof SgroupAtom
                    && ((SgroupAtom) atom).getSgroup().getFreeAttachmentPointCount() > 0) {
                    /* Highlight will be painted */
                    textDrawClipColor = COLOR_HIGHLIGHT;
                } else if (!moleculeStates.isTransparent()) {
                    // Without the amino acid highlight, the background colour is chosen unless the
                    // molecule state is transparent.
                    textDrawClipColor = paintSettings.getColors().getBackground();
                }
            }
        }
        
        Composite comp = g.getComposite();

        // With PNG transparency on, SrcOut is used while the label is drawn; the saved composite
        // is put back afterwards.
        if (common.getPngTransparency()) {
            
            /* Set clearing composite for the background's alpha component */
            g.setComposite(AlphaComposite.SrcOut);
        }  
        
        Color background = null;
        // Drawn in the colour set by setColorForAtomPaint, with a null background.
        teXGraphics.paintComponent(atomLocationP, g, g.getColor(), background);        
        // The returned patch is the area later painters place their marks around.
        Area patch = teXGraphics.getPatch(atomLocationP);
        
        coveringLabelHandler.addArea(patch);                    
        
        g.setComposite(comp);
        return patch;
    }
    
    /**
     * Extra labels are laid out against the bounds of the label patch, each with its own
     * configuration, location and colour.
     */
    private void paintExtraLabels(Graphics2D g, MolAtom a, Area patch, String extraLabel) {
        FontSettings fontSettings = painterContext.getFontSettings(g);
        List<ExtraLabelData> extraLabels = calculations.calculateExtraLabelsToPaint(a, extraLabel, paintSettings.getColors(), patch.getBounds2D(), fontSettings, paintSettings.getScale());        

        for(ExtraLabelData e: extraLabels) {
            TeXGraphics labelGraphics = TeXGraphicsFactory.getTeXGraphics(e.getConfig());
            labelGraphics.paintComponent(e.getLocation(), g, e.getColor(), null);
        }
    }
	
	/**
	 * Painted only when the atom has a charge and ChargeStateChecker reports it visible.
	 */
	private void paintChargeToAtom(Graphics2D graphics, MolAtom atom, Area atomLabelArea) {
		
		if(atom.hasCharge()) {			
			if(ChargeStateChecker.isChargeVisible(atom)) {
				FontSettings fontSettings = moleculeStates.getFontSettingsForAtom(graphics, atom, paintDocument);
				
				ChargeSignFactoryBuilder chargeSignFactoryBuilder = new ChargeSignFactoryBuilder().
					withCharge(atom.getCharge()).
					withFont(fontSettings.getSmallFont()).
					withFontRenderContext(graphics.getFontRenderContext()).
					withCircle(common.isChargeWithCircle());
				
				Area chargeSign = chargeSignFactoryBuilder.createChargeShape();
				
				// The context combines the atom, the current transform matrix, the sign shape and
				// the label area for placing the sign.
				ChargeContextBuilder builder = new ChargeContextBuilder().
					withAtom(atom).
					withTransform(transformations.getTransformMatrix()).
					withChargeSign(chargeSign).
					withAtomLabelArea(atomLabelArea);
				
				ChargeContext context = builder.createChargeContext();
				
				
				ChargePainter painter = new ChargePainter(graphics, context);
				painter.paintTo(new LabelingSubject(atom));
			}
		}
	}
	
	private void paintStereoToAtom(Graphics2D graphics, MolAtom atom, Area atomLabelArea) {
        // Works on a copy so the italic font does not reach g; the copy is disposed even when no
        // stereo label is drawn.
        Graphics2D graphics2D = (Graphics2D) graphics.create();
		if (moleculeStates.isStereoLabelVisible(atom)) {
            Font smallFont = paintSettings.getFontSettings().getSmallFont();
            smallFont = smallFont.deriveFont(Font.ITALIC);
            graphics2D.setFont(smallFont);
			
			StereoContext stereoContext = new StereoContextBuilder().
					withAtom(atom).
					withTransformations(transformations).
					withPaintSettings(paintSettings).
					withAtomLabelArea(atomLabelArea).
					withCommon(common).
					createStereoContext();

			StereoPainterAtomLabelPositionCalculator positionCalculator = new StereoPainterAtomLabelPositionCalculator(stereoContext);
			// The atom's chirality level and the global chirality support setting together choose
			// the label text.
			int chiralityLevel = moleculeStates.getChiralityLevel(atom);
			int chiralitySupport = common.getChiralitySupport();
			StereoLabelProvider labelProvider = new StereoLabelProvider(chiralityLevel, chiralitySupport);
			StereoPainter painter = new StereoPainter(graphics2D, positionCalculator, labelProvider);
			painter.paintTo(new LabelingSubject(atom));
		}
        graphics2D.dispose();
	}
    
    private void setColorForAtomPaint(Graphics2D g, MolAtom molAtom, DPoint3 screenCoordinate) {
        // The colour depends on the atom, its screen position and the fog calculator, which can
        // vary it with depth.
        LabelColorProvider labelColorProvider = new LabelColorProvider(molAtom, screenCoordinate, common, paintSettings.getColors(), painterContext.getFogCalculator());
        Paint coloredPaint = labelColorProvider.getColoredPaint();
        g.setPaint(coloredPaint);
    }
}
