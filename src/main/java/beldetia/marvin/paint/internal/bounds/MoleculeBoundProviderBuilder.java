/*
 * Builds a MoleculeBoundProvider from shared painter settings and transformations. Both start as
 * fresh default instances and can be replaced through the with- methods. Each build call creates a
 * new AtomLabeller and ExtraLabelCalculator from whatever settings are current at that moment.
 */
package beldetia.marvin.paint.internal.bounds;

import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.paint.internal.MolPainterTransformations;

public class MoleculeBoundProviderBuilder {
    private MolPainterCommon common = new MolPainterCommon();
    private MolPainterTransformations transformations = new MolPainterTransformations();
    private AtomLabeller atomLabeller;
    private ExtraLabelCalculator extraLabelCalculator;

    public MoleculeBoundProviderBuilder withMolPainterCommon(MolPainterCommon common) {
        this.common = common;

        return this;
    }

    public MoleculeBoundProviderBuilder withTransformations(MolPainterTransformations transformations) {
        this.transformations = transformations;

        return this;
    }

    /**
     * The labeller and calculator fields are overwritten on every call, so providers built earlier
     * keep their own helpers, while all of them share the same common and transformations objects.
     */
    public MoleculeBoundProvider build() {
        atomLabeller = new AtomLabeller(common);
        extraLabelCalculator = new ExtraLabelCalculator(common, transformations);

        return new DefaultMoleculeBoundProvider(common, transformations, atomLabeller, extraLabelCalculator);
    }
}
