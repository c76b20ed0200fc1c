/*
 * Holds one linear-angle bending term: a force constant ka and one internal coordinate whose value
 * and B matrix line getEnergy caches. getDerivative works from that cached value, so getEnergy
 * must run after each coordinate change and before getDerivative or the inherited addGradient,
 * which also reads the cached B matrix line.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class LinearAngleComponent extends MMFFComponent{
    
    // force constant of the linear angle bending
    private double ka;
    private InternalCoordinate[] intcoord=new InternalCoordinate[1];
    private double value;
    
    public double getKa() {
        return ka;
    }
    
    public void setKa(double ka) {
        this.ka = ka;
    }
    
    public InternalCoordinate[] getInternalCoordinates(){
        return intcoord;
    }
    
    public void setInternalCoordinate(InternalCoordinate intcoord){
        this.intcoord[0]=intcoord;
        // The one-slot B matrix array stays empty until getEnergy fills it.
        bMatrixLine =new InternalCoordinate.BMatrixLine[1];
    }
    
    public double[] getDerivative() {
        double der[] = {function.angleBendingLinearDer(ka, value)};
        return der;
    }
    
    public double getSecDerivative() {
        return function.angleBendingLinearSecDer();
    }
    
    public double getEnergy() {
        value=intcoord[0].getValue();
        bMatrixLine[0]=intcoord[0].getBMatrixLine();
        return function.angleBendingLinear(ka, value);
    }
    
    public int getType(){
        return MMFF94.ANGLE_BENDING;
    }
    
    public String toString(){
        StringBuffer sb=new StringBuffer("Linear Angle: ");
        int[] idx=intcoord[0].getAtomIndeces();
        sb.append(idx[0] + " " + idx[1] + " " + idx[2] + " = ");
        // The coordinate value goes through acos before conversion to degrees; the getEnergy call
        // below refreshes the cached value.
        sb.append(df.format(Math.toDegrees(Math.acos(intcoord[0].getValue())))+"; ");
        sb.append("ka: "+df.format(ka)+"; ");
        sb.append("E: "+df.format(getEnergy()));
        return sb.toString();
    }
}
