/*
 * Draws a bond between two amino acid superatoms as a SingleBond with the line shape the selector
 * picks.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.factory;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.BondRepresentation;
import beldetia.marvin.paint.internal.graphicselement.bond.representation.SingleBond;
import beldetia.marvin.paint.internal.graphicselement.bond.shape.ShapeCalculatorSelector;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.MolBond;

/**
 * Peptide bonds between two amino acid superatoms: one plain line.
 */
public class TemporalPeptideBondFactory implements BondRepresentationFactory {

    @Override
    public boolean isSupported(MolBond bond) {
        // Both ends must be SgroupAtom instances whose sgroup is an AminoAcidSgroup. The bond type
        // is not checked, so a bond of any type between two such atoms matches.
        return bond.getAtom1() instanceof SgroupAtom && bond.getAtom2() instanceof SgroupAtom
                && ((SgroupAtom) bond.getAtom1()).getSgroup() instanceof AminoAcidSgroup
                && ((SgroupAtom) bond.getAtom2()).getSgroup() instanceof AminoAcidSgroup;
    }

    @Override
    public BondRepresentation newInstance(MolBond bond, BondConfigurer configuration) {
        // This is the same construction as SingleBondFactory, so the bond's own flags still choose
        // the line shape.
        return new SingleBond(bond, configuration, ShapeCalculatorSelector.getInstance().selectCalculatorFor(bond));
    }
}
