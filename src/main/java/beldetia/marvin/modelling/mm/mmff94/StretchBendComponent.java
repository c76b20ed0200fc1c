package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * Represents Stretch-Bend component.
 */
public class StretchBendComponent extends MMFFComponent {
    /**
     * Stretch-Bend parameter of the i-j-k atom set.
     */
    private double kbaIJK;

    /**
     * Stretch-Bend parameter of the k-j-i atom set.
     */
    private double kbaKJI;

    /**
     * Reference bond of the Stretch-Bend.
     */
    private double rij0;

    /**
     * Reference bond of the Stretch-Bend.
     */
    private double rkj0;

    /**
     * Reference angle.
     */
    private double theta0;



    /**
     * bonds[0] is the i-j bond and bonds[1] the k-j bond. They are the molecule's own components,
     * so their current values are read live.
     */
    private BondComponent[] bonds;

    private AngleComponent angle;

    /**
     * Stretch-Bend stores InternalCoordinates.
     */
    private InternalCoordinate[] intcoord = new InternalCoordinate[3];

    /**
     * Values of the InternalCoordinates.
     */
    private double value0, value1, value2;

    /**
     * Returns kbaIJK value.
     * @return the kbaIJK
     */
    public double getKbaIJK() {
        return kbaIJK;
    }

    /**
     * Sets given parameter to the new kbaIJK value.
     * @param kbaIJK the kbaIJK to set
     */
    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }

    /**
     * Returns kbaKJI value.
     * @return the kbaKJI
     */
    public double getKbaKJI() {
        return kbaKJI;
    }

    /**
     * Sets to the given parameter the new kbaKJI value.
     * @param kbaKJI the kbaKJI to set
     */
    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }

    /**
     * Returns Rij0 value.
     * @return the rij0
     */
    public double getRij0() {
        return rij0;
    }

    /**
     * Sets referenc bond parameter to the given parameter.
     * @param rij0 the rij0 to set
     */
    public void setRij0(double rij0) {
        this.rij0 = rij0;
    }

    /**
     * Returns Rkj0 value.
     * @return the rkj0
     */
    public double getRkj0() {
        return rkj0;
    }

    /**
     * Sets referenc bond parameter to the given parameter.
     * @param rkj0 the rkj0 to set
     */
    public void setRkj0(double rkj0) {
        this.rkj0 = rkj0;
    }

    /**
     * Returns Theta0 value.
     * @return the theta0
     */
    public double getTheta0() {
        return theta0;
    }

    /**
     * Sets reference angle parameter to the given parameter.
     * @param theta0 the theta0 to set
     */
    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    /**
     * Returns the InternalCoordinate array of m (=3).
     * @return the intcoord
     */
    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    /**
     * Stores new InternalCoordinates.
     * @param intcoord the intcoord to set
     */
    public void setInternalCoordinates(InternalCoordinate[] intcoord) {
        this.intcoord = intcoord;
        // This resets the B-matrix lines to three slots, one per internal coordinate, in intcoord
        // order. getEnergy fills them.
        bMatrixLine = new InternalCoordinate.BMatrixLine[3];
    }


    /**
     * Sets the Bond and Angle.
     * @param bonds BondComponent[]
     * @param angle AngleComponent
     */
    public void setComponents(BondComponent[] bonds, AngleComponent angle) {
        this.bonds = bonds;
        this.angle = angle;
    }
    /* (non-Javadoc)
     * @see beldetia.marvin.modelling.mm.mmff94.MMFFComponent#getDerivative()
     */
    @Override
    public double[] getDerivative() {
        // This uses value0..value2 as cached by the last getEnergy call, so call getEnergy after
        // the geometry changes.
        return function.corrStretchBendDer(kbaIJK, kbaKJI, value0, rij0, value1, rkj0, value2, theta0);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modelling.mm.mmff94.MMFFComponent#getSecDerivative()
     */
    @Override
    public double getSecDerivative() {
        // The result is constant and does not depend on geometry.
        return 1.0;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modelling.mm.mmff94.MMFFComponent#getEnergy()
     */
    @Override
    public double getEnergy() {
        //update values

        value0 = bonds[0].value;
        // Values are copied from the bond and angle components, so those must already hold current
        // values.
        value1 = bonds[1].value;
        value2 = angle.value;

        bMatrixLine[0] = bonds[0].getBMatrixLine()[0];
        bMatrixLine[1] = bonds[1].getBMatrixLine()[0];
        bMatrixLine[2] = angle.getBMatrixLine()[0];

        return function.corrStretchBend(kbaIJK, kbaKJI, value0, rij0, value1, rkj0, value2, theta0);
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.modelling.mm.mmff94.MMFFComponent#getType()
     */
    @Override
    public int getType() {
        // The type code is 102, following bonds (100) and angles (101) as used in
        // getMMFFCompArray.
        return 102;
    }

    /**
     * You can create a readable output using this method.
     * @return the output in String format
     */
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer("Stretch-bend: ");
        // The atom order i, j, k is taken from the angle coordinate at index 2.
        int[] idx = intcoord[2].getAtomIndeces();
        sb.append(idx[0] + " " + idx[1] + " " + idx[2] + " = ");
        sb.append("{"+df.format(intcoord[0].getValue())+"; ");
        sb.append(df.format(intcoord[1].getValue())+"; ");
        // Angles are held in radians and printed in degrees.
        sb.append(df.format(Math.toDegrees(intcoord[2].getValue()))+"}; ");
        sb.append("Eq.: {" + df.format(rij0)+"; "+df.format(rkj0)+"; "+df.format(Math.toDegrees(theta0))+"}; ");
        sb.append("k: {" + df.format(kbaIJK)+"; "+df.format(kbaKJI)+"}; ");
        // getEnergy also refreshes the cached values and B-matrix lines as a side effect.
        sb.append("E: "+df.format(getEnergy()));
        return sb.toString();
    }
}
