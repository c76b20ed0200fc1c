/*
 * Holds one parsed angle parameter record and turns it into an energy component for a given
 * internal coordinate. getComponent picks a linear-angle term when the equilibrium angle lies
 * within 0.001 rad of pi, and a normal angle-bending term otherwise. When the coordinate's type
 * does not fit the chosen term, it builds a new coordinate over the same atoms. It swaps that
 * coordinate into the molecule's internal coordinate system, so the system and the component share
 * one object.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.linalg.internals.Internals;

public class AngleParameters
    extends MultipleFFComponentProvider
    implements FFComponentProvider{

    private int at;
    private int i;
    private int j;
    private int k;
    private double ka;
    private double theta0;
    private String source;
    private String smiles;
    
    public int getAt(){
        return at;
    }
    
    public void setAt(int at){
        this.at = at;
    }
    
    public int getI(){
        return this.i;
    }
    
    public void setI(int i){
        this.i = i;
    }    
    
    public int getJ(){
        return this.j;
    }
    
    public void setJ(int j){
        this.j = j;
    } 
    
    public int getK(){
        return this.k;
    }
    
    public void setK(int k){
        this.k = k;
    }   
    
    public double getKa(){
        return this.ka;
    }
    
    public void setKa(double ka){
        this.ka = ka;
    }
    
    public double getTheta0(){
        return this.theta0;
    }
    
    public void setTheta0(double theta0){
        this.theta0 = theta0;
    }	
    
    public String getSource(){
        return this.source;
    }
    
    public void setSource(String source){
        this.source = source;
    }
    
    public String getSmiles(){
        return this.smiles;
    }
    
    public void setSmiles(String smiles){
        this.smiles = smiles;
    }
    
    @Deprecated
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates){
        return null;
    }

    @Override
    public MMFFComponent getComponent(InternalCoordinate q, 
                                     MMFFMolecule mol){
        // Example: theta0 of 179.95 degrees is 3.14072 rad, which is 0.00087 from pi and below
        // eps, so the linear term is chosen.
        double eps = 0.001;
        // a (nearly) linear equilibrium angle needs the linear angle term
        if(getOptimalValues()[0] < Math.PI + eps && 
           getOptimalValues()[0] > Math.PI - eps){
            LinearAngleComponent lac = new LinearAngleComponent();
            // The linear term receives only the force constant; no equilibrium angle is passed to
            // it.
            lac.setKa(this.ka);
            if(q.getType() == 2){                
                // A type-2 coordinate is rebuilt as a cosine-angle coordinate from the same
                // Cartesian coordinates and atom indices, then replaces the old one in the
                // coordinate system.
                InternalCoordinate ic = new Internals.InternalCosAngle(q.getCartesianCoordinates(), 
                                            q.getAtomIndeces());
                mol.getIntCoordSystem().replaceInternalCoordinate(q, ic);
                lac.setInternalCoordinate(ic);
            }
            else
                lac.setInternalCoordinate(q);
                
            return lac;
        }
        
        AngleComponent ac = new AngleComponent();
        ac.setKa(this.ka);
        ac.setTheta0(getOptimalValues()[0]);
        // The reverse case: a type-6 coordinate is rebuilt as a plain bond-angle coordinate before
        // the normal angle term uses it.
        if(q.getType() == 6){
            InternalCoordinate ic = new Internals.InternalBondAngle(q.getCartesianCoordinates(), 
                                            q.getAtomIndeces());
            mol.getIntCoordSystem().replaceInternalCoordinate(q, ic);
            ac.setInternalCoordinate(ic);
        }
        else
            ac.setInternalCoordinate(q);
        return ac;
    }

    @Override
    public double[] getOptimalValues(){
        // A new array is returned on each call, so callers can change it without touching theta0.
        double[] optVal = {theta0};
        return optVal;
    }
}
