/*
 * Picks, from one fixed decorator list, those whose isApplicableTo accepts the given bond.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The decorators that apply to a bond.
 */
public final class BondDecoratorFactory {

    /**
     * The list is immutable and shared by all calls, and it holds only the order decorator.
     */
    private static final List<BondDecorator> DECORATORS = Collections.singletonList(new BondOrderDecorator());

    private BondDecoratorFactory() {
    }

    public static List<BondDecorator> getDecoratorsFor(MolBond bond) {
        // Each call returns a new list, which is empty when no decorator applies, so callers may
        // change it.
        List<BondDecorator> list = new ArrayList<>();
        for (BondDecorator d : DECORATORS) {
            if (d.isApplicableTo(bond)) {
                list.add(d);
            }
        }
        return list;
    }
}
