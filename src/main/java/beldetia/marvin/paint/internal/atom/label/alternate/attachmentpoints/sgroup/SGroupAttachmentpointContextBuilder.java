/*
 * Fluent builder that collects the seven inputs of an SGroupAttachmentpointContext and creates the
 * context once all are present. Each setter only stores its argument and returns this builder, so
 * calls may come in any order and a repeated call overwrites the earlier value. The builder keeps
 * its values after creation, so it can produce further contexts sharing the same objects.
 */
package beldetia.marvin.paint.internal.atom.label.alternate.attachmentpoints.sgroup;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.struc.MoleculeGraph;

import com.google.common.base.Preconditions;

import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.util.List;

public class SGroupAttachmentpointContextBuilder {
    private Graphics2D graphics;
    private PaintSettings paintSettings;
    private MolPainterCommon common;
    private MolPainterTransformations transformations;
    private MoleculeGraph moleculeGraph;
    private Area atomArea;
    private List<Integer> attachmentPoints;


    public SGroupAttachmentpointContextBuilder setGraphics(Graphics2D graphics) {
        this.graphics = graphics;

        return this;
    }

    public SGroupAttachmentpointContextBuilder setPaintSettings(PaintSettings paintSettings) {
        this.paintSettings = paintSettings;

        return this;
    }


    public SGroupAttachmentpointContextBuilder setCommon(MolPainterCommon common) {
        this.common = common;

        return this;
    }

    public SGroupAttachmentpointContextBuilder setTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;

        return this;
    }

    public SGroupAttachmentpointContextBuilder setMoleculeGraph(MoleculeGraph moleculeGraph) {
        this.moleculeGraph = moleculeGraph;

        return this;
    }


    public SGroupAttachmentpointContextBuilder setAtomArea(Area atomArea) {
        this.atomArea = atomArea;


        return this;
    }

    /**
     * The list is held by reference, not copied, so changes made to it later show up in the copies
     * the context's getter returns.
     */
    public SGroupAttachmentpointContextBuilder setAttachmentPoints(List<Integer> attachmentPoints) {
        this.attachmentPoints = attachmentPoints;

        return this;
    }

    /**
     * Each field is checked with Guava Preconditions in declaration order, so a missing setter
     * call fails here with a NullPointerException whose message names the first absent field.
     */
    public SGroupAttachmentpointContext createSGroupAttachmentpointContext() {
        Preconditions.checkNotNull(graphics, "graphics must be not null!");
        Preconditions.checkNotNull(paintSettings, "paintSettings must be not null!");
        Preconditions.checkNotNull(common, "common must be not null!");
        Preconditions.checkNotNull(transformations, "transformations must be not null!");
        Preconditions.checkNotNull(moleculeGraph, "moleculeGraph must be not null!");
        Preconditions.checkNotNull(atomArea, "atomArea must be not null!");
        Preconditions.checkNotNull(attachmentPoints, "attachmentPoints must be not null!");


        return new SGroupAttachmentpointContext(graphics, paintSettings, common, transformations, moleculeGraph, atomArea, attachmentPoints);
    }
}
