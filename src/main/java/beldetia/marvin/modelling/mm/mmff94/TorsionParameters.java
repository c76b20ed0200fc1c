/*
 * Holds one MMFF94 torsion parameter set and turns it into the torsion component of a dihedral
 * i-j-k-l. getComponent copies V1, V2 and V3 into a new TorsionComponent. It ties that component
 * to the dihedral and to the angle components of i-j-k and j-k-l, which it finds among the
 * components mol returns for 101. Those angle components must therefore exist before any torsion
 * is built.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 torsion parameters (V1, V2, V3) of torsion type tt between atom types i-j-k-l.
 */
public class TorsionParameters extends MultipleFFComponentProvider {

    int tt;
    private int i, j, k, l;
    private double v1, v2, v3;
    private String source;

    public void setTt(int tt) {
        this.tt = tt;
    }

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

    public int getL() {
        return l;
    }

    public void setL(int l) {
        this.l = l;
    }

    public void setV1(double v1) {
        this.v1 = v1;
    }

    public void setV2(double v2) {
        this.v2 = v2;
    }

    public void setV3(double v3) {
        this.v3 = v3;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The torsion component of the dihedral q; it also depends on the bond angles i-j-k and j-k-l,
     * taken from the angle components already built for mol.
     */
    @Override
    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
        int[] idx = q.getAtomIndeces();
        AngleComponent a1 = getAngleComp(mol, idx[0], idx[1], idx[2]);
        AngleComponent a2 = getAngleComp(mol, idx[1], idx[2], idx[3]);
        TorsionComponent tc = new TorsionComponent();
        tc.setV1(v1);
        tc.setV2(v2);
        tc.setV3(v3);
        // Coordinates go dihedral first, then angle i-j-k, then angle j-k-l, the same order as the
        // angle components set below.
        tc.setInternalCoordinates(new InternalCoordinate[]{q, a1.getInternalCoordinates()[0], a2.getInternalCoordinates()[0]});
        tc.setAngleComponents(new AngleComponent[]{a1, a2});
        return tc;
    }

    private AngleComponent getAngleComp(MMFFMolecule mol, int a, int b, int c) {
        MMFFComponent[] angles = mol.getMMFFCompArray(101);
        int[][] idx = mol.getMMFFCompIndeces(101);
        for (int n = 0; n < angles.length; n++) {
            // The central atom must equal b, but the end atoms may be stored in either order, so
            // a-b-c and c-b-a both match; the first match is returned.
            if (idx[n][1] == b && (idx[n][0] == a && idx[n][2] == c || idx[n][0] == c && idx[n][2] == a)) {
                return (AngleComponent) angles[n];
            }
        }
        // Thrown unchecked, with the three atom indices, when mol holds no such angle component.
        throw new IllegalArgumentException(a + " " + b + " " + c);
    }

    @Override
    public double[] getOptimalValues() {
        return new double[]{v1, v2, v3};
    }
}
