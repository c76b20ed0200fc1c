/*
 * Bundles the graphics, paint settings, transformations, molecule graph, atom area and attachment
 * point indices that S-group attachment point positioning reads, as a PositionCalculatorContext.
 * Instances come from the builder in this package, which rejects null inputs. Most getters hand
 * back the stored objects directly; font settings are created on demand and the attachment point
 * list is copied on each read.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.atom.label.PositionCalculatorContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.CTransform3D;
import beldetia.struc.MoleculeGraph;

import com.google.common.collect.ImmutableList;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.util.List;

public class SGroupAttachmentpointContext implements PositionCalculatorContext {
    private final Graphics2D graphics;
    private final PaintSettings paintSettings;
    private final MolPainterCommon common;
    private final MoleculeGraph moleculeGraph;
    private final Area atomArea;
    private final List<Integer> attachmentPoints;
    private MolPainterTransformations transformations;

    /**
     * Package-private, so only code in this package, such as the builder with its null checks, can
     * call it.
     */
    SGroupAttachmentpointContext(Graphics2D graphics,
                                 PaintSettings paintSettings,
                                 MolPainterCommon common,
                                 MolPainterTransformations transformations,
                                 MoleculeGraph moleculeGraph,
                                 Area atomArea,
                                 List<Integer> attachmentPoints) {
        this.graphics = graphics;
        this.paintSettings = paintSettings;
        this.common = common;
        this.transformations = transformations;
        this.moleculeGraph = moleculeGraph;
        this.atomArea = atomArea;
        this.attachmentPoints = attachmentPoints;
    }

    public Color getLabelColor() {
        return paintSettings.getColors().getForeground();
    }

    @Override
    public double getScale() {
        return paintSettings.getScale();
    }

    /**
     * On first use, computes font settings from the scale and this context's graphics and writes
     * them into the shared PaintSettings, so every later reader of those settings sees them; once
     * set they are not recomputed even if the scale changes.
     */
    public FontSettings getFontSettings() {
        if (paintSettings.getFontSettings() == null) {
            paintSettings.setFontSettings(common.getFontSettingsFor(getScale(), this.graphics));
        }
        return paintSettings.getFontSettings();
    }

    @Override
    public CTransform3D getViewTransform() {
        return transformations.getViewTransform();
    }

    /**
     * The full transform matrix, as opposed to the view transform returned by getViewTransform.
     */
    public CTransform3D getTransform() {
        return transformations.getTransformMatrix();
    }

    public MolPainterTransformations getTransformations() {
        return transformations;
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public MoleculeGraph getMoleculeGraph() {
        return moleculeGraph;
    }

    public Area getAtomArea() {
        return atomArea;
    }

    /**
     * Builds a fresh immutable copy on each call, so callers cannot change the stored list;
     * Guava's builder throws if the list holds a null element.
     */
    public List<Integer> getAttachmentPoints() {
        return ImmutableList.<Integer>builder().addAll(attachmentPoints).build();
    }
}
