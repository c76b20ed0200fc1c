/*
 * Collects the three inputs of a GlobalPainterContext through chained setters and builds the
 * context once all three are present.
 */
package beldetia.marvin.paint.internal.context;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;

import com.google.common.base.Preconditions;

public class GlobalPainterContextBuilder {

    private MolPainterCommon common;
    private MolPainterTransformations transformations;
    private PaintSettings paintSettings;

    /**
     * Package-private; callers obtain a builder through GlobalPainterContext.builder().
     */
    GlobalPainterContextBuilder() {
    }

    public GlobalPainterContextBuilder setCommon(MolPainterCommon common) {
        this.common = common;
        return this;
    }
    
    public GlobalPainterContextBuilder setTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;
        return this;
    }
    
    public GlobalPainterContextBuilder setPaintSettings(PaintSettings paintSettings) {
        this.paintSettings = paintSettings;
        return this;
    }
    
    /**
     * Throws NullPointerException for the first missing input, checked in the order common,
     * transformations, paintSettings. The builder keeps its values afterwards, so it can create
     * further contexts from the same inputs.
     */
    public GlobalPainterContext createGlobalPainterContext() {
        Preconditions.checkNotNull(common, "'common' must be not null!");
        Preconditions.checkNotNull(transformations, "'transformations' must be not null!");
        Preconditions.checkNotNull(paintSettings, "'paintSettings' must be not null!");
        return new GlobalPainterContext(common, transformations, paintSettings);
    }
    
    
}
