/*
 * Builds a stretch-bend component for an angle from the bond and angle components the molecule
 * already holds, adding only its own two constants. getComponent locates the two bond internal
 * coordinates of the angle. It copies their rest lengths from the bond components in group 100 and
 * the rest angle from the angle components in group 101, so those groups must be filled before it
 * runs. Each call replaces the sbc field with a new component.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinateSystem;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.marvin.modelling.mm.mmff94.AngleComponent;
import beldetia.marvin.modelling.mm.mmff94.BondComponent;
import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.MMFFComponent;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.StretchBendComponent;

import java.io.IOException;

/**
 * This class provides extra stretch-bend parameters.
 * <p/>
 * Parameters are provided based on the parameters of the bonds and angles
 * associated with.
 */
@Deprecated
public class ExtraStretchBendParameters implements FFComponentProvider {

    /**
     * i, j and k are only kept for their accessors; getComponent does not read them.
     */
    private int i, j, k;
    private double kbaIJK, kbaKJI;
    /**
     * Holds the last component built, and each getComponent call overwrites it.
     */
    private StretchBendComponent sbc;

    public int getI() {
        return i;
    }


    public void setI(int i) {
        this.i = i;
    }

    public int getJ() {
        return j;
    }

    public void setJ(int j) {
        this.j = j;
    }

    public int getK() {
        return k;
    }

    public void setK(int k) {
        this.k = k;
    }

    public double getKbaIJK() {
        return kbaIJK;
    }

    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }

    public double getKbaKJI() {
        return kbaKJI;
    }

    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }

    /**
     * Returns stretch-bend component of an angle.
     *
     * @param q      angle coordinate.
     * @param mol    molecule.
     * @return stretch-bend component.
     */
    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
        sbc = new StretchBendComponent();
        int[] ai = q.getAtomIndeces();
        // The two bonds of angle i-j-k, each containing the central atom ai[1].
        int[] ij = {ai[0], ai[1]};
        int[] kj = {ai[1], ai[2]};

        InternalCoordinate[] intcoord = new InternalCoordinate[3];
        // Bond coordinates are fetched by key from the molecule's internal coordinate map, so the
        // component uses the same coordinate objects as the bond terms. The array order is bond
        // i-j, bond k-j, then the angle.
        intcoord[0] = ((InternalCoordinate) mol.getIntCoordSystem().getInternalCoordinateHashMap().get(
            InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(q.getCartesianCoordinates(), ij))));
        intcoord[1] = ((InternalCoordinate) mol.getIntCoordSystem().getInternalCoordinateHashMap().get(
            InternalCoordinateSystem.getKeyForInternalCoordinate(new Internals.InternalBondLength(q.getCartesianCoordinates(), kj))));
        intcoord[2] = q;
        sbc.setInternalCoordinates(intcoord);

        // Rest lengths stay 0 if no bond component matches.
        double rij = 0, rkj = 0;
        // 100: bond components
        MMFFComponent[] bonds = mol.getMMFFCompArray(100);
        int[][] bondsIdx = mol.getMMFFCompIndeces(100);
        for (int i = 0; i < bonds.length; i++) {
            int idx0 = bondsIdx[i][0];
            int idx1 = bondsIdx[i][1];
            // Pairs match in either atom order, and the scan does not stop, so a later match
            // overrides an earlier one.
            if ((ij[0] == idx0 && ij[1] == idx1) || (ij[0] == idx1 && ij[1] == idx0)) {
                rij = ((BondComponent) bonds[i]).getR0();
            }
            if ((kj[0] == idx0 && kj[1] == idx1) || (kj[0] == idx1 && kj[1] == idx0)) {
                rkj = ((BondComponent) bonds[i]).getR0();
            }
        }
        sbc.setRij0(rij);
        sbc.setRkj0(rkj);

        // 101: angle components
        MMFFComponent[] angles = mol.getMMFFCompArray(101);
        int[][] anglesIdx = mol.getMMFFCompIndeces(101);
        for (int i = 0; i < angles.length; i++) {
            int[] idx = anglesIdx[i];
            // An angle matches when the centre atoms agree and the end atoms agree in either
            // order; with no match, theta0 keeps the new component's initial value.
            if (ai[1] == idx[1] &&
                ((ai[0] == idx[0] && ai[2] == idx[2]) ||
                    (ai[0] == idx[2] && ai[2] == idx[0])))
                sbc.setTheta0(((AngleComponent) angles[i]).getTheta0());
        }
        sbc.setKbaIJK(kbaIJK);
        sbc.setKbaKJI(kbaKJI);
        return sbc;
    }

    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) throws IOException {
        return null; // TODO: not implemented
    }

    public double[] getOptimalValues() {
        return null; // TODO: not implemented
    }

}
