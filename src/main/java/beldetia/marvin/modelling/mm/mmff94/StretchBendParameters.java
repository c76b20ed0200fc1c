/*
 * Holds one stretch-bend parameter record (type, three atom types, two force constants) and turns
 * it into a StretchBendComponent for an angle coordinate. getComponent looks up the molecule's
 * existing bond components (code 100) and angle components (code 101) for the same atoms. It
 * copies their reference lengths and reference angle, together with this record's constants, into
 * a new component. getOptimalValues reads back from the most recently built component, so
 * getComponent must have run first.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class StretchBendParameters extends MultipleFFComponentProvider implements FFComponentProvider{
    protected int sbt;
    private int i,j,k;
    private double kbaIJK,kbaKJI;
    private String source;

    private StretchBendComponent sbc;

    public int getSbt() {
        return sbt;
    }

    public void setSbt(int sbt) {
        this.sbt = sbt;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
        // Each call replaces sbc, so a record shared by several angles reports only its latest
        // component in getOptimalValues.
        sbc = new StretchBendComponent();
        //get the indeces from the angle component
        int idx[] = q.getAtomIndeces();
        //get the corresponding bond components
        BondComponent bonds[] = getBondComps(mol,idx);
        //get the corresponding angle component
        AngleComponent angle = getAngleComp(mol,idx);
        //set bonds and angle
        sbc.setComponents(bonds,angle);
        //create a new InternalCoordinate array
        InternalCoordinate[] intcoord = new InternalCoordinate[3];
        // The slot order is bond i-j, bond j-k, then the angle. This matches the order in which
        // StretchBendComponent.getEnergy fills its B-matrix lines.
        intcoord[0] = bonds[0].getInternalCoordinates()[0];
        intcoord[1] = bonds[1].getInternalCoordinates()[0];
        intcoord[2] = q;
        //set InternalCoordinate[]
        sbc.setInternalCoordinates(intcoord);
        //set Rij0 and RKj0
        sbc.setRij0(bonds[0].getR0());
        sbc.setRkj0(bonds[1].getR0());
        //set Theta0
        sbc.setTheta0(angle.getTheta0());
        //set kBaIJK and kBaKJI
        sbc.setKbaIJK(getKbaIJK());
        sbc.setKbaKJI(getKbaKJI());
        return sbc;
    }

    /**
     * Finds bond i-j for slot 0 and bond j-k for slot 1, each matched in either direction, and
     * returns once both are filled. For example, with idx {4,2,7}, a bond stored as (2,4) fills
     * slot 0 and a bond stored as (7,2) fills slot 1. If either bond is absent, the method throws
     * IllegalArgumentException.
     */
    private BondComponent[] getBondComps(MMFFMolecule mol, int idx[]) {
        BondComponent bondsComp[] = new BondComponent[2];
        MMFFComponent[] bonds = mol.getMMFFCompArray(100);
        int[][] bondsIdx = mol.getMMFFCompIndeces(100);
        for(int i=0;i<bonds.length;i++){
            int idx0 = bondsIdx[i][0];
            int idx1 = bondsIdx[i][1];
            if((idx[0] == idx0 && idx[1] == idx1) || (idx[0] == idx1 && idx[1] == idx0)){
                bondsComp[0] = (BondComponent)bonds[i];
                if(bondsComp[1] != null)
                    return bondsComp;
            }
            if((idx[1] == idx0 && idx[2] == idx1) || (idx[1] == idx1 && idx[2] == idx0)){
                bondsComp[1] = (BondComponent)bonds[i];
                if(bondsComp[0] != null)
                    return bondsComp;
            }
        }
        throw new IllegalArgumentException();
    }

    private AngleComponent getAngleComp(MMFFMolecule mol, int idx[]) {
        MMFFComponent[] angles = mol.getMMFFCompArray(101);
        int[][] anglesIdx = mol.getMMFFCompIndeces(101);
        for(int i=0;i<angles.length;i++){
            // The central atom must match exactly, while the outer atoms may come in either order.
            // For example, a stored angle (7,2,4) matches idx {4,2,7}.
            if(idx[1] == anglesIdx[i][1]){
                if((idx[0] == anglesIdx[i][0] && idx[2] == anglesIdx[i][2]) || (idx[0] == anglesIdx[i][2] && idx[2] == anglesIdx[i][0])){
                    return (AngleComponent)angles[i];
                }
            }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public double[] getOptimalValues() {
        // The values come in the same order as the internal coordinates: r_ij0, r_kj0, then
        // theta0.
        double optVal[] = new double[3];
        optVal[0] = sbc.getRij0();
        optVal[1] = sbc.getRkj0();
        optVal[2] = sbc.getTheta0();
        return optVal;
    }
}
