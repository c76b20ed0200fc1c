package beldetia.calculations.clean;

import java.util.HashSet;
import java.util.Set;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;

import beldetia.calculations.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

/**
 * Cleans the coordinates of a structure. In 2D the structure is laid out in the plane (by CDK's structure diagram
 * generator), keeping its stereo with wedges; fixed atoms keep their places.
 */
public final class Cleaner {

    private Cleaner() {
    }

    public static void clean(MoleculeGraph mol, int dim) {
        clean(mol, dim, null);
    }

    public static void clean(MoleculeGraph mol, int dim, String opts) {
        partialClean(mol, dim, null, opts);
    }

    /**
     * Cleans the structure, keeping the given atoms (indices) in place.
     */
    public static void partialClean(MoleculeGraph mol, int dim, int[] fixed, String opts) {
        if (dim != 2) {
            throw new IllegalArgumentException("Cleaning in " + dim + "D is not supported");
        }
        if (mol.getAtomCount() == 0) {
            mol.setDim(2);
            return;
        }
        IAtomContainer ac = CdkConverter.toCdk(mol);
        Set<IAtom> afix = new HashSet<>();
        Set<IBond> bfix = new HashSet<>();
        if (fixed != null && fixed.length > 0 && mol.getDim() != 0) {
            for (int i : fixed) {
                MolAtom a = mol.getAtom(i);
                IAtom c = ac.getAtom(i);
                c.setPoint2d(new javax.vecmath.Point2d(a.getX(), a.getY()));
                afix.add(c);
            }
            for (IBond b : ac.bonds()) {
                if (afix.contains(b.getBegin()) && afix.contains(b.getEnd())) {
                    bfix.add(b);
                }
            }
        }
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        try {
            sdg.setMolecule(ac, false, afix, bfix);
            sdg.generateCoordinates();
        } catch (CDKException e) {
            throw new IllegalStateException("2D cleaning failed: " + e.getMessage(), e);
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setXYZ(ac.getAtom(i).getPoint2d().x, ac.getAtom(i).getPoint2d().y, 0);
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            IBond.Stereo s = ac.getBond(i).getStereo();
            if (s == IBond.Stereo.UP_INVERTED || s == IBond.Stereo.DOWN_INVERTED) {
                b.swap();
            }
            b.setStereo1(s == IBond.Stereo.UP || s == IBond.Stereo.UP_INVERTED ? StereoConstants.UP
                    : s == IBond.Stereo.DOWN || s == IBond.Stereo.DOWN_INVERTED ? StereoConstants.DOWN
                    : s == IBond.Stereo.UP_OR_DOWN ? StereoConstants.WAVY : 0);
        }
        mol.setDim(2);
    }
}
