/*
 * Evaluates a piecewise pair potential in the distance r, together with its first and second
 * derivatives. Above w2 it is a 12-6 Lennard-Jones form with well depth d0 at r0, giving -d0 at r
 * = r0. Between w1 and w2 it is a cubic polynomial in r, and at or below w1 a quadratic with no
 * linear term. Call init first and setR next, and only then the getters; test checks that value
 * and derivatives agree at w1 and w2.
 */
package beldetia.marvin.modelling.mm;

/**
 * A force field term, used to scale down Vdw in proximity
 */
public class ProxScaledVdw {
    
    private double r0;
    private double d0;
    private double w1;
    private double w2;
    private double r06;
    private double r;
    private double r6;
    private double w22;
    private double w24;
    private double w26;
    private double w214_w1_w2;
    private double w12;
    
    public void init(double r0, double d0){
        // Default switching distances are w1 = 0.2 and w2 = 0.5.
        init(r0,d0,0.2,0.5);
    }
    public void init(double r0, double d0, double w1, double w2){
        this.r0 = r0;
        this.d0 = d0;
        this.w1 = w1;
        this.w2 = w2;
        
        // r06 = r0^6, obtained by cubing and then squaring.
        r06 = r0*r0*r0;
        r06 *= r06;
        
         w22 = w2*w2;
        w24 = w22*w22;
        w26 = w24*w22;
         // w214 = w2^14; the G and H denominators use w2^14*(w1+w2), times (w1-w2) for G.
         double w214 = w26*w24*w24;
        
        w214_w1_w2 = w214*(w1+w2);
        
         w12 = w1*w1;
    }
    
    
    public void setR(double r){
        this.r = r;
        // Caches r^6 for the F branch.
        r6 = r*r*r;
        r6 *= r6;
    }
    
    
    private double ddF(){
        return 12*d0*r06*(-7*r6+13*r06)/(r6*r6* r * r);
    }
    private double dF(){
        // Zero at r = r0, the well minimum.
        return 12*d0*r06*(r6-r06)/(r6*r6* r);
    }
    private double F(){
        double f = 0.0;
        // rho6 = (r/r0)^6, so f = d0*(r0/r)^12 - 2*d0*(r0/r)^6.
        double rho6 = r6/r06;
        double rho12 = rho6*rho6;
        f = d0/rho12 - 2*d0/rho6;
        return f;
    }
    
    
    private double ddG(){
        final double d = (w1-w2)*w214_w1_w2;
      return 12*d0*     r06*
     (w26* (-7* w12+ (16*r-9*w2)*w2)
         +r06*(13*w12 +w2 * (-28* r+15* w2)))
      /d;
    }
    private double dG(){
        return 12*d0*r06*(2* w12 * w2 * (-7*r06+4*w26)
                    +r*r*(-14*r06*w2+8*w26*w2)
                    +r*(-7*w12*w26-9*w22*w26+r06*(13*w12+15*w22)))/((w1-w2)*w214_w1_w2);
    }
    private double G(){
        return d0*r06*(8*w24*w24*(7*w12-3*w22)+r06*(-91*w12*w22+35*w24)
                +24*r*w12*w2*(7*r06-4*w26)+8*r*r*r*(7*r06*w2-4*w26*w2)
                +6*r*r*(7*w12*w26+9*w24*w24-r06*(13*w12+15*w22)))/(w214_w1_w2*(-w1+w2));
    }
    
    
    private double ddH(){
        return 12*d0*r06*(r06*(13*w1 -15* w2)+w26*(-7*w1+9*w2))/w214_w1_w2;
    }
    private double dH(){
        return 12*d0*r*r06*(r06*(13*w1 -15* w2)+w26*(-7*w1+9*w2))/w214_w1_w2;
    }
    private double H(){
        return d0*r06*(6*r*r*(r06*(13*w1 -15* w2)+w26*(-7*w1+9*w2))+w2*(-7*r06*(8*w12-5*w1*w2-5*w22)-8*w26*(-4*w12 +3*w1*w2+3*w22)))/w214_w1_w2;
    }
    
    
    public double getSecDer(){
        // The three ranges cover every non-NaN r, so the exception is reached only when r, w1 or
        // w2 is NaN.
        if(r>w2){
            return ddF();
        }
        if(r<=w2 && r>w1){
            return ddG();
        }
        if(r<=w1){
            return ddH();
        }
        throw new UnsupportedOperationException("Value out of range: "+r+" "+w1+" "+w2);
    }
    
    public double getDer(){
        if(r>w2){
            return dF();
        }
        if(r<=w2 && r>w1){
            return dG();
        }
        if(r<=w1){
            return dH();
        }
        throw new UnsupportedOperationException("Value out of range: "+r+" "+w1+" "+w2);
    }
    
    public double getValue(){
        if(r>w2){
            return F();
        }
        if(r<=w2 && r>w1){
            return G();
        }
        if(r<=w1){
            return H();
        }
        throw new UnsupportedOperationException("Value out of range: "+r+" "+w1+" "+w2);
    }
    
    private void equals(double a, double b){
        final double min = Math.min(a, b);
        final double max = Math.max(a, b);
        // Requires the two values to be within 3% of each other; for example, 1.0 and 1.02 pass
        // (ratio 0.98), while 1.0 and 1.05 throw (ratio about 0.952).
        if(min/max<0.97)
            throw new UnsupportedOperationException(a+" != "+b);
    }
    
    public void test(){
        // Evaluates both neighbouring pieces at each boundary to check that value, slope and
        // curvature are continuous.
        setR(w1);
        equals(H(), G());
        equals(dH(), dG());
        equals(ddH(), ddG());
        setR(w2);
        equals(F(), G());
        equals(dF(), dG());
        equals(ddF(), ddG());
    }
}
