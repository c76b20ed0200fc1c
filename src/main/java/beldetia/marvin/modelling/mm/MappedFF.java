/*
 * Optimizes a target molecule so that its mapped atoms take on the geometry of a reference
 * molecule, using a Dreiding-derived force field. Each bond, angle, dihedral or inversion whose
 * atoms are all mapped gets its equilibrium value from the reference coordinates. Terms that touch
 * unmapped atoms fall back to standard Dreiding terms when optimizeNonMapped is set; otherwise
 * they are dropped, or kept with zero stiffness in the case of bonds. Stereo centers get extra
 * distance restraints, and van der Waals and long-range terms are switched off. The constructor
 * assigns mapping, the reference bond table and the coordinates before calling init(toOpt),
 * because the create* overrides read them.
 */
package beldetia.marvin.modelling.mm;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.util.BitSet;

public final class MappedFF extends Dreiding{
    private final Molecule reference;
    private final int[] mapping;
    private final BondTable refBtab;
    private final double[][] refCrds;
    private Visualizer vis;
    private final boolean optimizeNonMapped;

    /**
     * Same as the package-level overload, but runs without a visualizer.
     */
    public static void optimize(Molecule original, Molecule toOpt, int[] mapping, boolean optimizeNonMapped, double gradLimit){
        optimize(original, toOpt, mapping, optimizeNonMapped, gradLimit, null);
    }

    /**
     * Builds the force field, minimizes it until the RMS gradient falls below gradLimit, and
     * reports both optimizer errors and non-convergence as IllegalStateException.
     */
    static void optimize(Molecule original, Molecule toOpt, int[] mapping,
                        boolean optimizeNonMapped, double gradLimit, Visualizer vis){
        MappedFF rff = new MappedFF(original, toOpt, mapping, optimizeNonMapped, vis);
        GradientOptimization g = new GradientOptimization(rff);
        g.setGradientRMSLimit(gradLimit);
        try{
        g.run();
        }catch(GradientOptimization.GradientOptimizationException ge){
            throw new IllegalStateException(ge);
        }
        if(!g.isOptimizationConverged())
            throw new IllegalStateException("Optimization was not converged");
        rff.getMoleculeWithLastUsedCoordinates();
    }

    /**
     * Creates a MappedFF, the <pre>mapping</pre> parameter expresses which atoms of the original and the
     * optimized molecule are equivalent for optimization. The atom indices of the optimized molecule are kept.
     * @param original the reference molecule providing the coordinates of the mapped atoms
     * @param toOpt the molecule to optimize
     * @param mapping mapping[toOpt index] = original index or -1 for non-mapped atoms
     */
    public MappedFF(Molecule original, Molecule toOpt, int[] mapping, boolean optimizeNonMapped, Visualizer vis){
        // Dihedral terms are disabled by default (enableDihedrals false).
        this(original, toOpt, mapping, optimizeNonMapped, false, vis);
    }

    public MappedFF(Molecule original, Molecule toOpt, int[] mapping,
                    boolean optimizeNonMapped, boolean enableDihedrals, Visualizer vis){
        super(null);
        this.reference = original;
        refBtab = original.getBondTable();
        this.mapping = mapping;
        refCrds = MolGeom.getCoordniates(original);
        // A fresh BitSet replaces the inherited whatToCalc; with enableDihedrals false only bit 4
        // is set, and every other bit stays clear.
        whatToCalc = new BitSet();
        if(!enableDihedrals)
            whatToCalc.set(4, true);
        this.optimizeNonMapped = optimizeNonMapped;
        init(toOpt);
        // Runs after init because it reads mol, atoms and ffComp.
        initChiralConstr();
        // vis is left null when no visualizer is given, so getVariables then skips coordinate
        // updates.
        if(vis != null){
            this.vis = vis;
            this.vis.init(toOpt);
        }
    }

    // keeps the current distances between all neighbour pairs of stereo centers
    private void initChiralConstr(){
        int[][] ctab = mol.getCtab();
        for(int i = 0; i < mol.getAtomCount(); ++i){
            // Parity 1 or 2 marks a stereo center; each unordered pair of its neighbours gets one
            // restraint, so a center with 4 neighbours gets 6.
            if(mol.getParity(i) == 2 || mol.getParity(i) == 1){
                int[] c = ctab[i];
                for(int j = 0; j < c.length-1; ++j){
                    for(int j2 = j+1; j2 < c.length; ++j2)
                        ffComp.add(new RefChir(atoms[c[j]], atoms[c[j2]]));
                }
            }
        }
    }

    /**
     * Removes every dihedral that has atomIndex at any of its four positions.
     */
    private void removeDihedralWithAtom(int atomIndex){
        int i = 0;
        while(i < ffComp.size()){
            if(ffComp.get(i) instanceof FFDihedral){
                FFDihedral d = (FFDihedral)ffComp.get(i);
                if((d.getA1().getID() == atomIndex) || (d.getA2().getID() == atomIndex)
                        || (d.getA3().getID() == atomIndex) || (d.getA4().getID() == atomIndex)){
                    ffComp.remove(i);
                    // The index is not advanced after a removal, because the next component shifts
                    // down into position i.
                    continue;
                }
            }
            ++i;
        }
    }

    @Override
    public double[] getVariables(){
        // Passes each coordinate vector the optimizer reads on to the visualizer.
        double[] ret = super.getVariables();
        if(vis != null)
            vis.updateCoords(ret);
        return ret;
    }

    @Override
    public double getEqulibriumBondLength(int atom1, int atom2) {
        // Mapped bonds set rEq directly from the reference, so no generic equilibrium length is
        // provided.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Copies the equilibrium length from the reference bond between the mapped counterparts of
     * both atoms; fails if either atom is unmapped or the reference has no such bond.
     */
    private final class RefBond extends DreidingBond{
        public RefBond(DreidingAtom atom1, DreidingAtom atom2, int type, int bondSeq) {
            super(atom1, atom2, type, bondSeq);
            if((mapping[atom1.getID()] == -1) || (mapping[atom2.getID()] == -1)) // NonMCS
                throw new IllegalStateException("Cannot form MCS bond beetwee nonMCS atoms.");
            else{ // original bond length for two mappable atom
                int bindex = refBtab.getBondIndex(mapping[atom1.getID()], mapping[atom2.getID()]);
                if(bindex == -1)
                    throw new InconsistentMCSException("Inconsistent atommap is given. Bond is expected between atoms: "
                            +(mapping[atom1.getID()]+1)+" "+(mapping[atom2.getID()]+1));
                rEq = reference.getBond(bindex).getLength();
            }
        }
    }

    /**
     * Harmonic distance restraint around the separation present when it is built; for example, a
     * stretch of 0.01 gives e = 0.5*7000*0.0001 = 0.35 and dE = 70.
     */
    private final class RefChir extends FFBond{
        private final double rEq;
        private final double k = 7000.0;

        public RefChir(FFAtom a1, FFAtom a2){
            super(a1, a2, -1, -1);
            double x = a1.getCoordinate(0) - a2.getCoordinate(0);
            double y = a1.getCoordinate(1) - a2.getCoordinate(1);
            double z = a1.getCoordinate(2) - a2.getCoordinate(2);
            rEq = Math.sqrt(x*x + y*y + z*z);
        }

        @Override
        protected void calc_E_dE() {
            e = 0.0;
            dE = 0.0;
            final double x = super.getLength() - rEq;
            e = 0.5*k*x*x;
            dE = k*x;
        }
    }

    private final class RefAngle extends DreidingAngle{
        public RefAngle(RefBond b1, RefBond b2) throws FFComponentException {
            super(b1, b2);
            final int a1 = mapping[getA1().getID()];
            final int a2 = mapping[getA2().getID()];
            final int a3 = mapping[getA3().getID()];
            // The equilibrium angle is the a1-a2-a3 angle measured in the reference coordinates at
            // the mapped indices.
            x0 = MolGeom.getAngle(a1, a2, a3, refCrds);
        }

        @Override
        public double getEqulibriumAngle() {
            return x0;
        }
    }

    /**
     * Takes the unit normal of the plane through A1, A2, A3 (the cross product of A1-A2 and A3-A2)
     * and returns its cosine with the unit vector A4-A2, which is the sine of A4's elevation above
     * that plane.
     */
    private static double sinInversionOf(double[] a1, double[] a2, double[] a3, double[] a4){
        final double[] v1 = new double[3]; // A1 - A2
        final double[] v3 = new double[3]; // A3 - A2
        final double[] v4 = new double[3]; // A4 - A2
        MolGeom.minusVec(a1, a2, v1);
        MolGeom.minusVec(a3, a2, v3);
        MolGeom.minusVec(a4, a2, v4);
        final double[] v1xv3 = new double[3];
        MolGeom.getVector3D(v1, v3, v1xv3);
        MolGeom.normalize(v1xv3);
        MolGeom.normalize(v4);
        final double sin = myCos(v4, v1xv3);
        return sin;
    }

    private final class RefInversion extends FFInversion{
        private final double eqSin;
        private static final double K = 40.0;

        public RefInversion(RefAngle angle1, RefAngle angle2, RefAngle angle3) throws FFComponentException {
            super(angle1, angle2, angle3);
            final double[] a1 = refCrds[mapping[getA1().getID()]];
            final double[] a2 = refCrds[mapping[getA2().getID()]];
            final double[] a3 = refCrds[mapping[getA3().getID()]];
            final double[] a4 = refCrds[mapping[getA4().getID()]];
            // The equilibrium is the same quantity measured in the reference geometry.
            eqSin = sinInversionOf(a1, a2, a3, a4);
        }

        @Override
        public String toString() {
            final int a = 1;
            final StringBuilder sb = new StringBuilder();
            // IDs are printed 1-based.
            sb.append(getA1().getID()+a).append(" ");
            sb.append(getA2().getID()+a).append(" ");
            sb.append(getA3().getID()+a).append(" ");
            sb.append(getA4().getID()+a).append(" ");
            sb.append("invSin: ").append(invSin);
            return sb.toString();
        }

        @Override
        protected void calc_E_dE() {
            e = 0.0;
            dE = 0.0;
            // Bit 3 of whatToCalc turns off all reference inversion terms.
            if((whatToCalc != null) && whatToCalc.get(3))
                return;
            final double x = (eqSin - invSin);
            // Harmonic in the sine difference, scaled by 1/3; for example, x = 0.1 gives e =
            // 0.5*40*0.01/3 ≈ 0.067.
            e = 0.5*K*x*x/3.0;
            if(wishDerivates)
                dE = -K*x*invCos/3.0;
        }
    }

    private final class RefDihedral extends FFDihedral{
        private final double eqPsi;
        private double K = 70.0;

        public RefDihedral(RefAngle angle1, RefAngle angle2) throws FFComponentException {
            super(angle1, angle2);
            double eqPsiLocal;
            final int a1 = mapping[getA1().getID()];
            final int a2 = mapping[getA2().getID()];
            final int a3 = mapping[getA3().getID()];
            final int a4 = mapping[getA4().getID()];
            try{
                // The final argument true is passed on to MolGeom.getDihedral.
                eqPsiLocal = MolGeom.getDihedral(a1, a2, a3, a4, refCrds, true);
             }catch(MolGeom.LinearBondAngleException lie){ // do not optimize linear
                 // When the reference angle is linear the dihedral is undefined, so K = 0 makes
                 // the term contribute nothing.
                 eqPsiLocal = 0.0;
                 K = 0.0;
             }
            eqPsi = eqPsiLocal;
        }

        @Override
        protected void calc_E_dE() {
            e = 0.0;
            dE = 0.0;
            // Bit 2 of whatToCalc turns off all reference dihedral terms.
            if((whatToCalc != null) && whatToCalc.get(2))
                return;
            // dihedralDifference supplies the deviation from eqPsi, and the harmonic term uses it
            // with K = 70.
            double x = MolGeom.dihedralDifference(psi, eqPsi);
            e = 0.5*K*x*x;
            dE = K*x;
        }

        @Override
        public String toString() {
            final int a = 1;
            final StringBuilder sb = new StringBuilder();
            sb.append(getA1().getID()+a).append(" ");
            sb.append(getA2().getID()+a).append(" ");
            sb.append(getA3().getID()+a).append(" ");
            sb.append(getA4().getID()+a).append(" ");
            sb.append("psi: ").append(psi);
            return sb.toString();
        }
    }

    /**
     * Keeps a bond involving an unmapped atom in the topology while setting its stiffness to zero,
     * so it exerts no force.
     */
    private class NoBond extends DreidingBond{
        NoBond(DreidingAtom datom1, DreidingAtom datom2, int type, int bondSeq){
            super(datom1, datom2, type, bondSeq);
            k = 0.0;
        }
    }


    @Override
    protected FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
        // Both atoms mapped gives RefBond; otherwise the result is a standard Dreiding bond when
        // optimizeNonMapped is set, else a NoBond.
        if((mapping[a1.getID()] == -1) || (mapping[a2.getID()] == -1)){
            if(optimizeNonMapped)
                return super.createFFBond(a1, a2, type, bondSeqInMol);
            return new NoBond((DreidingAtom)a1, (DreidingAtom)a2, type, bondSeqInMol);
        }
        return new RefBond((DreidingAtom)a1, (DreidingAtom)a2, type, bondSeqInMol);
    }

    @Override
    protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
        // Only an angle built from two reference bonds, which means all three atoms are mapped,
        // takes its equilibrium from the reference.
        if((b1 instanceof RefBond) && (b2 instanceof RefBond))
            return new RefAngle((RefBond)b1, (RefBond)b2);
        else{
            if(optimizeNonMapped)
                return super.createFFAngle(b1, b2);
            // Returns null, so no term is built for this angle.
            return null;
        }
    }

    @Override
    protected FFDihedral createFFDihedral(FFAngle an1, FFAngle an2) throws FFComponentException {
        // A reference dihedral needs both angles to be reference angles, which means all four
        // atoms are mapped.
        if((an1 instanceof RefAngle) && (an2 instanceof RefAngle)){
            return new RefDihedral((RefAngle)an1, (RefAngle)an2);
        }else{
            if(optimizeNonMapped)
                return super.createFFDihedral(an1, an2);
        }
        return null;
    }

    @Override
    protected FFVector createFFLongRange() {
        // Returns null, so no long-range term is created.
        return null;
    }

    @Override
    protected void calcFactorForDihedral(FFDihedral d) {
        // Only standard Dreiding dihedrals get the base factor; reference dihedrals keep their own
        // K.
        if(d instanceof DreidingDihedral)
            super.calcFactorForDihedral(d);
    }

    @Override
    protected FFInversion createFFInversion(FFAngle an1, FFAngle an2, FFAngle an3) throws FFComponentException {
        if((an1 instanceof RefAngle) && (an2 instanceof RefAngle) && (an3 instanceof RefAngle)){
            // Parity is read for the central atom A2 of the first angle.
            final int parity = mol.getParity(an1.getA2().getID());
            // At stereo centers the standard inversion is used instead of one copied from the
            // reference.
            if((parity == 1) || (parity == 2))
                return super.createFFInversion(an1, an2, an3); // chir avoid
            else
                return new RefInversion((RefAngle)an1, (RefAngle)an2, (RefAngle)an3);
        }else{
            if(optimizeNonMapped)
                return super.createFFInversion(an1, an2, an3);
        }
        return null;
    }

    @Override
    protected boolean isAcceptableVdw(int a1, int a2){
        // Rejects every pair, so no van der Waals terms are formed.
        return false;
    }
}
