package beldetia.marvin.modelling.mm;

import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.mm.mmff94.FFFunctions;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Base of the CXN force fields (Dreiding). {@link #init(Molecule, int[])} builds the components of a molecule
 * through the factory methods: one per atom, bond, bond angle, dihedral around a bond, inversion at a centre with
 * three neighbours (three, each neighbour once the axis) and one long range term that is run over the accepted
 * atom pairs. The components evaluate their geometry; a subclass gives the energy {@code e} and its derivative
 * {@code dE} by the internal coordinate (length, angle, dihedral or inversion angle, in radians) in
 * {@code calc_E_dE()}. The energy and Cartesian gradient are the sums over the components.
 * Units: Angstrom and kcal/mol.
 */
public abstract class CXNForceField implements ForceField {

    protected Molecule mol;
    protected FFAtom[] atoms;
    protected int[][] ctab;
    protected BondTable btab;
    /** Bond indices of each atom, in the order of {@link #ctab}. */
    protected int[][] bondsOfAtom;
    protected List<FFComponent> ffComp = new ArrayList<>();
    /** Set bits switch terms off: 0 bond, 1 angle, 2 dihedral, 3 inversion, 4 van der Waals. */
    protected BitSet whatToCalc;
    /** Whether the components add their gradient. */
    protected boolean wishDerivates = true;
    protected FFVector vdw;
    protected ShortestPath sp;
    protected MMDiagnosticObserver diagnosticObserver;
    protected double totalEnergy;
    /** Cartesian gradient (dE/dx0, dE/dy0, dE/dz0, dE/dx1, ...), filled by {@link FFAtom#addD}. */
    protected double[] gradient;

    private double[] crd;
    private int[][] vdwPairs;
    private double[] vdwWeights;
    private BitSet frozen;
    private boolean isInit;
    private boolean energyValid;
    private boolean gradientValid;
    private boolean forceFieldCorrupted;
    private SimpleCanceller canceller;
    private double scaleForOptimizer = 0.0015936001019904065;
    private double angleScaleAtDihedralsLimit = Math.toRadians(160);
    private double angleScaleAtInversionLimit = Math.toRadians(160);

    protected CXNForceField(MMDiagnosticObserver obs) {
        diagnosticObserver = obs;
    }

    protected abstract FFAtom createFFAtom(int atomSeqInMol);

    protected abstract FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol);

    /** @return the angle term of two bonds with a common atom, or null for none */
    protected abstract FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException;

    /** @return the dihedral term of the angles a1-a2-a3 and a2-a3-a4, or null for none */
    protected abstract FFDihedral createFFDihedral(FFAngle an1, FFAngle an2) throws FFComponentException;

    /** @return the inversion term of three angles at one centre (the first one's plane), or null for none */
    protected abstract FFInversion createFFInversion(FFAngle an1, FFAngle an2, FFAngle an3) throws FFComponentException;

    /** @return the long range term run over the accepted atom pairs, or null for none */
    protected abstract FFVector createFFLongRange();

    /** Sets the constants of a dihedral once all dihedrals are built. */
    protected abstract void calcFactorForDihedral(FFDihedral d);

    /** Whether the long range term is counted between the two atoms: not for bonded pairs. */
    protected boolean isAcceptableVdw(int a1, int a2) {
        // Only directly bonded pairs are excluded, so 1-3 and farther pairs are kept unless a
        // subclass overrides this.
        return a1 != a2 && btab.getBondIndex(a1, a2) == -1;
    }

    /** Weight of the long range term of an accepted pair. */
    protected double vdwWeightOf(int a1, int a2) {
        return 1.0;
    }

    @Override
    public boolean init(Molecule m) {
        init(m, null);
        return true;
    }

    /**
     * Builds the components of the molecule from its atoms, bonds and coordinates.
     *
     * @param atomIndex the atoms that may move (their gradient is kept), or null for all
     */
    public void init(Molecule m, int[] atomIndex) {
        mol = m;
        int n = m.getAtomCount();
        ctab = m.getCtab();
        btab = m.getBondTable();
        bondsOfAtom = m.getBtab();
        // Atom i occupies crd[3i] to crd[3i + 2]. The gradient array uses the same layout.
        crd = new double[3 * n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            crd[3 * i] = a.getX();
            crd[3 * i + 1] = a.getY();
            crd[3 * i + 2] = a.getZ();
        }
        gradient = new double[3 * n];
        frozen = null;
        if (atomIndex != null) {
            // All atoms start frozen and the listed ones are released. A negative index throws
            // from BitSet.clear.
            frozen = new BitSet(n);
            frozen.set(0, n);
            for (int i : atomIndex) {
                frozen.clear(i);
            }
        }
        ffComp = new ArrayList<>();
        atoms = new FFAtom[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = createFFAtom(i);
        }
        FFBond[] bonds = new FFBond[m.getBondCount()];
        for (int b = 0; b < bonds.length; b++) {
            MolBond mb = m.getBond(b);
            bonds[b] = createFFBond(atoms[m.indexOf(mb.getAtom1())], atoms[m.indexOf(mb.getAtom2())], mb.getType(), b);
            if (bonds[b] != null) {
                ffComp.add(bonds[b]);
            }
        }
        try {
            List<List<FFAngle>> anglesAt = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                List<FFAngle> at = new ArrayList<>();
                anglesAt.add(at);
                int[] bs = bondsOfAtom[j];
                for (int p = 0; p < bs.length; p++) {
                    for (int q = p + 1; q < bs.length; q++) {
                        // A bond for which the factory returned null produces no angle. So no
                        // dihedral or inversion is built over it either.
                        if (bonds[bs[p]] != null && bonds[bs[q]] != null) {
                            FFAngle an = createFFAngle(bonds[bs[p]], bonds[bs[q]]);
                            if (an != null) {
                                at.add(an);
                                ffComp.add(an);
                            }
                        }
                    }
                }
            }
            for (int b = 0; b < bonds.length; b++) {
                FFBond bond = bonds[b];
                if (bond == null) {
                    continue;
                }
                // anglesAt is indexed by the centre atom. This pairs an angle centred at the
                // bond's a1 with one centred at its a2, both containing the bond. Each such pair
                // becomes one dihedral, built once per central bond.
                for (FFAngle an1 : anglesAt.get(bond.a1.getID())) {
                    for (FFAngle an2 : anglesAt.get(bond.a2.getID())) {
                        if (an1.contains(bond) && an2.contains(bond)) {
                            FFDihedral d = createFFDihedral(an1, an2);
                            if (d != null) {
                                ffComp.add(d);
                            }
                        }
                    }
                }
            }
            // The dihedral constants are set only after all dihedrals exist, because each
            // constructor increments dihedralCount of its central bond. That count is final only
            // at this point.
            for (FFComponent c : ffComp) {
                if (c instanceof FFDihedral) {
                    calcFactorForDihedral((FFDihedral) c);
                }
            }
            for (int j = 0; j < n; j++) {
                List<FFAngle> at = anglesAt.get(j);
                // Only centres with exactly three neighbours and three angles get inversions. The
                // rotation uses each angle once as the plane, with the remaining neighbour as the
                // atom off it.
                if (ctab[j].length == 3 && at.size() == 3) {
                    for (int r = 0; r < 3; r++) {
                        FFInversion inv = createFFInversion(at.get(r), at.get((r + 1) % 3), at.get((r + 2) % 3));
                        if (inv != null) {
                            ffComp.add(inv);
                        }
                    }
                }
            }
        } catch (FFComponentException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        vdw = createFFLongRange();
        // The long range pairs are fixed here for all i < j, which is quadratic in the atom count.
        // Coordinates changed later do not change the pair list.
        List<int[]> pairs = new ArrayList<>();
        if (vdw != null) {
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    if (isAcceptableVdw(i, j)) {
                        pairs.add(new int[]{i, j});
                    }
                }
            }
        }
        vdwPairs = pairs.toArray(new int[0][]);
        vdwWeights = new double[vdwPairs.length];
        for (int p = 0; p < vdwPairs.length; p++) {
            vdwWeights[p] = vdwWeightOf(vdwPairs[p][0], vdwPairs[p][1]);
        }
        energyValid = false;
        gradientValid = false;
        isInit = true;
    }

    /** Sums the energy (and the gradient) of all components at the current coordinates. */
    private void calculate(boolean withGradient) {
        // The gradient is only valid together with the energy. setVariables clears just
        // energyValid, and that alone forces a full recompute, because this test needs
        // energyValid.
        if (energyValid && (gradientValid || !withGradient)) {
            return;
        }
        wishDerivates = withGradient;
        totalEnergy = 0.0;
        Arrays.fill(gradient, 0.0);
        // Every cache is flushed before any component is evaluated. Angles, dihedrals and
        // inversions read bond geometry lazily, and an interleaved flush could leave one of them
        // reading a bond's previous coordinates.
        for (FFComponent c : ffComp) {
            c.flush();
        }
        for (FFComponent c : ffComp) {
            c.calcFF();
        }
        // The long range term is not in ffComp and is never flushed. One object is reused for
        // every pair: its atoms and weight are swapped in before each call.
        if (vdw != null && (whatToCalc == null || !whatToCalc.get(4))) {
            for (int p = 0; p < vdwPairs.length; p++) {
                vdw.a1 = atoms[vdwPairs[p][0]];
                vdw.a2 = atoms[vdwPairs[p][1]];
                vdw.weight = vdwWeights[p];
                vdw.calcFF();
            }
        }
        // Frozen atoms keep their energy share but get a zero gradient, so an optimizer never
        // moves them.
        if (frozen != null) {
            for (int i = frozen.nextSetBit(0); i >= 0; i = frozen.nextSetBit(i + 1)) {
                Arrays.fill(gradient, 3 * i, 3 * i + 3, 0.0);
            }
        }
        // The corruption flag is sticky. A later finite result does not clear it, only
        // clearForceFieldCorrupted does. The gradient is checked only when it was computed.
        if (!U.isDoubleOK(totalEnergy) || withGradient && !U.isDoubleOK(gradient)) {
            forceFieldCorrupted = true;
        }
        energyValid = true;
        gradientValid = withGradient;
    }

    @Override
    public boolean isInit() {
        return isInit;
    }

    @Override
    public void setCrd(double[] c) {
        setVariables(c);
    }

    @Override
    public double getEnergy() {
        calculate(false);
        return totalEnergy;
    }

    @Override
    public double[] getForceFieldGradient() {
        calculate(true);
        // This is a copy, so a caller cannot change the internal gradient.
        return gradient.clone();
    }

    @Override
    public Molecule getMoleculeWithLastUsedCoordinates() {
        for (int i = 0; i < atoms.length; i++) {
            // This writes the current coordinates into the molecule given to init and returns that
            // same object.
            mol.getAtom(i).setXYZ(crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]);
        }
        return mol;
    }

    /** The gradient by central differences of the energy. */
    @Override
    public double[] getNumericDerivates() {
        // Central differences need two energy evaluations per coordinate. The coordinates are
        // restored afterwards. Frozen atoms are not zeroed here, unlike in the analytic gradient.
        double h = 1e-5;
        double[] x = crd.clone();
        double[] g = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double[] p = x.clone();
            p[i] = x[i] + h;
            setVariables(p);
            double ep = getEnergy();
            p[i] = x[i] - h;
            setVariables(p);
            g[i] = (ep - getEnergy()) / (2 * h);
        }
        setVariables(x);
        return g;
    }

    @Override
    public double getScaleForOptimizer() {
        return scaleForOptimizer;
    }

    @Override
    public void setScaleForOptimizer(double scale) {
        scaleForOptimizer = scale;
    }

    @Override
    public boolean isForceFieldCorrupted() {
        return forceFieldCorrupted;
    }

    @Override
    public void clearForceFieldCorrupted() {
        forceFieldCorrupted = false;
    }

    /** Above this bond angle (radians) a dihedral term fades out, reaching zero at 180 degrees. */
    @Override
    public void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit) {
        this.angleScaleAtDihedralsLimit = angleScaleAtDihedralsLimit;
        // Cached energies depend on the limit, so they must be recomputed.
        energyValid = false;
    }

    /** Above this angle (radians) of its plane an inversion term fades out, reaching zero at 180 degrees. */
    @Override
    public void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit) {
        this.angleScaleAtInversionLimit = angleScaleAtInversionLimit;
        energyValid = false;
    }

    @Override
    public void disableEnergyComponent(BitSet whatToCalc) {
        this.whatToCalc = whatToCalc;
        energyValid = false;
    }

    @Override
    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    @Override
    public boolean isCancelled() {
        return canceller != null && canceller.isCancelled();
    }

    @Override
    public double[] getVariables() {
        return crd.clone();
    }

    @Override
    public boolean setVariables(double[] variables) {
        System.arraycopy(variables, 0, crd, 0, crd.length);
        energyValid = false;
        return true;
    }

    @Override
    public double getFunctionValue() {
        // The energy is multiplied by the same factor as getFunctionGradient uses, so the value
        // and gradient stay consistent for the optimizer.
        return getEnergy() * scaleForOptimizer;
    }

    @Override
    public double[] getFunctionGradient() {
        calculate(true);
        double[] g = new double[gradient.length];
        for (int i = 0; i < g.length; i++) {
            g[i] = gradient[i] * scaleForOptimizer;
        }
        return g;
    }

    @Override
    public void print() {
    }

    @Override
    public void print(String s) {
    }

    /** Dreiding hybridization of an atom: 1 sp, 2 sp2, 3 sp3, 4 resonant (aromatic bond). */
    protected int getHybr(int atom) {
        for (int b : bondsOfAtom[atom]) {
            // An aromatic bond takes precedence over the stored hybridization state. State 0 is
            // read as sp3.
            if (mol.getBond(b).getType() == MolBond.AROM) {
                return 4;
            }
        }
        int h = mol.getAtom(atom).getHybridizationState();
        return h == 0 ? 3 : h;
    }

    /** Number of neighbours of the atom with the given atomic number. */
    protected int neighAt(int atom, int atno) {
        int c = 0;
        for (int j : ctab[atom]) {
            if (mol.getAtom(j).getAtno() == atno) {
                c++;
            }
        }
        return c;
    }

    /** Dot product of two unit vectors, kept in [-1, 1]. */
    public static double myCos(double[] v1, double[] v2) {
        return cleanTrig(v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2]);
    }

    /** A sine or cosine value brought back into [-1, 1]. */
    public static double cleanTrig(double x) {
        return x > 1.0 ? 1.0 : x < -1.0 ? -1.0 : x;
    }

    /** The smoothing functions of MMFF94: 1 below 0, falling to 0 at fi0. */
    private static final class Smoothing extends FFFunctions {
        @Override
        public double scale(double fi, double fi0) {
            return super.scale(fi, fi0);
        }

        @Override
        public double scaleGrad(double fi, double fi0) {
            return super.scaleGrad(fi, fi0);
        }
    }

    private static final Smoothing SMOOTHING = new Smoothing();

    /** Smooth switch: 1 for fi &lt;= 0, falling to 0 at fi0. */
    protected static double scale(double fi, double fi0) {
        return SMOOTHING.scale(fi, fi0);
    }

    /** Derivative of {@link #scale} by fi. */
    protected static double scaleGrad(double fi, double fi0) {
        return SMOOTHING.scaleGrad(fi, fi0);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Adds f times the gradient of the bond angle to the atoms' gradient. */
    private static void addAngleGradient(FFAngle an, double f) {
        double[] n1 = an.getNormalizedV1();
        double[] n2 = an.getNormalizedV2();
        double c = an.getAngleCos();
        double s = Math.max(an.getAngleSin(), 1e-8);
        double l1 = an.b1.getLength();
        double l2 = an.b2.getLength();
        for (int k = 0; k < 3; k++) {
            // d(theta)/d(x1) = -(n2 - c n1) / (l1 sin). The sine is floored at 1e-8 so that linear
            // angles give a large but finite gradient. The centre takes minus the ends' sum.
            double g1 = -f * (n2[k] - c * n1[k]) / (l1 * s);
            double g3 = -f * (n1[k] - c * n2[k]) / (l2 * s);
            an.getA1().addD(k, g1);
            an.getA3().addD(k, g3);
            an.getA2().addD(k, -g1 - g3);
        }
    }

    /** An atom: its coordinates and gradient in the force field's arrays. */
    public class FFAtom {

        private final int id;

        public FFAtom(int atomSeqInMol) {
            id = atomSeqInMol;
        }

        /** Index of the atom in the molecule. */
        public int getID() {
            return id;
        }

        /** Index of the atom's x in the coordinate and gradient arrays. */
        public int getPos() {
            return 3 * id;
        }

        public double getCoordinate(int k) {
            return crd[3 * id + k];
        }

        /** Adds d to the k-th gradient component of the atom. */
        public void addD(int k, double d) {
            gradient[3 * id + k] += d;
        }

        @Override
        public String toString() {
            return "atom " + (id + 1);
        }
    }

    /** A term of the force field. */
    public abstract class FFComponent {

        protected double e;
        /** dE/dq; a component that sets no energy keeps 1, so that its gradient is the B-matrix row of q. */
        protected double dE = 1.0;

        /** Sets e and dE from the geometry. */
        protected abstract void calc_E_dE();

        /** Evaluates the geometry and the term, adds its energy and gradient to the force field. */
        public abstract void calcFF();

        /** Forgets the geometry of the last coordinates. */
        public void flush() {
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " E: " + e;
        }
    }

    /** Bond stretching between a1 and a2; dE = dE/d(length). */
    public abstract class FFBond extends FFComponent {

        protected FFAtom a1;
        protected FFAtom a2;
        private final int type;
        private final int bondSeq;
        protected double length;
        /** a2 - a1, its unit vector, and both reversed. */
        protected final double[] vec = new double[3];
        protected final double[] normalizedVec = new double[3];
        protected final double[] ivec = new double[3];
        protected final double[] inormalizedVec = new double[3];
        /** Number of dihedrals around this bond. */
        protected int dihedralCount;
        private boolean geomCalculated;

        public FFBond(FFAtom a1, FFAtom a2, int type, int bondSeq) {
            this.a1 = a1;
            this.a2 = a2;
            this.type = type;
            this.bondSeq = bondSeq;
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public int getType() {
            return type;
        }

        public int getBondSeqInMol() {
            return bondSeq;
        }

        public int getDihedralCount() {
            return dihedralCount;
        }

        public double getLength() {
            calcGeom();
            return length;
        }

        void calcGeom() {
            if (geomCalculated) {
                return;
            }
            for (int k = 0; k < 3; k++) {
                vec[k] = a2.getCoordinate(k) - a1.getCoordinate(k);
            }
            length = Math.sqrt(dot(vec, vec));
            // A zero length gives a zero unit vector instead of NaN, so a bond of coincident atoms
            // adds energy but no gradient.
            double s = length > 0.0 ? 1.0 / length : 0.0;
            for (int k = 0; k < 3; k++) {
                normalizedVec[k] = vec[k] * s;
                ivec[k] = -vec[k];
                inormalizedVec[k] = -normalizedVec[k];
            }
            geomCalculated = true;
        }

        @Override
        public void flush() {
            geomCalculated = false;
        }

        @Override
        public void calcFF() {
            calcGeom();
            calc_E_dE();
            totalEnergy += e;
            if (wishDerivates) {
                for (int k = 0; k < 3; k++) {
                    // dE/d(length) times the unit vector, with opposite signs at the two ends.
                    a1.addD(k, -dE * normalizedVec[k]);
                    a2.addD(k, dE * normalizedVec[k]);
                }
            }
        }

        @Override
        public String toString() {
            return super.toString() + " " + a1 + " - " + a2 + " type: " + type + " length: " + length;
        }
    }

    /** Bond angle a1-a2-a3 of two bonds with the common atom a2; dE = dE/d(angle). */
    public abstract class FFAngle extends FFComponent {

        protected final FFBond b1;
        protected final FFBond b2;
        private final FFAtom at1;
        private final FFAtom at2;
        private final FFAtom at3;
        /** a1 - a2 and a3 - a2 (arrays of the bonds), their unit vectors and cross product. */
        protected final double[] v1;
        protected final double[] v2;
        private final double[] nv1;
        private final double[] nv2;
        protected final double[] v1Xv2 = new double[3];
        protected double angle;
        protected double angleCos;
        protected double angleCosSq;
        protected double angleSin;
        protected double angleSinSq;
        protected boolean angleCalculated;
        protected boolean angleCosCalculated;
        protected boolean angleCosSqCalculated;
        protected boolean angleSinCalculated;
        protected boolean angleSinSqCalculated;
        protected boolean v1Xv2Calculated;

        public FFAngle(FFBond b1, FFBond b2) throws FFComponentException {
            this.b1 = b1;
            this.b2 = b2;
            // first1 tells whether b1.a1 is the centre. v1 and v2 are the bonds' own arrays, taken
            // forward or reversed so that both point from the centre outwards. They change
            // whenever the bonds recompute their geometry.
            boolean first1 = b1.a1 == b2.a1 || b1.a1 == b2.a2;
            at2 = first1 ? b1.a1 : b1.a2;
            // Two bonds that are the same bond, or that share no atom, cannot form an angle.
            if (b1 == b2 || at2 != b2.a1 && at2 != b2.a2) {
                throw new FFComponentException("The bonds of an angle must share one atom");
            }
            boolean first2 = at2 == b2.a1;
            at1 = first1 ? b1.a2 : b1.a1;
            at3 = first2 ? b2.a2 : b2.a1;
            v1 = first1 ? b1.vec : b1.ivec;
            nv1 = first1 ? b1.normalizedVec : b1.inormalizedVec;
            v2 = first2 ? b2.vec : b2.ivec;
            nv2 = first2 ? b2.normalizedVec : b2.inormalizedVec;
        }

        public FFAtom getA1() {
            return at1;
        }

        /** The centre. */
        public FFAtom getA2() {
            return at2;
        }

        public FFAtom getA3() {
            return at3;
        }

        public FFBond getB1() {
            return b1;
        }

        public FFBond getB2() {
            return b2;
        }

        boolean contains(FFBond b) {
            return b == b1 || b == b2;
        }

        /** Equilibrium value of the angle term. */
        public abstract double getEqulibriumAngle();

        public double[] getNormalizedV1() {
            b1.calcGeom();
            return nv1;
        }

        public double[] getNormalizedV2() {
            b2.calcGeom();
            return nv2;
        }

        public double getAngle() {
            if (!angleCalculated) {
                // The cosine is already clamped, so acos gives an angle in [0, pi] and never NaN.
                angle = Math.acos(getAngleCos());
                angleCalculated = true;
            }
            return angle;
        }

        public double getAngleCos() {
            if (!angleCosCalculated) {
                angleCos = myCos(getNormalizedV1(), getNormalizedV2());
                angleCosCalculated = true;
            }
            return angleCos;
        }

        public double getAngleCosSq() {
            if (!angleCosSqCalculated) {
                angleCosSq = getAngleCos() * getAngleCos();
                angleCosSqCalculated = true;
            }
            return angleCosSq;
        }

        public double getAngleSin() {
            if (!angleSinCalculated) {
                angleSin = Math.sqrt(getAngleSinSq());
                angleSinCalculated = true;
            }
            return angleSin;
        }

        public double getAngleSinSq() {
            if (!angleSinSqCalculated) {
                // The clamp keeps rounding from giving a negative square for cosines near 1.
                angleSinSq = Math.max(0.0, 1.0 - getAngleCosSq());
                angleSinSqCalculated = true;
            }
            return angleSinSq;
        }

        public double[] getV1Xv2() {
            if (!v1Xv2Calculated) {
                b1.calcGeom();
                b2.calcGeom();
                double[] c = cross(v1, v2);
                System.arraycopy(c, 0, v1Xv2, 0, 3);
                v1Xv2Calculated = true;
            }
            return v1Xv2;
        }

        @Override
        public void flush() {
            angleCalculated = false;
            angleCosCalculated = false;
            angleCosSqCalculated = false;
            angleSinCalculated = false;
            angleSinSqCalculated = false;
            v1Xv2Calculated = false;
        }

        @Override
        public void calcFF() {
            calc_E_dE();
            totalEnergy += e;
            // A zero dE adds nothing to the gradient, so the geometry work is skipped.
            if (wishDerivates && dE != 0.0) {
                addAngleGradient(this, dE);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " " + at1 + " - " + at2 + " - " + at3 + " angle: " + Math.toDegrees(angle);
        }
    }

    /**
     * Dihedral a1-a2-a3-a4 around the bond b2, psi in (-pi, pi] as {@code MolGeom.getDihedral} gives it;
     * dE = dE/d(psi). The term fades out as a bond angle goes above the dihedral limit.
     */
    public abstract class FFDihedral extends FFComponent {

        protected FFAtom a1;
        protected FFAtom a2;
        protected FFAtom a3;
        protected FFAtom a4;
        protected FFBond b1;
        protected FFBond b2;
        protected FFBond b3;
        protected FFAngle angle1;
        protected FFAngle angle2;
        /** Unit vector from a1 to a2. */
        protected double[] v1;
        protected double psi;

        /** For subclasses that set the atoms, bonds and angles themselves. */
        protected FFDihedral() {
        }

        /**
         * @param an1 the angle a1-a2-a3
         * @param an2 the angle a2-a3-a4
         */
        public FFDihedral(FFAngle an1, FFAngle an2) throws FFComponentException {
            // The central bond is the bond common to both angles. It must join the two centres,
            // otherwise the angles do not describe one dihedral.
            b2 = an1.contains(an2.b1) ? an2.b1 : an1.contains(an2.b2) ? an2.b2 : null;
            a2 = an1.getA2();
            a3 = an2.getA2();
            if (b2 == null || a2 == a3 || !(b2.a1 == a2 && b2.a2 == a3 || b2.a1 == a3 && b2.a2 == a2)) {
                throw new FFComponentException("The angles of a dihedral must share its central bond");
            }
            b1 = an1.b1 == b2 ? an1.b2 : an1.b1;
            b3 = an2.b1 == b2 ? an2.b2 : an2.b1;
            // a1 is the end of the first angle that is not a3, and a4 is the end of the second
            // angle that is not a2.
            a1 = an1.getA1() == a3 ? an1.getA3() : an1.getA1();
            a4 = an2.getA1() == a2 ? an2.getA3() : an2.getA1();
            angle1 = an1;
            angle2 = an2;
            v1 = b1.a2 == a2 ? b1.normalizedVec : b1.inormalizedVec;
            b2.dihedralCount++;
        }

        public FFAtom getA1() {
            return a1;
        }

        public FFAtom getA2() {
            return a2;
        }

        public FFAtom getA3() {
            return a3;
        }

        public FFAtom getA4() {
            return a4;
        }

        @Override
        public void calcFF() {
            double[] f = new double[3];
            double[] g = new double[3];
            double[] h = new double[3];
            for (int k = 0; k < 3; k++) {
                f[k] = a1.getCoordinate(k) - a2.getCoordinate(k);
                g[k] = a2.getCoordinate(k) - a3.getCoordinate(k);
                h[k] = a4.getCoordinate(k) - a3.getCoordinate(k);
            }
            double[] a = cross(f, g);
            double[] b = cross(h, g);
            double aa = dot(a, a);
            double bb = dot(b, b);
            double gl = Math.sqrt(dot(g, g));
            // Collinear atoms make a or b vanish and psi undefined. The term then adds neither
            // energy nor gradient and leaves e at 0.
            if (aa < 1e-12 || bb < 1e-12 || gl < 1e-6) {
                e = 0.0;
                return;
            }
            // Blondel-Karplus form with f = a1 - a2, g = a2 - a3, h = a4 - a3, giving psi in (-pi,
            // pi]. The sign comes from (b x a) . g, so swapping a1 and a4 or reversing g flips it.
            psi = Math.atan2(dot(cross(b, a), g) / gl, dot(a, b));
            calc_E_dE();
            // Fading uses t = angle - limit over the span pi - limit. With the 160 degree default
            // the span is 20 degrees: an angle of 150 degrees gives factor 1, and 180 degrees
            // gives 0.
            double lim = angleScaleAtDihedralsLimit;
            double t1 = angle1.getAngle() - lim;
            double t2 = angle2.getAngle() - lim;
            double s1 = scale(t1, Math.PI - lim);
            double s2 = scale(t2, Math.PI - lim);
            // The energy added is e * s1 * s2. The unscaled e stays in place until the end,
            // because the angle gradients below need it for the product rule.
            totalEnergy += e * s1 * s2;
            if (wishDerivates) {
                double d = dE * s1 * s2;
                double fg = dot(f, g) / (aa * gl);
                double hg = dot(h, g) / (bb * gl);
                for (int k = 0; k < 3; k++) {
                    double d1 = -gl / aa * a[k];
                    double d4 = gl / bb * b[k];
                    a1.addD(k, d * d1);
                    a4.addD(k, d * d4);
                    a2.addD(k, d * (-d1 + fg * a[k] - hg * b[k]));
                    a3.addD(k, d * (-d4 - fg * a[k] + hg * b[k]));
                }
                // The chain rule adds the gradient of the bond angles only where a factor is below
                // 1. Where both are 1 their slope is zero and the call would add nothing.
                if (s1 < 1.0) {
                    addAngleGradient(angle1, e * scaleGrad(t1, Math.PI - lim) * s2);
                }
                if (s2 < 1.0) {
                    addAngleGradient(angle2, e * s1 * scaleGrad(t2, Math.PI - lim));
                }
            }
            // From here on e holds the faded value, so toString reports what was counted.
            e *= s1 * s2;
        }

        @Override
        public String toString() {
            return super.toString() + " " + a1 + " - " + a2 + " - " + a3 + " - " + a4 + " psi: " + Math.toDegrees(psi);
        }
    }

    /**
     * Inversion at the centre a2: psi is the angle of the bond a2-a4 to the plane a1-a2-a3 (of the first angle),
     * signed by (a1 - a2) x (a3 - a2); invSin and invCos are its sine and cosine, dE = dE/d(psi).
     * The term fades out as the plane's angle goes above the inversion limit.
     */
    public abstract class FFInversion extends FFComponent {

        private final FFAngle plane;
        private final FFAtom at1;
        private final FFAtom at2;
        private final FFAtom at3;
        private final FFAtom at4;
        protected double invSin;
        protected double invCos;

        public FFInversion(FFAngle angle1, FFAngle angle2, FFAngle angle3) throws FFComponentException {
            plane = angle1;
            at1 = angle1.getA1();
            at2 = angle1.getA2();
            at3 = angle1.getA3();
            // at4 is the end of the second angle that is neither at1 nor at3. The check then makes
            // sure all three angles share the centre.
            at4 = angle2.getA1() == at1 || angle2.getA1() == at3 ? angle2.getA3() : angle2.getA1();
            if (angle2.getA2() != at2 || angle3.getA2() != at2 || at4 == at1 || at4 == at3) {
                throw new FFComponentException("The angles of an inversion must have one centre and three ends");
            }
        }

        public FFAtom getA1() {
            return at1;
        }

        /** The centre. */
        public FFAtom getA2() {
            return at2;
        }

        public FFAtom getA3() {
            return at3;
        }

        /** The atom off the plane. */
        public FFAtom getA4() {
            return at4;
        }

        @Override
        public void calcFF() {
            double[] a = new double[3];
            double[] c = new double[3];
            double[] d = new double[3];
            for (int k = 0; k < 3; k++) {
                a[k] = at1.getCoordinate(k) - at2.getCoordinate(k);
                c[k] = at3.getCoordinate(k) - at2.getCoordinate(k);
                d[k] = at4.getCoordinate(k) - at2.getCoordinate(k);
            }
            double[] n = cross(a, c);
            double nl = Math.sqrt(dot(n, n));
            double dl = Math.sqrt(dot(d, d));
            // A degenerate plane or a zero a2-a4 distance leaves s undefined. The term is then
            // skipped with e = 0.
            if (nl < 1e-12 || dl < 1e-12) {
                e = 0.0;
                return;
            }
            // s is the cosine between the plane normal and a2-a4, which is the sine of a2-a4's
            // angle to the plane. cleanTrig keeps rounding from pushing it past 1.
            double s = cleanTrig(dot(n, d) / (nl * dl));
            invSin = s;
            invCos = Math.sqrt(1.0 - s * s);
            calc_E_dE();
            double lim = angleScaleAtInversionLimit;
            double t = plane.getAngle() - lim;
            double sc = scale(t, Math.PI - lim);
            totalEnergy += e * sc;
            if (wishDerivates) {
                // dpsi = ds / cos(psi). The floor of 1e-10 stops a division by zero when a2-a4 is
                // perpendicular to the plane. The gradient is then large but finite.
                double f = dE * sc / Math.max(invCos, 1e-10);
                double[] w = new double[3];
                double[] g4 = new double[3];
                for (int k = 0; k < 3; k++) {
                    // w is ds/dn. Since n = a x c, ds/da = c x w and ds/dc = w x a. The centre
                    // takes minus the sum, so the gradient has no net translation.
                    w[k] = (d[k] / dl - s * n[k] / nl) / nl;
                    g4[k] = (n[k] / nl - s * d[k] / dl) / dl;
                }
                double[] g1 = cross(c, w);
                double[] g3 = cross(w, a);
                for (int k = 0; k < 3; k++) {
                    at1.addD(k, f * g1[k]);
                    at3.addD(k, f * g3[k]);
                    at4.addD(k, f * g4[k]);
                    at2.addD(k, -f * (g1[k] + g3[k] + g4[k]));
                }
                if (sc < 1.0) {
                    addAngleGradient(plane, e * scaleGrad(t, Math.PI - lim));
                }
            }
            e *= sc;
        }

        @Override
        public String toString() {
            return super.toString() + " " + at1 + " - " + at2 + " - " + at3 + " / " + at4 + " sin: " + invSin;
        }
    }

    /** A long range term between the atoms a1 and a2 set before each {@link #calcFF()}; dE = dE/d(distance). */
    public abstract class FFVector extends FFComponent {

        protected FFAtom a1;
        protected FFAtom a2;
        protected double length;
        protected double weight = 1.0;
        /** Pairs farther than this many equilibrium distances (plus a smoothing zone) are left out; 0: none. */
        protected double cutOffForVDW = 2.5;
        /** a2 - a1 and its unit vector. */
        protected final double[] vec = new double[3];
        protected final double[] normalizedVec = new double[3];
        protected boolean valuesFilled;

        protected boolean calcGeom() {
            for (int k = 0; k < 3; k++) {
                vec[k] = a2.getCoordinate(k) - a1.getCoordinate(k);
            }
            length = Math.sqrt(dot(vec, vec));
            double s = length > 0.0 ? 1.0 / length : 0.0;
            for (int k = 0; k < 3; k++) {
                normalizedVec[k] = vec[k] * s;
            }
            valuesFilled = true;
            return true;
        }

        @Override
        public void calcFF() {
            // The atoms change between calls, so the geometry is always recomputed rather than
            // cached.
            valuesFilled = false;
            calcGeom();
            calc_E_dE();
            // The weight scales both the energy and the gradient. This keeps the pair's gradient
            // consistent with its energy.
            e *= weight;
            totalEnergy += e;
            if (wishDerivates) {
                for (int k = 0; k < 3; k++) {
                    a1.addD(k, -dE * weight * normalizedVec[k]);
                    a2.addD(k, dE * weight * normalizedVec[k]);
                }
            }
        }

        @Override
        public String toString() {
            return super.toString() + " " + a1 + " - " + a2 + " r: " + length;
        }
    }
}
