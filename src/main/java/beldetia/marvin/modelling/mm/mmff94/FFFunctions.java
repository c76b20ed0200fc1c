/*
 * Evaluates MMFF-style energy terms and their derivatives for bonds, angles, stretch-bend,
 * out-of-plane, torsion, buffered van der Waals and electrostatics. It also provides cubic
 * replacements near 0°, 180° and 90°, cubic short-range forms, and a smoothing switch. Each energy
 * method saves intermediate values in instance fields, and the matching derivative methods read
 * those fields instead of recomputing. An energy call must therefore come directly before its
 * derivative calls with the same arguments on the same instance. Some fields are also shared
 * between terms, for example a0 to d1 and d_theta.
 */
package beldetia.marvin.modelling.mm.mmff94;

/**
 * Mathematical functions to calculate the force field energies, first and second derivatives from
 * the distances, angles and torsions.
 */
public class FFFunctions {
    /**
     * Cubic coefficient of angle bending, applied to the angle deviation in radians.
     */
    private final static double CB = -0.4; 
    private final static double CS = -2.0;
    private double d_r; //r-r0
    private double d_rr;//(r-r0)^2 
    private double Cd;
    private double CCd;
    private double d_theta; //Theta-Theta0
    /**
     * The angle limits are in radians, so every theta passed in must be in radians too.
     */
    private double angleLimit0 = 10*Math.PI/180;
    private double angleLimit180 = 170*Math.PI/180;
    private double linearAngleLimit = 170*Math.PI/180;
    private double a0,b0,c0,d0;
    private double a1,b1,c1,d1;
    private double d_rij;
    private double d_rkj;
    private double kdkd;
    /**
     * Reused for each stretch-bend derivative, so the array a caller receives is overwritten by
     * the next stretch-bend derivative call.
     */
    private double[] sBDer = new double[3];
    private double outOfPlaneLimit = 80*Math.PI/180;
    /**
     * Squared distance, in radians, between the out-of-plane limit and 90°.
     */
    private double piLimit = (Math.PI/2 - outOfPlaneLimit)*(Math.PI/2 - outOfPlaneLimit);
    private double q;
    private double r;
    private double r2, r4, r6, r7;
    private double Rij;
    private double Rij2, Rij4, Rij6, Rij7;
    private double rRij, rRij2, rRij6;
    private double rR, rR2;
    private double r7R, r7R2;
    private double X, Y;
    private double gamma;
    private double eps;
    private static final double DARAD=0.8;
    private static final double DAEPS=0.5;
    private double B;
    private final static char donor = 'D';
    private final static char acceptor = 'A';
    private double a, b, d;
    private double vdwSecDer;
    private double coulombE;
    private double r05;
    private double aC, bC, dC;
    private double secDerC;
    
    /**
     * Computes a quartic in d_r: 143.9325*(k/2)*d_r²*(1 - 2d_r + (7/3)d_r²). For example, d_r =
     * 0.1 gives Cd = -0.2 and CCd = 0.04, so the bracket is 0.8 + 0.0233 = 0.8233. Sets d_r, Cd
     * and CCd for the derivative methods.
     */
    public double bondStretching(double k_bond, double r, double r_eq)
    {
        d_r = r-r_eq; 
        d_rr = d_r*d_r; 
        Cd = -2.0*d_r;
        CCd = 4.0*d_rr;
        return 143.9325*(k_bond/2)*d_rr*(1.0+Cd+7.0/12.0*CCd);
    }
    
    public double bondStretchingDer(double k_bond, double r, double r_eq)
    {
        // Uses the d_r, Cd and CCd values left by bondStretching, so r and r_eq here have no
        // effect.
        return 143.9325*k_bond*d_r*(1.0+3.0/2.0*Cd+7.0/6.0*CCd);
    }
    
    public double bondStretchingSecDer(double k_bond, double r, double r_eq)
    {
        // Second derivative, k(1 - 6d_r + 14d_r²), also read from the cached Cd and CCd.
        return 143.9325*k_bond*(1.0+3.0*Cd+3.5*CCd);
    }
    
    public double angleBending(double k_angle, double theta, double theta_eq)
    {
        d_theta = theta-theta_eq;
        return 143.9325*(k_angle/2)*d_theta*d_theta*(1.0+CB*d_theta);
    }
    
    public double angleBendingDer(double k_angle, double theta, double theta_eq)
    {
        // Derivative of (k/2)dθ²(1+CB·dθ) with respect to theta, using the d_theta cached by
        // angleBending.
        return 143.9325*k_angle*d_theta*(1.0+3.0*CB/2.0*d_theta);
    }
    
    public double angleBendingSecDer(double k_angle, double theta, double theta_eq)
    {
        return 143.9325*k_angle*(1.0+2.0*3.0*CB/2.0*d_theta);
    }
    
    /**
     * Below 10° or above 170°, unless the equilibrium angle is itself 170° or more, the energy is
     * a cubic in d_theta. Expanding the coefficients at theta = limit gives (k/2)D²(1+CB·D) with D
     * = limit - theta_eq, and slope kD(1+1.5·CB·D). Both match angleBending, so the energy and its
     * slope stay continuous at the limit.
     */
    public double corrAngleBending(double k_angle, double theta, double theta_eq)
    {
        d_theta=theta-theta_eq;
        if ((theta<angleLimit0) && (theta_eq<linearAngleLimit))
        {
            a0 = k_angle/(angleLimit0*angleLimit0)*(theta_eq/3.0+CB*(angleLimit0-theta_eq)*theta_eq+CB/2.0*(angleLimit0-theta_eq)*(angleLimit0-theta_eq));
            b0 = 1/2.0*k_angle+3.0*CB/2.0*k_angle*(angleLimit0-theta_eq)-3.0*a0*(angleLimit0-theta_eq);
            c0 = (3.0*a0-3.0*CB/2.0*k_angle)*(angleLimit0-theta_eq)*(angleLimit0-theta_eq);
            d0 = (CB/2.0*k_angle-a0)*(angleLimit0-theta_eq)*(angleLimit0-theta_eq)*(angleLimit0-theta_eq);
            return  143.9325*(a0*d_theta*d_theta*d_theta+b0*d_theta*d_theta+c0*d_theta+d0);
        }
        else if ((theta>angleLimit180) && (theta_eq<linearAngleLimit))
        {
            a1 = k_angle/((Math.PI-angleLimit180)*(Math.PI-angleLimit180))*(-(Math.PI-theta_eq)/3.0-CB*(angleLimit180-theta_eq)*(Math.PI-theta_eq)+CB/2.0*(angleLimit180-theta_eq)*(angleLimit180-theta_eq));
            b1 = 1/2.0*k_angle+3.0*CB/2.0*k_angle*(angleLimit180-theta_eq)-3.0*a1*(angleLimit180-theta_eq);
            c1 = (3.0*a1-3.0*CB/2.0*k_angle)*(angleLimit180-theta_eq)*(angleLimit180-theta_eq);
            d1 = (CB/2.0*k_angle-a1)*(angleLimit180-theta_eq)*(angleLimit180-theta_eq)*(angleLimit180-theta_eq);
            return 143.9325*(a1*d_theta*d_theta*d_theta+b1*d_theta*d_theta+c1*d_theta+d1);
        }
        else 
            return angleBending(k_angle, theta, theta_eq);
    }
        
    /**
     * Relies on a0..c0, a1..c1 and d_theta set by corrAngleBending for the same theta; calling
     * corrStretchBend in between would overwrite them.
     */
    public double corrAngleBendingDer(double k_angle, double theta, double theta_eq)
    {
        if ((theta<angleLimit0) && (theta_eq<linearAngleLimit))
        {
            return 143.9325*(3*a0*d_theta*d_theta+2*b0*d_theta+c0);
        }
        else if ((theta>angleLimit180) && (theta_eq<linearAngleLimit))
        {
            return 143.9325*(3*a1*d_theta*d_theta+2*b1*d_theta+c1);
        }
        else 
            return angleBendingDer(k_angle, theta, theta_eq);
    }

    public double angleBendingLinear(double k_angle, double cos_theta)
    {
        // Energy written as a function of cos_theta; its derivative with respect to cos_theta is
        // the constant below and its second derivative is zero.
        return 143.9325*k_angle*(1+cos_theta);
    }
    
    public double angleBendingLinearDer(double k_angle, double cos_theta)
    {
        return 143.9325*k_angle;
    }
        
    public double angleBendingLinearSecDer()
    {
        return 0.0;
    }
    
    public double stretchBend(double k_baIJK, double k_baKJI, double rij, double rij_eq, double rkj, double rkj_eq, double theta, double theta_eq)
    {
        d_rij = rij-rij_eq;
        d_rkj = rkj-rkj_eq;
        d_theta = theta-theta_eq;
        // Shared prefactor that the derivative with respect to theta reads back.
        kdkd = 143.9325*(k_baIJK*d_rij+k_baKJI*d_rkj);
        return kdkd*d_theta;
    }
    
    /**
     * Returns partial derivatives with respect to rij, rkj and theta, using d_theta and kdkd from
     * the previous stretchBend or corrStretchBend call.
     */
    public double[] stretchBendDer(double k_baIJK, double k_baKJI, double rij, double rij_eq, double rkj, double rkj_eq, double theta, double theta_eq)
    {
        sBDer[0] = 143.9325*k_baIJK*d_theta;
        sBDer[1] = 143.9325*k_baKJI*d_theta;
        sBDer[2] = kdkd;
        return sBDer;
    }
         
    /**
     * Outside 10°–170° the deviation d_theta is replaced by a cubic in theta itself. At theta =
     * limit the cubic equals limit - theta_eq with slope 1, matching the plain form. Its slope
     * falls to 0 at theta = 0, and at theta = π for the upper piece, which factors as
     * 3a1(θ-π)(θ+π-2·limit).
     */
    public double corrStretchBend(double k_baIJK, double k_baKJI, double rij, double rij_eq, double rkj, double rkj_eq, double theta, double theta_eq)
    {
        d_rij = rij-rij_eq;
        d_rkj = rkj-rkj_eq;
        d_theta = theta-theta_eq;
        kdkd = 143.9325*(k_baIJK*d_rij+k_baKJI*d_rkj);
        if (theta<angleLimit0)
        {
            a0 = -1/(3*angleLimit0*angleLimit0);
            b0 = 1/angleLimit0;
            d0 = (angleLimit0-theta_eq)-2*angleLimit0/3;
            return  kdkd*(a0*theta*theta*theta+b0*theta*theta+d0); 
        }
        else if (theta>angleLimit180)
        {
            a1 = -1/(3*(angleLimit180-Math.PI)*(angleLimit180-Math.PI));
            b1 = -3*a1*angleLimit180;
            c1 = -3*a1*Math.PI*Math.PI+6*a1*Math.PI*angleLimit180;
            d1 = (angleLimit180-theta_eq)+2*a1*Math.pow(angleLimit180, 3)+3*a1*Math.PI*Math.PI*angleLimit180-6*a1*Math.PI*angleLimit180*angleLimit180;
            return  kdkd*(a1*theta*theta*theta+b1*theta*theta+c1*theta+d1);
        }
        else 
            return stretchBend(k_baIJK, k_baKJI, rij, rij_eq, rkj, rkj_eq, theta, theta_eq);    
    }
    
    /**
     * The first two entries multiply the cubic value, and the last one uses the cubic's
     * derivative. The cached a0, b0, d0 or a1..d1 must come from corrStretchBend with the same
     * theta.
     */
    public double[] corrStretchBendDer(double k_baIJK, double k_baKJI, double rij, double rij_eq, double rkj, double rkj_eq, double theta, double theta_eq)
    {       
        if (theta<angleLimit0)
        {
            sBDer[0] = 143.9325*k_baIJK*(a0*theta*theta*theta+b0*theta*theta+d0);
            sBDer[1] = 143.9325*k_baKJI*(a0*theta*theta*theta+b0*theta*theta+d0);
            sBDer[2] = kdkd*(3*a0*theta*theta + 2*b0*theta);
            return sBDer;
        }
        else if (theta>angleLimit180)
        {
            sBDer[0] = 143.9325*k_baIJK*(a1*theta*theta*theta+b1*theta*theta+c1*theta+d1);
            sBDer[1] = 143.9325*k_baKJI*(a1*theta*theta*theta+b1*theta*theta+c1*theta+d1);
            sBDer[2] = kdkd*(3*a1*theta*theta + 2*b1*theta + c1);
            return sBDer;
        }
        else 
            return stretchBendDer(k_baIJK, k_baKJI, rij, rij_eq, rkj, rkj_eq, theta, theta_eq);
    }
    
    public double outOfPlaneBending(double k_oop, double chi_ijkl)
    {
        return 143.9325*(k_oop/2)*chi_ijkl*chi_ijkl;
    }
    
    public double outOfPlaneBendingDer(double k_oop, double chi_ijkl)
    {
        return 143.9325*k_oop*chi_ijkl;
    }
    
    public double outOfPlaneBendingSecDer(double k_oop, double chi_ijkl)
    {
        return 143.9325*k_oop;
    }
    
    /**
     * Above 80° a cubic takes over. At chi = 80° it gives the same value and slope as the harmonic
     * form, and its slope is 0 at chi = 90°. q is cached for the derivative.
     */
    public double corrOutOfPlaneBending(double k_oop, double chi_ijkl)
    {
        if (chi_ijkl>outOfPlaneLimit)
        {
            q = 143.9325*k_oop*Math.PI/2/piLimit;
            return  q*(-1.0/3.0*chi_ijkl*chi_ijkl*chi_ijkl +(piLimit/(Math.PI/2)/2+outOfPlaneLimit)*chi_ijkl*chi_ijkl-outOfPlaneLimit*outOfPlaneLimit*chi_ijkl+1.0/3.0*outOfPlaneLimit*outOfPlaneLimit*outOfPlaneLimit);
        }
        else
            return outOfPlaneBending(k_oop, chi_ijkl);
        
    }

    public double corrOutOfPlaneBendingDer(double k_oop, double chi_ijkl)
    {
        if (chi_ijkl>outOfPlaneLimit)
        {
            return  q*(-chi_ijkl*chi_ijkl+(piLimit/(Math.PI/2)+2*outOfPlaneLimit)*chi_ijkl-outOfPlaneLimit*outOfPlaneLimit);
        }
        else
            return outOfPlaneBendingDer(k_oop, chi_ijkl);  
    }
    
    public double torsion(double V1, double V2, double V3, double phi)
    {
        // For example, phi = π makes every term zero, and phi = 0 gives V1 + V3.
        return 0.5*(V1*(1.0+Math.cos(phi))+V2*(1.0-Math.cos(2*phi))+V3*(1.0+Math.cos(3*phi)));
    }
    
    public double torsionDer(double V1, double V2, double V3, double phi)
    {
        return 0.5*(-V1*Math.sin(phi)+2*V2*Math.sin(2*phi)-3*V3*Math.sin(3*phi));
    }
    
    public double torsionSecDer(double V1, double V2, double V3, double phi)
    {
        return 0.5*(-V1*Math.cos(phi)+4*V2*Math.cos(2*phi)-9*V3*Math.cos(3*phi));
    }
    
    /**
     * Must be called before any van der Waals method, because it caches r, the powers of r, Rij
     * and eps. B is 0 when either atom is a donor. A donor–acceptor pair then has Rij scaled by
     * 0.8 and eps by 0.5, but eps is computed before that scaling, so it uses the unscaled Rij⁶.
     */
    public void initVanDerWaals(double r_, double alphai, double Gi, char DAi, double alphaj, double Gj, char DAj, double Rii, double Rjj, double aNi, double aNj)
    {
        r = r_;
        r2 = r*r;
        r4 = r2*r2;
        r6 = r4*r2;
        r7 = r6*r;
        B=0.2;
        if ( (DAi==donor) || (DAj==donor) )
            B=0.0; 
        gamma = (Rii-Rjj)/(Rii+Rjj);
        Rij = 0.5*(Rii+Rjj)*(1.0+B*(1.0-Math.exp(-12.0*gamma*gamma)));
        Rij2 = Rij*Rij;
        Rij4 = Rij2*Rij2;
        Rij6 = Rij4*Rij2;
        Rij7 = Rij6*Rij;
        eps = 181.16*Gi*Gj*alphai*alphaj/(aNi+aNj)*(1.0/Rij6);
        if ( ((DAi == donor) && (DAj==acceptor)) || ((DAi == acceptor) && (DAj==donor)) )
        {
            Rij *= DARAD;
            eps *= DAEPS;
            Rij2 = Rij*Rij;
            Rij4 = Rij2*Rij2;
            Rij6 = Rij4*Rij2;
            Rij7 = Rij6*Rij;
        }
        rR = r+0.07*Rij;
        rR2 = rR*rR;
        rRij = 1.07*Rij/rR;
        rRij2 = rRij*rRij;
        rRij6 = rRij2*rRij2*rRij2;
        r7R = r7+0.12*Rij7;
        r7R2 = r7R*r7R;
        // X = (1.07Rij/(r+0.07Rij))⁷ and Y = 1.12Rij⁷/(r⁷+0.12Rij⁷). At r = Rij both equal 1, so
        // vanDerWaals returns -eps.
        X = rRij6*rRij;
        Y = 1.12*Rij7/r7R;
    }
    
    public double vanDerWaals()
    {  
        return eps*X*(Y-2.0);
    }
    
    public double vanDerWaalsDer()
    {
        // Equals the negative of dE/dr, since dX/dr = -7X/rR and dY/dr = -7r⁶Y/r7R.
        return eps*7.0*((X/rR)*(Y-2.0)+(Y/r7R)*r6*X);
    }
    
    public double vanDerWaalsSecDer()
    {
        return eps*7.0*(8.0*(X/rR2)*(Y-2.0)+7.0*(X/rR)*(Y/r7R)*r6+14.0*(Y/r7R2)*r6*r6*X-6*r4*r*(Y/r7R)*X+7.0*(X/rR)*(Y/r7R)*r6);
    }
    
    /**
     * Cubic in x with no linear term. At x = r it reproduces vanDerWaals() and
     * vanDerWaalsSecDer(), and its slope equals vanDerWaalsDer(). The coefficients a, b and d are
     * cached for scaledVanDerWaalsDer.
     */
    public double scaledVanDerWaals(double x)
    {
        vdwSecDer = vanDerWaalsSecDer();
        a = (r*vdwSecDer-vanDerWaalsDer())/(3*r*r);
        b = vdwSecDer/2-3*a*r;
        d = vanDerWaals()-r*r*vdwSecDer/2+2*a*r*r*r;
        return a*x*x*x+b*x*x+d; 
    }
    
    public double scaledVanDerWaalsDer(double x)
    {
        // Negated slope of the cubic, using the coefficients from the preceding scaledVanDerWaals
        // call.
        return -(3*a*x*x+2*b*x);
    }

    public double electr(double r, double qi, double qj)
    {
        // The 0.05 shift keeps the denominator positive at r = 0. For example, r = 0.95 with qi =
        // qj = 1 gives r05 = 1.0 and an energy of 332.0716.
        r05 = r+0.05;
        coulombE = 332.0716*qi*qj/r05;
        return coulombE;
    }
    
    public double electrDer()
    {
        // Returns -dE/dr, since dE/dr = -coulombE/r05. Valid only after electr.
        return coulombE/r05;
    }
    
    public double electrSecDer()
    {
        return 2*coulombE/r05/r05;
    }
    
    public double scaledElectr(double x,double l, double qi, double qj)
    {
       // Evaluates the Coulomb term at the cut length l to fix a cubic with the same value, slope
       // and second derivative at x = l, and no linear term.
       electr(l, qi, qj);      
       secDerC = electrSecDer();
       aC = (l*secDerC-electrDer())/(3*l*l);
       bC = secDerC/2-3*aC*l;
       dC = coulombE-l*l*secDerC/2+2*aC*l*l*l;
       return aC*x*x*x+bC*x*x+dC;
    }
    
    public double scaledElectrDer(double x)
    {
        return -(3*aC*x*x+2*bC*x);
    }
    
    
    /**
     * Switch that equals 1 for fi < 0 and falls to 0 at fi0, using three cubic pieces. It returns
     * 0 for fi ≥ fi0. For example, fi = fi0/4 gives 11/12 from both neighbouring pieces, fi =
     * fi0/2 gives 0.5, and fi = fi0 gives 0.
     */
    protected double scale(double fi, double fi0)
    {
        if (fi<0.0)
        return 1.0;
        double scale=0.0;
        double a = 16.0/(3.0*fi0*fi0*fi0)*fi*fi*fi;
        if (fi>=0.0 && fi<fi0/4.0)
        {
            scale=1.0-a;
        }
        else if (fi>=fi0/4.0 && fi<0.75*fi0)
        {
            scale=a-8.0/(fi0*fi0)*fi*fi+2.0/fi0*fi+5.0/6.0;
        }
        else if (fi>=0.75*fi0 && fi<fi0)
        {
            scale=-a+16.0/(fi0*fi0)*fi*fi-16.0/fi0*fi+16.0/3.0;
        }

        return scale;
    }

    /**
     * Derivative of scale with respect to fi, piece by piece. Any positive result is clamped to 0.
     * The middle and upper pieces divide by fi, which is nonzero there as long as fi0 > 0.
     */
    protected double scaleGrad(double fi, double fi0)
    {
        double diff=0.0;
        double a = 16.0/(fi0*fi0*fi0)*fi*fi;
        if (fi<0.0)
        {
            diff=0.0;
        }
        else if (fi>=0.0 && fi<fi0/4.0)
        {
            diff=-a;
        }
        else if (fi>=fi0/4.0 && fi<0.75*fi0)
        {
            diff=a-a*fi0/fi+2.0/fi0;
        }
        else if (fi>=0.75*fi0 && fi<fi0)
        {
            diff=-a+2.0*a*fi0/fi-16.0/fi0;
        }

        if (diff>0.0)
            diff = 0.0;

        return diff;
    }
    
    /**
     * Central difference with step 1e-5 of corrStretchBend with respect to rij (third argument),
     * at theta = 130°. A fresh instance is used so the cached fields of the caller are not
     * overwritten.
     */
    private double getNumericDerivate(double x)
    {
        double small = 0.00001;
        FFFunctions f = new FFFunctions();
        double e1 = f.corrStretchBend(0.3,0.3,x+small,1.54,1.638, 1.372, Math.toRadians(130),Math.toRadians(120));
        double e2 = f.corrStretchBend(0.3,0.3,x-small,1.54,1.638, 1.372, Math.toRadians(130),Math.toRadians(120));
        return (e1-e2)/(2*small); 
    }
    
    public static void main(String[] args) {
        double a=1000;
        double start = 0.0;
        double stop = Math.toRadians(180);
        double step = (stop-start)/a;
        double t;
        FFFunctions func = new FFFunctions();
        for (int i=0; i<a; i++) {
            t = start+i*step;    
            // The energy call comes first because corrStretchBendDer reads the fields it sets.
            // Each line printed pairs the analytic derivative with respect to rij with the numeric
            // one.
            func.corrStretchBend(0.3,0.3,t,1.54,1.638, 1.372, Math.toRadians(130),Math.toRadians(120));
            System.err.println(func.corrStretchBendDer(0.3,0.3,t,1.54,1.638, 1.372, Math.toRadians(130),Math.toRadians(120))[0]+"   "+func.getNumericDerivate(t));
        }
    }
}
