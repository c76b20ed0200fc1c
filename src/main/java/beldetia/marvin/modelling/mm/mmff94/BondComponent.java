/*
 * Holds one bond-stretching energy term: force constant, equilibrium length, bond type and a
 * single internal coordinate, evaluated through the inherited function object.
 * setInternalCoordinate must come first, since it allocates the one-slot bMatrixLine array.
 * getEnergy caches the current bond length and B-matrix line. getDerivative uses that cached
 * length, so it must follow getEnergy to reflect the current geometry.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class BondComponent
    extends MMFFComponent{

    private double kb;
    private double r0;
    private InternalCoordinate[] intcoord = new InternalCoordinate[1];    
    /**
     * Copied from the parameter record's BT field by BondParameters; it plays no part in the
     * energy.
     */
    private int bondType;
    /**
     * Bond length captured by the last getEnergy call and read by getDerivative.
     */
    double value;
    
    public int getBT(){
        return bondType;
    }
    
    public void setBT(int bondType){
        this.bondType = bondType;
    }
    
    public double getKb(){
        return kb;
    }

    public void setKb(double kb){
        this.kb = kb;
    }

    public double getR0(){
        return r0;
    }
    
    public void setR0(double r0){
        this.r0 = r0;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates(){
        return intcoord;
    }
    
    public void setInternalCoordinate(InternalCoordinate intcoord){
        this.intcoord[0] = intcoord;
        bMatrixLine = new InternalCoordinate.BMatrixLine[1];
    }

    @Override
    public double[] getDerivative(){
        double[] der = {function.bondStretchingDer(kb, value, r0)};
        return der;
    }

    @Override
    public double getSecDerivative(){
        // Reads the live coordinate value rather than the cached one.
        return function.bondStretchingSecDer(kb, intcoord[0].getValue(), r0);
    }
    
    @Override
    public double getEnergy(){
        value = intcoord[0].getValue();
        bMatrixLine[0] = intcoord[0].getBMatrixLine();
        return function.bondStretching(kb, value, r0);
    }
    
    @Override
    public int getType(){
        return 100;
    }
    
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer("Bond: ");
        int[] idx = intcoord[0].getAtomIndeces();
        sb.append(idx[0]+" "+idx[1]+" = ");
        sb.append(df.format(intcoord[0].getValue())+"; ");
        sb.append("Eq.bond: "+df.format(r0)+"; ");
        sb.append("kb: "+df.format(kb)+"; ");
        // getEnergy here also refreshes the cached length and B-matrix line.
        sb.append("E: "+df.format(getEnergy()));
        return sb.toString();
    }
}
