/*
 * Holds one angle-bending energy term: a force constant, an equilibrium angle and a single
 * internal coordinate, evaluated through the inherited function object. setInternalCoordinate must
 * come first, since it allocates the one-slot bMatrixLine array. getEnergy reads the current angle
 * and its B-matrix line and caches both. getDerivative uses the cached angle, so it reflects the
 * current geometry only after getEnergy has run.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class AngleComponent extends MMFFComponent{

    private double ka;
    private double theta0;    
    private InternalCoordinate[] intcoord = new InternalCoordinate[1];
    /**
     * Angle captured by the last getEnergy call; getDerivative reads this copy, not the
     * coordinate.
     */
    double value;
    
    public double getKa(){
        return ka;
    }
    
    public void setKa(double ka){
        this.ka = ka;
    }
    
    public double getTheta0(){
        return theta0;
    }
    
    public void setTheta0(double theta0){
        this.theta0 = theta0;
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
        double[] der = {function.angleBendingDer(ka, value, theta0)};
        return der;
    }

    @Override
    public double getSecDerivative(){
        // Unlike getDerivative, this reads the live coordinate value, so it does not depend on a
        // prior getEnergy call.
        return function.angleBendingSecDer(ka, intcoord[0].getValue(), theta0);
    }
    
    @Override
    public double getEnergy(){
        value = intcoord[0].getValue();
        bMatrixLine[0] = intcoord[0].getBMatrixLine();
        return function.angleBending(ka, value, theta0);
    }

    @Override
    public int getType(){
        return 101;
    }
    
    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer("Angle: ");
        int[] idx = intcoord[0].getAtomIndeces();
        sb.append(idx[0]+" "+idx[1]+" "+idx[2]+" = ");
        // Angles are held in radians, because AngleHashMap converts theta0 from degrees on import,
        // and are shown here in degrees.
        sb.append(df.format(Math.toDegrees(intcoord[0].getValue()))+"; ");
        sb.append("Eq.angle: "+df.format(Math.toDegrees(theta0))+"; ");
        sb.append("ka: "+df.format(ka)+"; ");
        // Calling getEnergy here also refreshes the cached value and B-matrix line as a side
        // effect.
        sb.append("E: "+df.format(getEnergy()));
        return sb.toString();
    }
}
