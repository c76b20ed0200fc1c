package beldetia.calculations.cip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtomContainer;

import beldetia.calculations.clean.CdkConverter;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

/**
 * Calculates the CIP descriptors (R/S of stereo centres, E/Z of double bonds) of a structure by CDK's CIP rules,
 * and sets the chirality codes of its atoms ({@link MoleculeGraph#getChirality(int)}) from them.
 */
public final class CIPStereoCalculator {

    private CIPStereoCalculator() {
    }

    /**
     * Returns the R/S descriptor of each labelled atom and the E/Z descriptor of each labelled
     * double bond. It also overwrites the chirality code of every atom in mol, setting 0 where CDK
     * gives no R or S.
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(MoleculeGraph mol) {
        MoleculeGraph g = mol;
        // CDK is given a dearomatized clone, so the caller's structure keeps its aromatic bonds.
        // Indices of ac are read back as indices of mol, so the clone must keep the atom and bond
        // order.
        for (MolBond b : mol.getBondArray()) {
            if (b.getType() == MolBond.AROM) {
                g = mol.clone();
                g.dearomatize();
                break;
            }
        }
        IAtomContainer ac = CdkConverter.toCdk(g);
        CIPTool.label(ac);
        List<CIPStereoDescriptorIface> result = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            Object d = ac.getAtom(i).getProperty(CDKConstants.CIP_DESCRIPTOR);
            // Any label other than R or S, including none, gives code 0 and clears an earlier
            // code.
            int code = "R".equals(d) ? StereoConstants.CHIRALITY_R : "S".equals(d) ? StereoConstants.CHIRALITY_S : 0;
            mol.setChirality(i, code);
            if (code != 0) {
                result.add(new Descriptor(CIPStereoDescriptorIface.CIPType.CHIRALITY,
                        CIPStereoDescriptorIface.CIPValue.ChiralityStereoValue.valueOf((String) d), i));
            }
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            Object d = ac.getBond(i).getProperty(CDKConstants.CIP_DESCRIPTOR);
            if ("E".equals(d) || "Z".equals(d)) {
                MolBond b = mol.getBond(i);
                // The two parts are the atom indices of the double bond's ends.
                result.add(new Descriptor(CIPStereoDescriptorIface.CIPType.CISTRANS,
                        CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.valueOf((String) d),
                        mol.indexOf(b.getAtom1()), mol.indexOf(b.getAtom2())));
            }
        }
        return result;
    }

    private static final class Descriptor implements CIPStereoDescriptorIface {
        private final CIPType type;
        private final CIPValue value;
        private final StereoActivePart[] parts;

        Descriptor(CIPType type, CIPValue value, int... atoms) {
            this.type = type;
            this.value = value;
            this.parts = new StereoActivePart[atoms.length];
            for (int k = 0; k < atoms.length; k++) {
                // Copied into a local so that the lambda captures a fixed value.
                int atom = atoms[k];
                parts[k] = () -> atom;
            }
        }

        @Override
        public CIPType getType() {
            return type;
        }

        @Override
        public CIPValue getStereoValue() {
            return value;
        }

        @Override
        public StereoActivePart[] getStereoActiveParts() {
            return parts;
        }
    }
}
