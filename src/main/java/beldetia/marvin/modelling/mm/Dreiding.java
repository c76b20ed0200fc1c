/*
 * Implements the Dreiding force field on top of CXNForceField. Each atom gets a parameter row from
 * the static types table, chosen by element, hybridization and neighbourhood. The factory
 * overrides then turn bonds, angle pairs, inversion triples, dihedral pairs and the long-range
 * pair term into Dreiding energy components; each of these fills e and dE, and the van der Waals
 * forms add straight into totalEnergy. The components read state inherited from the base class:
 * mol, ctab, btab, bondsOfAtom and atoms. init runs the base set-up first, then appends extra
 * cumulene dihedrals to ffComp.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.NumberFormats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.search.util.ShortestPath;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dreiding force field.
 */
public class Dreiding extends CXNForceField {

	protected static final boolean COMPARE_WITH_OLD = true;
	/**
	 * Type ids double as indexes into the types array, so each constant must equal the position of
	 * its row; getDreidingAtomType checks this. DEFAULT has no row: atoms that match no case get a
	 * fresh DreidingAtomType carrying this id.
	 */
	public static final int H_ = 0;
	public static final int H_HB = 1;
	public static final int H__b = 2;
	public static final int B_3 = 3;
	public static final int B_2 = 4;
	public static final int C_3 = 5;
	public static final int C_R = 6;
	public static final int C_2 = 7;
	public static final int C_1 = 8;
	public static final int N_3 = 9;
	public static final int N_R = 10;
	public static final int N_2 = 11;
	public static final int N_1 = 12;
	public static final int O_3 = 13;
	public static final int O_R = 14;
	public static final int O_2 = 15;
	public static final int O_1 = 16;
	public static final int F_ = 17;
	public static final int Al3 = 18;
	public static final int Si3 = 19;
	public static final int P_3 = 20;
	public static final int S_3 = 21;
	public static final int Cl_ = 22;
	public static final int Ga3 = 23;
	public static final int Ge3 = 24;
	public static final int As3 = 25;
	public static final int Se3 = 26;
	public static final int Br_ = 27;
	public static final int In3 = 28;
	public static final int Sn3 = 29;
	public static final int Sb3 = 30;
	public static final int Te3 = 31;
	public static final int I_ = 32;
	public static final int Na_ = 33;
	public static final int Ca_ = 34;
	public static final int Fe_ = 35;
	public static final int Zn_ = 36;
	public static final int C_R1 = 37;
	public static final int C_34 = 38;
	public static final int C_33 = 39;
	public static final int C_32 = 40;
	public static final int C_31 = 41;
	public static final int Li_ = 42;
	public static final int S_non = 43;
	public static final int Al_non = 44;
	public static final int Si_non = 45;
	public static final int Ga_non = 46;
	public static final int Ge_non = 47;
	public static final int As_non = 48;
	public static final int Se_non = 49;
	public static final int In_non = 50;
	public static final int Sn_non = 51;
	public static final int Sb_non = 52;
	public static final int Te_non = 53;
	public static final int Fe_non = 54;
	public static final int Zn_non = 55;
	public static final int P_non = 56;
	public static final int C_2CP = 57;
	public static final int LP = 58;
	public static final int O_ester = 59;
	public static final int C_carbonyl = 60;
	public static final int DEFAULT = 61;

	/**
	 * Parameter record for one Dreiding atom type. The equilibrium angle is held three ways
	 * (cosine, radians, degrees) so the cosine and harmonic angle forms can each read the value
	 * they need without converting.
	 */
	public static class DreidingAtomType {

		/**
		 * Codes 1, 2 and 3 follow the digit in the labels; 4 marks the resonant/planar types (C_R,
		 * N_R, O_R, O_ester, C_carbonyl), and isSp2 treats both 2 and 4 as sp2.
		 */
		private final int hybridization;
		private final double bondRadius;
		private final double cosAngle;
		private final double angleRad;
		private final double angleDeg;

		private double vdWR0;
		private final double vdWKhi0;
		private final double vdWD0;

		private final int atomicNumber;
		private final String label;
		private int id;
		private boolean transitionMetal;
		private boolean oxigenColumn;
		private boolean useVdwInAngleTerm;

		/**
		 * Multiplies angle_K in DreidingAngle; the _non rows use 0.1, so their 180 degree angle
		 * terms are ten times softer.
		 */
		private double angleScale = 1;

		public DreidingAtomType(int id, String label, int hybridization, int atomicNumber, double bondRadius, double cosAngle, double angleRad, double angleDeg, double vdWR0, double vdWKhi0, double vdWD0, double angleScale) {
			this.id = id;
			this.angleScale = angleScale;
			this.label = label;
			this.hybridization = hybridization;
			this.atomicNumber = atomicNumber;
			this.bondRadius = bondRadius;
			this.cosAngle = cosAngle;
			this.angleRad = angleRad;
			this.angleDeg = angleDeg;
			this.vdWR0 = vdWR0;
			this.vdWKhi0 = vdWKhi0;
			this.vdWD0 = vdWD0;

			this.transitionMetal = Dreiding.isTransitionMetal(atomicNumber);
			oxigenColumn = Dreiding.isOxigenColumn(atomicNumber);
			// Read by isAcceptableVdw to keep 1-3 van der Waals pairs whose shared neighbour has
			// this flag. It starts equal to transitionMetal, and the range checks switch it on for
			// atomic numbers 13 to 16, 31 to 33 and 49 to 53.
			useVdwInAngleTerm = transitionMetal;

			if (atomicNumber >= 13 && atomicNumber <= 16) {
				useVdwInAngleTerm = true;
			}
			if (atomicNumber >= 31 && atomicNumber < 34) {
				useVdwInAngleTerm = true;
			}
			if (atomicNumber >= 49 && atomicNumber <= 53) {
				useVdwInAngleTerm = true;
			}
			if (atomicNumber == 11 && atomicNumber == 20) {
				useVdwInAngleTerm = true;
			}

		}

		public double getAngleScale() {
			return angleScale;
		}

		public String getLabel() {
			return label;
		}

		public double getAngleDeg() {
			return angleDeg;
		}

		public double getAngleRad() {
			return angleRad;
		}

		public double getBondRadius() {
			return bondRadius;
		}

		public double getCosAngle() {
			return cosAngle;
		}

		public int getHybridization() {
			return hybridization;
		}

		public double getVdWD0() {
			return vdWD0;
		}

		public double getVdWKhi0() {
			return vdWKhi0;
		}

		public double getVdWR0() {
			return vdWR0;
		}

		public int getAtomicNumber() {
			return atomicNumber;
		}

		public int getId() {
			return id;
		}

		public boolean isOxigenColumn() {
			return oxigenColumn;
		}

		public boolean isTransitionMetal() {
			return transitionMetal;
		}

		public boolean isUseVdwInAngleTerm() {
			return useVdwInAngleTerm;
		}

		/**
		 * True for even codes only: C_2 (2) and C_R (4) give true, while C_3 (3) and H_ (1) give
		 * false.
		 */
		public boolean isSp2() {
			return ((getHybridization() % 2) == 0);
		}
	}

	/**
	 * Returns true for the d-block ranges 21-30, 39-48, 71-80 and 103-112, and also for 57-70 and
	 * 89-102. The result decides transition-metal handling in angles, dihedrals and the vdW flag.
	 */
	private static boolean isTransitionMetal(int atomicNumber) {
		boolean t = false;
		if (atomicNumber >= 21 && atomicNumber <= 30) {
			t = true;
		} else if (atomicNumber >= 39 && atomicNumber <= 48) {
			t = true;
		} else if (atomicNumber >= 71 && atomicNumber <= 80) {
			t = true;
		} else if (atomicNumber >= 103 && atomicNumber <= 112) {
			t = true;
		} else if (atomicNumber >= 57 && atomicNumber <= 70) {
			t = true;
		} else if (atomicNumber >= 89 && atomicNumber <= 102) {
			t = true;
		} else {
			t = false;
		}
		return t;
	}

	/**
	 * Group 16 by atomic number (O, S, Se, Te, Po). The flag selects the special torsion sets in
	 * createFFDihedral.
	 */
	private static boolean isOxigenColumn(int atomicNumber) {
		boolean oxigenColumn;
		if (atomicNumber == 8 || atomicNumber == 16 || atomicNumber == 34 || atomicNumber == 52 || atomicNumber == 84) {
			oxigenColumn = true;
		} else {
			oxigenColumn = false;
		}
		return oxigenColumn;
	}

	/**
	 * Each torsion set is a barrier V, a periodicity N and a phase Psi in degrees, with a radian
	 * twin. createFFDihedral copies only the _rad phases into psi0, and calcFactors spreads V over
	 * all torsions of the central bond.
	 */
	private static final double tors33V = 2.0; // in Kcal/mol
	private static final int tors33N = 3;
	private static final double tors33Psi = 180.0; // in degrees
	private static final double tors33Psi_rad = Math.PI;

	private static final double tors23V = 1.0; // in Kcal/mol
	private static final int tors23N = 6;
	private static final double tors23Psi = 0.0; // in degrees
	private static final double tors23Psi_rad = 0.0;

	private static final double tors22V = 45.0; // in Kcal/mol
	private static final int tors22N = 2;
	private static final double tors22Psi = 180.0; // in degrees
	private static final double tors22Psi_rad = Math.PI;

	private static final double tors22resV = 25.0; // in Kcal/mol
	private static final int tors22resN = 2;
	private static final double tors22resPsi = 180.0; // in degrees
	private static final double tors22resPsi_rad = Math.PI;

	private static final double tors22sinV = 5.0; // in Kcal/mol
	private static final int tors22sinN = 2;
	private static final double tors22sinPsi = 180.0; // in degrees
	private static final double tors22sinPsi_rad = Math.PI;

	private static final double tors22sinArV = 10.0; // in Kcal/mol
	private static final int tors22sinArN = 2;
	private static final double tors22sinArPsi = 180.0; // in degrees
	private static final double tors22sinArPsi_rad = Math.PI;

	private static final double tors11V = 0.0; // in Kcal/mol
	private static final int tors11N = 0;
	private static final double tors11Psi = 0.0; // in degrees
	private static final double tors11Psi_rad = 0.0;

	private static final double tors3O3OV = 2.0; // in Kcal/mol
	private static final int tors3O3ON = 2;
	private static final double tors3O3OPsi = 90.0; // in degrees
	private static final double tors3O3OPsi_rad = Math.PI / 2.0;

	private static final double tors3O2V = 2.0; // in Kcal/mol
	private static final int tors3O2N = 2;
	private static final double tors3O2Psi = 180.0; // in degrees
	private static final double tors3O2Psi_rad = Math.PI;

	private static final double tors332V = 1.0; // in Kcal/mol
	private static final int tors332N = 3;
	private static final double tors332Psi = 180.0; // in degrees
	private static final double tors332Psi_rad = Math.PI;


	/**
	 * Multiplies the bond force constant and the dihedral barrier whenever an atom carries the
	 * DEFAULT fallback type, so unparameterised atoms are held loosely.
	 */
	private static final double defaultscale = 0.3;
	private static final double defaultAngleScale = 0.1; // angle scale for sp2 centres next to a transition metal with three neighbours

	/**
	 * Subtracted from the bond radii sum to get the bond equilibrium length
	 */
	private static final double bond_delta = 0.01;
	/**
	 * Multiplied in DreidingBond by a bond-order factor: 2x for double, 3x for triple, 1.5x for
	 * type 4.
	 */
	private static final double bond_K = 700.0; // Kcal/mol A^2
	private static final double bond_D = 70.0; // Kcal/mol
	/**
	 * The effective angle constant is angle_K times the central atom's angle scale, for example
	 * 100 for C_3 and 10 for the _non types.
	 */
	private static final double angle_K = 100.0; // Kcal/mol rad2
	/**
	 * Planar inversion constant: the planar forms give invK * (1 - cos) / 3, so one term ranges
	 * from 0 up to 2 * invK / 3 = 26.67.
	 */
	private static final double invK = 40.0; // Kcal/mol
	private static final double invPsi0 = 0.0; // deg
	/**
	 * Used by the non-planar forms as invC * (cos - invCcosPsi0)^2 / 6, which is zero at the 54.74
	 * degree tetrahedral inversion angle.
	 */
	private static final double invC = 59.9935;
	private static final double invCPsi0 = 54.74; // deg   // = acos(1 / 3^0.5) * 180 / PI
	private static final double invCcosPsi0 = 0.5772877;	// 1 / 3^0.5
	private static final double hydDhb = 9.5; // Kcal/mol
	private static final double hydRhb = 2.75; // A
	/**
	 * Hydrazine-like torsion around N-N or N-O next to an amide nitrogen: barrier 9, two-fold,
	 * phase 90 degrees.
	 */
	private static final double torsHPsi_rad = Math.PI / 2.0;
	private static final double torsHV = 9.0; //  Kcal/mol
	private static final int torsHN = 2;
	/**
	 * Multiplies the hydrazine barrier when a hydrogen end sits on the non-amide central atom.
	 */
	private double torsH_hydrogenScale = 1.0;	// use this scale to control hydrogen dihedral energy contribution
	/**
	 * Replaces the central atom's angle scale for N_3 angles that reach an amide nitrogen, giving
	 * k = 90 instead of 100.
	 */
	private static final double angleHscale = 0.9;
	/**
	 * Both scales are applied only by the two Lennard-Jones forms when they combine the per-type
	 * R0 and D0.
	 */
	private double VDW_RADIUS_SCALE = 1;
	private double VDW_WELLDEPTH_SCALE = 1;
	/**
	 * Selects the pair term built by createFFLongRange; the initial 2 is VDW_LENNARD_CAPPED.
	 */
	private int vdwType = 2;
	/**
	 * When true, createFFInversion builds the mapped forms, which stretch the inversion angle so
	 * each energy peaks at 90 degrees.
	 */
	private boolean useCorrectedInversionForm = true;
	/**
	 * DreidingCorrectedAngle stays harmonic between these bounds and switches to cubic
	 * continuations outside them; the setters change them for angles evaluated afterwards.
	 */
	private double angleScaleUpperInterval = Math.PI * 5 / 6.0;		// 150 degrees
	private double angleScaleLowerInterval = Math.PI / 6.0;		// 30 degrees
	/**
	 * Bit mask read by createFFAngle; the initial 4 is ANGLEMODQUADRATIC and selects
	 * DreidingCorrectedAngle.
	 */
	private int angleTreatment = 4;

	/**
	 * cosine type:	V(theta) = 0.5 Kt0 (cos(theta) - cos(theta0))^2
	 */
	public static final int ANGLECOS = 1;

	/**
	 * V(theta) =      0.5 * K^* (theta - theta0)^2
	 * This is the original
	 */
	public static final int ANGLEQUADRATIC = 2;
	/**
	 * Quadratic form inside the [angleScaleLowerInterval, angleScaleUpperInterval] range,
	 * cubic continuation outside of it.
	 */
	public static final int ANGLEMODQUADRATIC = 4;
	/**
	 * for 180.0 degrees angles the cosine is forced
	 */
	public static final int ANGLEFORCEDCOSONLINEAR = 8;

	/**
	 * Width of the smoothing zone of the van der Waals cutoff.
	 */
	private static final double RANGE_FOR_VDW_CUTOFF = 0.5;
	/**
	 * Values for setVdwType; any other value makes createFFLongRange throw.
	 */
	public static final int VDW_LENNARD = 1;
	public static final int VDW_LENNARD_CAPPED = 2;
	public static final int VDW_EXP = 3;

	/**
	 * Row order must follow the id constants because all lookups index types[id] directly. The
	 * _non rows are the hypervalent variants: 180 degree equilibrium angle and angle scale 0.1.
	 */
	private static final DreidingAtomType[] types = { // id, label, hybridization, atomic number, bond radius, cos(angle), angle (rad), angle (deg), vdW R0, vdW khi0, vdW D0, angle scale
		new DreidingAtomType(H_, "H_", 1, 1, 0.33, -1.0, 3.14159265, 180.0, 3.195, 12.382, 0.0152, 1.0),
		new DreidingAtomType(H_HB, "H_HB", 1, 1, 0.33, -1.0, 3.14159265, 180.0, 3.195, 12.0, 0.0001, 1.0),
		new DreidingAtomType(H__b, "H__b", 1, 1, 0.51, 0.0, 1.57079633, 90.0, 3.195, 12.382, 0.0152, 1.0),
		new DreidingAtomType(B_3, "B_3", 3, 5, 0.88, -0.333329702763402, 1.91062939, 109.471, 4.02, 14.23, 0.095, 1.0),
		new DreidingAtomType(B_2, "B_2", 2, 5, 0.79, -0.5, 2.0943951, 120.0, 4.02, 14.23, 0.095, 1.0),
		new DreidingAtomType(C_3, "C_3", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 3.8983, 14.034, 0.0951, 1.0),
		new DreidingAtomType(C_R, "C_R", 4, 6, 0.7, -0.5, 2.0943951, 120.0, 3.8983, 14.034, 0.0951, 1.0),
		new DreidingAtomType(C_2, "C_2", 2, 6, 0.67, -0.5, 2.0943951, 120.0, 3.8983, 14.034, 0.0951, 1.0),
		new DreidingAtomType(C_1, "C_1", 1, 6, 0.602, -1.0, 3.14159265, 180.0, 3.8983, 14.034, 0.0951, 1.0),
		new DreidingAtomType(N_3, "N_3", 3, 7, 0.702, -0.287360519849712, 1.86226631, 106.7, 3.6621, 13.843, 0.0774, 1.0),
		new DreidingAtomType(N_R, "N_R", 4, 7, 0.65, -0.5, 2.0943951, 120.0, 3.6621, 13.843, 0.0774, 1.0),
		new DreidingAtomType(N_2, "N_2", 2, 7, 0.615, -0.5, 2.0943951, 120.0, 3.6621, 13.843, 0.0774, 1.0),
		new DreidingAtomType(N_1, "N_1", 1, 7, 0.556, -1.0, 3.14159265, 180.0, 3.6621, 13.843, 0.0774, 1.0),
		new DreidingAtomType(O_3, "O_3", 3, 8, 0.66, -0.250548973879778, 1.8240436, 104.51, 3.4046, 13.483, 0.0957, 1.0),
		new DreidingAtomType(O_R, "O_R", 4, 8, 0.66, -0.5, 2.0943951, 120.0, 3.4046, 13.483, 0.0957, 1.0),
		new DreidingAtomType(O_2, "O_2", 2, 8, 0.56, -0.5, 2.0943951, 120.0, 3.4046, 13.483, 0.0957, 1.0),
		new DreidingAtomType(O_1, "O_1", 1, 8, 0.528, -1.0, 3.14159265, 180.0, 3.4046, 13.483, 0.0957, 1.0),
		new DreidingAtomType(F_, "F_", 1, 9, 0.611, -1.0, 3.14159265, 180.0, 3.472, 14.444, 0.0725, 1.0),
		new DreidingAtomType(Al3, "Al3", 3, 13, 1.047, -0.333329702763402, 1.91062939, 109.471, 4.39, 12.0, 0.31, 1.0),
		new DreidingAtomType(Si3, "Si3", 3, 14, 0.937, -0.333329702763402, 1.91062939, 109.471, 4.27, 12.0, 0.31, 1.0),
		new DreidingAtomType(P_3, "P_3", 3, 15, 0.89, -0.0575640269595672, 1.62839219, 93.3, 4.15, 12.0, 0.32, 1.0),
		new DreidingAtomType(S_3, "S_3", 3, 16, 1.04, -0.0366437087065559, 1.60744824, 92.1, 4.03, 12.0, 0.344, 1.0),
		new DreidingAtomType(Cl_, "Cl_", 1, 17, 0.997, -1.0, 3.14159265, 180.0, 3.9503, 13.861, 0.2833, 1.0),
		new DreidingAtomType(Ga3, "Ga3", 3, 31, 1.21, -0.333329702763402, 1.91062939, 109.471, 4.39, 12.0, 0.4, 1.0),
		new DreidingAtomType(Ge3, "Ge3", 3, 32, 1.21, -0.333329702763402, 1.91062939, 109.471, 4.27, 12.0, 0.4, 1.0),
		new DreidingAtomType(As3, "As3", 3, 33, 1.21, -0.0366437087065559, 1.60744824, 92.1, 4.15, 12.0, 0.41, 1.0),
		new DreidingAtomType(Se3, "Se3", 3, 34, 1.21, -0.0104717841162455, 1.5812683, 90.6, 4.03, 12.0, 0.43, 1.0),
		new DreidingAtomType(Br_, "Br_", 1, 35, 1.167, -1.0, 3.14159265, 180.0, 3.95, 12.0, 0.37, 1.0),
		new DreidingAtomType(In3, "In3", 3, 49, 1.39, -0.333329702763402, 1.91062939, 109.471, 4.59, 12.0, 0.55, 1.0),
		new DreidingAtomType(Sn3, "Sn3", 3, 50, 1.373, -0.333329702763402, 1.91062939, 109.471, 4.47, 12.0, 0.55, 1.0),
		new DreidingAtomType(Sb3, "Sb3", 3, 51, 1.432, -0.0279216387235686, 1.59872159, 91.6, 4.35, 12.0, 0.55, 1.0),
		new DreidingAtomType(Te3, "Te3", 3, 52, 1.28, -0.00523596383141964, 1.57603231, 90.3, 4.23, 12.0, 0.57, 1.0),
		new DreidingAtomType(I_, "I_", 1, 53, 1.36, -1.0, 3.14159265, 180.0, 4.15, 12.0, 0.51, 1.0),
		new DreidingAtomType(Na_, "Na_", 1, 11, 1.86, 0.0, 1.57079633, 90.0, 3.144, 12.0, 0.5, 1.0),
		new DreidingAtomType(Ca_, "Ca_", 1, 20, 1.94, 0.0, 1.57079633, 90.0, 3.472, 12.0, 0.05, 1.0),
		new DreidingAtomType(Fe_, "Fe_", 1, 26, 1.285, 0.0, 1.57079633, 90.0, 4.54, 12.0, 0.055, 1.0),
		new DreidingAtomType(Zn_, "Zn_", 1, 30, 1.33, -0.333329702763402, 1.91062939, 109.471, 4.54, 12.0, 0.055, 1.0),
		new DreidingAtomType(C_R1, "C_R1", 4, 6, 0.7, -0.5, 2.0943951, 120.0, 4.23, 14.034, 0.1356, 1.0),
		new DreidingAtomType(C_34, "C_34", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.237, 12.0, 0.3016, 1.0),
		new DreidingAtomType(C_33, "C_33", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.1524, 12.0, 0.25, 1.0),
		new DreidingAtomType(C_32, "C_32", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 4.0677, 12.0, 0.1984, 1.0),
		new DreidingAtomType(C_31, "C_31", 3, 6, 0.77, -0.333329702763402, 1.91062939, 109.471, 3.983, 12.0, 0.1984, 1.0),
		new DreidingAtomType(Li_, "Li_", 1, 3, 1.1, -1.0, 3.14159265, 180.0, 3.195, 12.0, 0.0152, 1.0),
		new DreidingAtomType(S_non, "S_non", 3, 16, 1.04, -1.0, 3.14159265, 180.0, 4.03, 12.0, 0.344, 0.1),
		new DreidingAtomType(Al_non, "Al_non", 3, 13, 1.047, -1.0, 3.14159265, 180.0, 4.39, 12.0, 0.31, 0.1),
		new DreidingAtomType(Si_non, "Si_non", 3, 14, 0.937, -1.0, 3.14159265, 180.0, 4.27, 12.0, 0.31, 0.1),
		new DreidingAtomType(Ga_non, "Ga_non", 3, 31, 1.21, -1.0, 3.14159265, 180.0, 4.39, 12.0, 0.4, 0.1),
		new DreidingAtomType(Ge_non, "Ge_non", 3, 32, 1.21, -1.0, 3.14159265, 180.0, 4.27, 12.0, 0.4, 0.1),
		new DreidingAtomType(As_non, "As_non", 3, 33, 1.21, -1.0, 3.14159265, 180.0, 4.15, 12.0, 0.41, 0.1),
		new DreidingAtomType(Se_non, "Se_non", 3, 34, 1.21, -1.0, 3.14159265, 180.0, 4.03, 12.0, 0.43, 0.1),
		new DreidingAtomType(In_non, "In_non", 3, 49, 1.39, -1.0, 3.14159265, 180.0, 4.59, 12.0, 0.55, 0.1),
		new DreidingAtomType(Sn_non, "Sn_non", 3, 50, 1.373, -1.0, 3.14159265, 180.0, 4.47, 12.0, 0.55, 0.1),
		new DreidingAtomType(Sb_non, "Sb_non", 3, 51, 1.432, -1.0, 3.14159265, 180.0, 4.35, 12.0, 0.55, 0.1),
		new DreidingAtomType(Te_non, "Te_non", 3, 52, 1.28, -1.0, 3.14159265, 180.0, 4.23, 12.0, 0.57, 0.1),
		new DreidingAtomType(Fe_non, "Fe_non", 3, 26, 1.285, -1.0, 3.14159265, 180.0, 4.54, 12.0, 0.055, 0.1),
		new DreidingAtomType(Zn_non, "Zn_non", 3, 30, 1.33, -1.0, 3.14159265, 180.0, 4.54, 12.0, 0.055, 0.1),
		new DreidingAtomType(P_non, "P_non", 3, 15, 0.89, -1.0, 3.14159265, 180.0, 4.15, 12.0, 0.32, 0.1),
		new DreidingAtomType(C_2CP, "C_2CP", 2, 6, 0.67, -1.0, 3.14159265, 180.0, 3.8983, 14.034, 0.0951, 1.0),
		new DreidingAtomType(LP, "LP", 1, 0, 1.25, -1.0, 3.14159265, 180.0, 3.195, 12.382, 0.0152, 1.0),
		new DreidingAtomType(O_ester, "O_ester", 4, 8, 0.66, -0.5, 2.0943951, 120.0, 3.4046, 13.483, 0.0957, 1.0),
		new DreidingAtomType(C_carbonyl, "C_carbonyl", 4, 6, 0.7, -0.5, 2.0943951, 120.0, 3.8983, 14.034, 0.0951, 1.0)
	};

	/**
	 * Bond equilibrium length is the bond radii sum minus bond_delta
	 */
	public static double eqBond(DreidingAtomType t1, DreidingAtomType t2) {
		// For C_3 with C_3 this gives 0.77 + 0.77 - 0.01 = 1.53 Å; for C_3 with H_ it gives 0.77 +
		// 0.33 - 0.01 = 1.09 Å.
		return t1.getBondRadius() + t2.getBondRadius() - bond_delta;
	}

	/**
	 * @param atomseq
	 * @return	the neighbour count of the given atom, not counting
	 * lone pair pseudo atoms (atomic number 130) as neighbours.
	 */
	private int neighbourCountWithoutLonePairs(int atomseq) {
		// ctab lists lone-pair pseudo atoms alongside real neighbours, so this filter matters. An
		// oxygen with two real neighbours and two lone pairs returns 2 while its ctab row has
		// length 4.
		int c = 0;

		for (int i = 0; i < ctab[atomseq].length; i++) {
			if (mol.getAtom(ctab[atomseq][i]).getAtno() != 130) {
				c++;
			}
		}
		return c;
	}

	/**
	 * Wraps one molecule atom with its Dreiding type. The type is fixed once in the constructor,
	 * which reads mol, ctab, btab and getHybr, so those must already be filled for the molecule
	 * when atoms are created.
	 */
	class DreidingAtom extends FFAtom {

		private final DreidingAtomType type;

		public DreidingAtom(int atomSeqInMol) {
			super(atomSeqInMol);

			DreidingAtomType d = null;


			MolAtom a = mol.getAtom(atomSeqInMol);
			int hyb = getHybr(atomSeqInMol);
			// neigh counts lone-pair pseudo atoms and neighLP does not; the element cases below
			// use one or the other on purpose, so swapping them changes which type is picked.
			int neigh = ctab[atomSeqInMol].length;
			int neighLP = neighbourCountWithoutLonePairs(atomSeqInMol);

			switch (a.getAtno()) {
				case 1: // H
					// H__b is chosen when neighAt reports 2 for atomic number 5. Otherwise H_HB is
					// chosen when neighAt reports 1 for 7, 8, 9, 16 or 17, checked in that order,
					// and plain H_ in all other cases.
					if (neighAt(atomSeqInMol, 5) == 2) {
						d = types[H__b];
						break;
					}

					if (neighAt(atomSeqInMol, 7) == 1) {
						d = types[H_HB];
						break;
					} else if (neighAt(atomSeqInMol, 8) == 1) {
						d = types[H_HB];
						break;
					} else if (neighAt(atomSeqInMol, 9) == 1) {
						d = types[H_HB];
						break;
					} else if (neighAt(atomSeqInMol, 16) == 1) {
						d = types[H_HB];
						break;
					} else if (neighAt(atomSeqInMol, 17) == 1) {
						d = types[H_HB];
						break;
					}

					d = types[H_];

					break;
				case 3: // Li
					d = types[Li_];
					break;
				case 5: // B
					// Any other boron hybridization leaves d null, and the DEFAULT fallback below
					// then applies.
					if (hyb == 3) {
						d = types[B_3];
					}
					if (hyb == 2) {
						d = types[B_2];
					}
					if (hyb == 4) {
						d = types[B_2]; // B_R not defined in Dreiding
					}
					break;
				case 6: // C
					// d starts as C_3 so an unexpected hybridization still gets carbon parameters.
					// For sp3 the full neighbour count picks C_3 (4), C_31 (3), C_32 (2), C_33 (1)
					// or C_34 (0); these differ only in their larger vdW R0 and D0.
					d = types[C_3];
					if (hyb == 3) {
						if (neigh == 4) {
							d = types[C_3];
						} else if (neigh == 3) {
							d = types[C_31];
						} else if (neigh == 2) {
							d = types[C_32];
						} else if (neigh == 1) {
							d = types[C_33];
						} else if (neigh == 0) {
							d = types[C_34];
						}
						break;
					} else if (hyb == 2) {
						d = types[C_2];
						if (isInCycloPropeneLikeRing(atomSeqInMol)) {
							d = types[C_2CP];
						}
						if (isCarbonylCarbon(atomSeqInMol)) {
							d = types[C_carbonyl];
						}

					} else if (hyb == 4) {
						// A two-neighbour resonant carbon gets C_R1, which shares C_R geometry but
						// has larger vdW parameters (R0 4.23, D0 0.1356).
						d = types[C_R];
						if (neigh == 2) {
							d = types[C_R1];
						}
					} else if (hyb == 1) {
						d = types[C_1];

					}
					break;

				case 7: // N
					if (hyb == 3) {
						d = types[N_3];
						// A nitrogen next to a carbonyl carbon is treated as planar N_R even
						// though its hybridization is 3.
						if (isAmideNitrogen(atomSeqInMol)) {
							d = types[N_R];
						} else {
							// First promotion: an sp3 nitrogen with fewer than four real
							// neighbours becomes N_R when a neighbour is an sp2 nitrogen that has
							// a double bond to a carbon.
							if (neighLP < 4) {
								for (int jj = 0; jj < neigh; jj++) {
									int n = ctab[atomSeqInMol][jj];
									if (getHybr(n) == 2 && mol.getAtom(n).getAtno() == 7) {
										for (int i = 0; i < ctab[n].length; i++) {
											int nn = ctab[n][i];

											int atn = mol.getAtom(nn).getAtno();
											int bt = mol.getBond(btab.getBondIndex(n, nn)).getType();

											if (bt == 2 && atn == 6) {
												d = types[N_R];
											}
										}
									}
								}
							}

							// Second promotion: any sp2 or resonant carbon neighbour makes the
							// atom N_R. After each promotion check, the reset loops return it to
							// N_3 if any neighbour is an amide nitrogen or any two neighbours are
							// bonded to each other. Those reset conditions do not depend on jj, so
							// when either holds the result is N_3 whatever the neighbour order,
							// and this also undoes the first promotion.
							if (neighLP < 4) {
								for (int jj = 0; jj < neigh; jj++) {
									int n = ctab[atomSeqInMol][jj];

									if (getHybr(n) == 2 || getHybr(n) == 4) {
										if (mol.getAtom(n).getAtno() == 6) {
											d = types[N_R];
										}
									}
									for (int i = 0; i < neigh - 1; i++) {
										if (isAmideNitrogen(ctab[atomSeqInMol][i])) {
											d = types[N_3];
											break;
										}
										for (int j = 1; j < neigh; j++) {
											if (btab.getBondIndex(ctab[atomSeqInMol][i], ctab[atomSeqInMol][j]) != -1) {
												d = types[N_3];
												break;
											}
										}
									}
									// The i loop stops one short of the last neighbour, so that
									// neighbour's amide test is done here.
									if (isAmideNitrogen(ctab[atomSeqInMol][neigh - 1])) {
										d = types[N_3];
									}
								}
							}
						}
						break;
					} else if (hyb == 2) {
						d = types[N_2];
					} else if (hyb == 4) {
						d = types[N_R];
					} else if (hyb == 1) {
						d = types[N_1];
					}
					break;
				case 8: // O
					if (hyb == 3) {
						d = types[O_3];
						// An sp3 oxygen becomes O_ester when a neighbour with atomic number below
						// 10 itself carries a carbonyl-type oxygen. In an ester the ether oxygen's
						// carbonyl-carbon neighbour has the =O, so the ether oxygen qualifies.
						if (neighLP < 3) {
							for (int jj = 0; jj < neigh; jj++) {
								int j = ctab[atomSeqInMol][jj];

								boolean neighbourHasOxo = false;

								for (int i = 0; i < ctab[j].length && !neighbourHasOxo; i++) {
									neighbourHasOxo = isCarboxilOxigen(ctab[j][i]);
								}
								int neighZ = mol.getAtom(j).getAtno();
								if (neighbourHasOxo && neighZ < 10) {
									d = types[O_ester];
								}
							}
						}
					} else if (hyb == 2) {
						d = types[O_2];
					} else if (hyb == 4) {
						d = types[O_R];
					} else if (hyb == 1) {
						d = types[O_1];
					}
					break;
				case 9: // F
					d = types[F_];
					break;
				case 17: // Cl
					d = types[Cl_];
					break;
				case 11: // Na
					d = types[Na_];
					break;
				case 13: // Al
					// Al, Si, P, S, Ga, Ge, As, Se and In switch to their _non type at five or
					// more neighbours; Fe, Zn, Sn, Sb and Te switch at four. Lone-pair pseudo
					// atoms count as neighbours here.
					if (neigh < 5) {
						d = types[Al3];
					} else {
						d = types[Al_non];
					}
					break;
				case 14: // Si
					// Silicon also takes Si_non when it sits in a three-membered ring containing a
					// double bond.
					if (neigh < 5 && !isInCycloPropeneLikeRing(atomSeqInMol)) {
						d = types[Si3];
					} else {
						d = types[Si_non];
					}
					break;
				case 15: // P
					if (neigh < 5) {
						d = types[P_3];
					} else {
						d = types[P_non];
					}
					break;
				case 16: // S
					if (neigh < 5) {
						d = types[S_3];
					} else {
						d = types[S_non];
					}
					break;
				case 20: // Ca
					d = types[Ca_];
					break;
				case 26: // Fe
					if (neigh < 4) {
						d = types[Fe_];
					} else {
						d = types[Fe_non];
					}
					break;
				case 30: // Zn
					if (neigh < 4) {
						d = types[Zn_];
					} else {
						d = types[Zn_non];
					}
					break;
				case 31: // Ga
					if (neigh < 5) {
						d = types[Ga3];
					} else {
						d = types[Ga_non];
					}
					break;
				case 32: // Ge
					if (neigh < 5) {
						d = types[Ge3];
					} else {
						d = types[Ge_non];
					}
					break;
				case 33: // As
					if (neigh < 5) {
						d = types[As3];
					} else {
						d = types[As_non];
					}
					break;
				case 34: // Se
					if (neigh < 5) {
						d = types[Se3];
					} else {
						d = types[Se_non];
					}
					break;
				case 35: // Br
					d = types[Br_];
					break;
				case 49: // In
					if (neigh < 5) {
						d = types[In3];
					} else {
						d = types[In_non];
					}
					break;
				case 50: // Sn
					if (neigh < 4) {
						d = types[Sn3];
					} else {
						d = types[Sn_non];
					}
					break;
				case 51: // Sb
					if (neigh < 4) {
						d = types[Sb3];
					} else {
						d = types[Sb_non];
					}
					break;
				case 52: // Te
					if (neigh < 4) {
						d = types[Te3];
					} else {
						d = types[Te_non];
					}
					break;
				case 53: // I
					d = types[I_];
					break;
				case 130: // lone pair
					d = types[LP];
					break;

				default:
					break;
			}

			// Elements with no case arrive here with d null, as do B, N and O whose hybridization
			// matched no branch.
			if (d == null) {
				// fallback parameters for atoms without a Dreiding type
				d = new DreidingAtomType(DEFAULT, "DEFAULT", 3, a.getAtno(), 1.5, -1.0, 3.14159265, 180.0, 4.0, 12.0, 0.055, 0.1);
			}

			type = d;
		}

		public DreidingAtomType getType() {
			return type;
		}

		@Override
		public String toString() {
			MolAtom a = mol.getAtom(super.getID());
			return super.toString() + " HYB: " + type.getHybridization() + "\tATNO: " + a.getAtno() + " LABEL: " + type.getLabel() + "\n";
		}
	}

	/**
	 * Bond stretch term with force constant bond_K times a bond-order factor. A single C_3-C_3
	 * bond gets k = 700 and r0 = 1.53, a double bond k = 1400, and type 4 k = 1050. Any DEFAULT
	 * end multiplies by 0.3, so a single bond to a DEFAULT atom gets k = 210.
	 */
	class DreidingBond extends FFBond {
		double k = 0.0;
		double rEq = 0.0;

		public DreidingBond(DreidingAtom datom1, DreidingAtom datom2, int type, int bondSeq) {
			super(datom1, datom2, type, bondSeq);

			DreidingAtomType t1 = ((DreidingAtom) getA1()).getType();
			DreidingAtomType t2 = ((DreidingAtom) getA2()).getType();

			double scale = 1.0;

			if (getType() == 2) {
				scale = 2.0;
			} else if (getType() == 3) {
				scale = 3.0;
			} else if (getType() == 4) {
				scale = 1.5;
			}
			if (t1.getId() == DEFAULT || t2.getId() == DEFAULT) {
				scale *= defaultscale;
			}

			k = bond_K * scale;
			rEq = eqBond(t1, t2);
		}

		@Override
		public String toString() {
			return super.toString() + " k:" + k + " r0" + NumberFormats.format_0_00(rEq);
		}

		/**
		 * Harmonic stretch with dE taken with respect to bond length. For C_3-C_3 stretched to
		 * 1.60 Å: x = 0.07 and e = 0.5 * 700 * 0.0049 = 1.715.
		 */
		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;

			// Bits 0 to 3 of whatToCalc switch off bonds, angles, dihedrals and inversions
			// respectively; a set bit returns with e and dE at zero.
			if (whatToCalc != null && whatToCalc.get(0)) {
				return;
			}

			double x = super.getLength() - rEq;
			{
				e = 0.5 * k * x * x;
				if (wishDerivates) {
					dE = k * x;
				}
			}
		}
	}

	/**
	 * Bond whose geometry is recomputed on every calcGeom() call.
	 * Used by dihedrals which are built directly on atoms.
	 */
	private class DreidingBondAutoFlush extends DreidingBond {

		DreidingBondAutoFlush(DreidingAtom datom1, DreidingAtom datom2, int type, int bondSeq) {
			super(datom1, datom2, type, bondSeq);
		}

		/**
		 * Rebuilds the vector, length, unit vector and their reversed copies on every call.
		 * Dihedrals built directly on atoms own these bonds and must see current coordinates each
		 * time.
		 */
		@Override
		void calcGeom() {
			vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
			vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
			vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
			length = MolGeom.getLength(vec);
			V.copyV(normalizedVec, vec);
			V.normalizeSafe(normalizedVec);

			// The reversed vectors point from a2 to a1; DreidingDihedralOnAtoms takes its v1 from
			// inormalizedVec.
			MolGeom.cpVec(vec, ivec);
			MolGeom.cpVec(normalizedVec, inormalizedVec);
			MolGeom.mul(inormalizedVec, -1.0);
			MolGeom.mul(ivec, -1.0);
		}
	}

	/**
	 * Angle term that is harmonic between angleScaleLowerInterval and angleScaleUpperInterval and
	 * uses cubic continuations outside that band. The energy and its slope match the harmonic form
	 * at each bound, and the slope falls to zero at 180 and at 0 degrees.
	 */
	private class DreidingCorrectedAngle extends DreidingAngle {

		public DreidingCorrectedAngle(DreidingBond b1, DreidingBond b2) throws FFComponentException {
			super(b1, b2);
		}

		@Override
		public String toString() {
			return "CORRECTED " + super.toString();
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(1) || k == 0.0) {
				return;
			}
			double x = getAngle();

			if (diagnosticObserver != null) {
				diagnosticObserver.notifyAngleEvaluation(-1, -1, -1, x, getEqulibriumAngle());
			}
			int section = 0;

			// Angles below the lower bound use the low cubic only when no observer is attached, or
			// when the attached observer has tune option 4 enabled; otherwise they stay harmonic.
			if (x > angleScaleUpperInterval) {
				section = 1;
			} else if (x < angleScaleLowerInterval) {
				section = 2;
				if (diagnosticObserver != null && !diagnosticObserver.isTuneEnabled(4)) {
					section = 0;
				}
			} else {
				section = 0;
			}

			switch (section) {
				case 0:{
					double diff = x - x0;
					e = 0.5 * k * diff * diff;
					if (wishDerivates) {
						dE = k * diff;
					}
				}break;
				// E = 0.5k(x - x0)^2 - (1/3)k(π - x0)(x - φ)^3 / (π - φ)^2, so dE = k(x - x0) -
				// k(π - x0)(x - φ)^2 / (π - φ)^2. At x = φ the cubic part and its slope vanish,
				// and at x = π the slope is k(π - x0) - k(π - x0) = 0, so a linearised angle feels
				// no force pushing it further.
				case 1: {

					double phi = angleScaleUpperInterval;
					double p = Math.PI;
					double pp = p - phi;
					double xp = x - phi;

					e = 0.5 * k * x0 * x0 -
					k * x * x0 +
					0.5 * k * x * x -
					((1.0 / 3.0) * (k * p - k * x0) / pp / pp * xp * xp * xp);

					if (wishDerivates) {
						dE = -(k * x0) + k * x - k * (p - x0) / pp / pp * xp * xp;
					}
				} break;
				// Chosen so that at x = xl the energy equals 0.5k(xl - x0)^2 and the slope equals
				// k(xl - x0), matching the harmonic branch. At x = 0 the slope -(2k x0 / xl - k) *
				// 0 + 0 is zero.
				case 2: {
					double xl = angleScaleLowerInterval;
					e = 0.5 * k * x0 * x0 -
					k * x0 * xl / 3.0 -
					0.5 * (2.0 * k * x0 / xl - k) * x * x +
					k * x0 * x * x * x / (3.0 * xl * xl);

					if (wishDerivates) {
						dE = -(2.0 * k * x0 / xl - k) * x + k * x0 * x * x / (xl * xl);
					}
				}break;
				default:
					break;
			}
		}
	}

	/**
	 * Recomputes the angle and its trig values on every getter call and ignores the cached flags.
	 * It is used for the private bonds of DreidingDihedralOnAtoms, whose geometry changes between
	 * calls.
	 */
	private class DreidingAngleAutoFlush extends DreidingAngle {

		public DreidingAngleAutoFlush(DreidingBond b1, DreidingBond b2) throws FFComponentException {
			super(b1, b2);
		}

		@Override
		public double getAngle() {
			angle = Math.acos(getAngleCos());
			if (angle > Math.PI) {
				angle = Math.PI;
			}
			if (angle < 0.0) {
				angle = 0.0;
			}
			return angle;
		}

		@Override
		public double getAngleCos() {
			angleCos = myCos(getNormalizedV1(), getNormalizedV2());
			angleCosCalculated = true;
			return angleCos;
		}

		@Override
		public double getAngleCosSq() {
			angleCosSq = getAngleCos() * getAngleCos();
			angleCosSqCalculated = true;
			return angleCosSq;
		}

		@Override
		public double getAngleSin() {
			angleSin = Math.sqrt(getAngleSinSq());
			angleSinCalculated = true;
			return angleSin;
		}

		@Override
		public double getAngleSinSq() {
			angleSinSq = 1.0 - getAngleCosSq();
			angleSinSqCalculated = true;
			return angleSinSq;
		}

		@Override
		public double[] getV1Xv2() {
			MolGeom.getVector3D(v1, v2, v1Xv2);
			v1Xv2Calculated = true;
			return v1Xv2;
		}
	}

	/**
	 * Harmonic angle term keyed on the central atom A2. A C_3 centre gives k = 100 and x0 = 1.9106
	 * rad; a _non centre gives k = 10 and x0 = π.
	 */
	class DreidingAngle extends FFAngle {

		double k = 0.0;
		double x0 = 0.0;

		@Override
		public String toString() {
			return super.toString() + " Angle0: " + MolGeom.forHumans(x0) + " K: " + k;
		}

		public DreidingAngle(DreidingBond b1, DreidingBond b2) throws FFComponentException {
			super(b1, b2);
			DreidingAtomType t1 = ((DreidingAtom) getA1()).getType();
			DreidingAtomType t2 = ((DreidingAtom) getA2()).getType();
			DreidingAtomType t3 = ((DreidingAtom) getA3()).getType();

			DreidingAtomType t = t2;
			double s = t.getAngleScale();

			// An sp2 centre bonded to a transition metal uses the 180 degree C_2CP angle with k =
			// 0, which makes calc_E_dE skip the term. With exactly three ctab entries (lone pairs
			// included) it gets k = 10 instead.
			if (t2.isSp2() && (t1.isTransitionMetal() || t3.isTransitionMetal())) {
				t = types[C_2CP];
				s = 0.0;
				if (ctab[getA2().getID()].length == 3) {
					s = defaultAngleScale;
				}
			}
			//Multiply with 0.9 for the angle (angle between C-N-N in hydrazine)
			if (t2.getId() == N_3 && (isAmideNitrogen(getA1().getID()) || isAmideNitrogen(getA3().getID()))) {
				s = angleHscale;
			}

			k = angle_K * s;
			x0 = t.getAngleRad();
		}

		/**
		 * @return  true if one of the end atoms of the angle is a transition metal
		 */
		private boolean hasAtomToDenyInversion() {
			if (((DreidingAtom) getA1()).getType().isTransitionMetal()) {
				return true;
			}
			if (((DreidingAtom) getA3()).getType().isTransitionMetal()) {
				return true;
			}
			return false;
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(1) || k == 0.0) {
				return;
			}
			// Harmonic in radians. A C_3 angle at 115 degrees gives diff = 0.0965 rad and e = 0.5
			// * 100 * 0.00931 = 0.466.
			double x = getAngle() - x0;
			e = 0.5 * k * x * x;
			if (wishDerivates) {
				dE = k * x;
			}
		}

		/**
		 * Reports the central type's own angle, which differs from x0 when the transition-metal
		 * substitution replaced it.
		 */
		@Override
		public double getEqulibriumAngle() {
			return ((DreidingAtom) getA2()).getType().getAngleRad();
		}
	}

	/**
	 * Cosine-form angle term; the constructor turns x0 into cos(θ0). When that cosine compares
	 * equal to -1, E = k(1 + cosθ), which is zero at 180 degrees. Otherwise E = 0.5C(cosθ -
	 * cosθ0)^2 with C = k / sin²θ0, so the curvature at θ0 equals the harmonic k. For C_3, cosθ0 =
	 * -0.3333 and C = 100 / 0.8889 = 112.5. dE is the derivative with respect to θ, which brings
	 * in the -sinθ factor.
	 */
	private class DreidingAngleCos extends DreidingAngle {

		@Override
		public String toString() {
			return "cos-type " + super.toString();
		}

		public DreidingAngleCos(DreidingBond b1, DreidingBond b2) throws FFComponentException {
			super(b1, b2);
			x0 = Math.cos(x0);
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(1)) {
				return;
			}
			double x = getAngleCos() - x0;

			if (x0 == -1) {
				e = k * (1.0 + getAngleCos());
				if (wishDerivates) {
					dE = -1.0 * k * getAngleSin();
				}
			} else {

				double c = k / (1.0 - x0 * x0);

				e = 0.5 * c * x * x;
				if (wishDerivates) {
					dE = -1.0 * c * x * getAngleSin();
				}
			}
		}

		@Override
		public double getEqulibriumAngle() {
			return ((DreidingAtom) getA2()).getType().getCosAngle();
		}
	}

	/**
	 * Torsion E = prefix * (1 - cos(n(ψ - ψ0))), with prefix = 0.5v / ntors. For ethane-like
	 * C_3-C_3, v = 2, n = 3, ψ0 = π and ntors = 3 * 3 = 9. Staggered ψ = 60 degrees gives n*d =
	 * -360 degrees and E = 0; eclipsed ψ = 0 gives cos = -1 and E = 0.222 per torsion, 2.0 over
	 * all nine.
	 */
	class DreidingDihedral extends FFDihedral {

		double v;
		double psi0;
		int n;
		double prefix;
		String label = "";

		@Override
		public String toString() {
			String s = super.toString() + " v: " + v + " n: " + n + " psi0: " + MolGeom.forHumans(psi0);

			String t1 = ((DreidingAtom) a1).getType().getLabel() + " h: " + ((DreidingAtom) a1).getType().getHybridization();
			String t2 = ((DreidingAtom) a2).getType().getLabel() + " h: " + ((DreidingAtom) a2).getType().getHybridization();
			String t3 = ((DreidingAtom) a3).getType().getLabel() + " h: " + ((DreidingAtom) a3).getType().getHybridization();
			String t4 = ((DreidingAtom) a4).getType().getLabel() + " h: " + ((DreidingAtom) a4).getType().getHybridization();

			s = s + "\t" + t1 + "\t" + t2 + "\t" + t3 + "\t" + t4;
			s = s + "Lab: " + label;

			return s;
		}

		/**
		 * This constructor can be used when two angles are passed to be used by the dihedral
		 */
		public DreidingDihedral(DreidingAngle an1, DreidingAngle an2) throws FFComponentException {
			super(an1, an2);
		}

		/**
		 * Empty constructor for subclasses which set the atoms,
		 * bonds and angles themselves
		 */
		private DreidingDihedral() {
			super();
		}

		/**
		 * Must run after v, n and psi0 are set, because it divides v among the torsions. A DEFAULT
		 * central atom overrides the set to v = 2 * 0.3 = 0.6 and n = 2.
		 */
		protected void calcFactors() {
			DreidingAtomType da2 = ((DreidingAtom) a2).getType();
			DreidingAtomType da3 = ((DreidingAtom) a3).getType();

			double unknownFactor = 1.0;

			if (da2.getId() == DEFAULT || da3.getId() == DEFAULT) {
				unknownFactor = defaultscale;
				v = 2.0;
				n = 2;
				psi0 = 90.0;
			}

			v *= unknownFactor;
			int ntors = b2.getDihedralCount();
			// ntors counts every torsion on the central bond, lone-pair pseudo atoms included. It
			// is at least 1, because a2 and a3 each list the other plus a1 or a4.
			ntors = (ctab[a2.getID()].length - 1) * (ctab[a3.getID()].length - 1);
			prefix = 0.5 * v / ((double) ntors);
		}

		@Override
		protected void calc_E_dE() {

			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(2)) {
				return;
			}
			double d = MolGeom.dihedralDifference(psi, psi0);
			e = prefix * (1.0 - cleanTrig(Math.cos(n * d)));
			if (wishDerivates) {
				dE = prefix * n * cleanTrig(Math.sin(n * d));
			}
		}
	}

	/**
	 * The original Dreiding inversion term for planar centres,
	 * based on the cosine of the inversion angle.
	 */
	private class DreidingPlanarInversion extends FFInversion {

		public DreidingPlanarInversion(DreidingAngle angle1, DreidingAngle angle2, DreidingAngle angle3) throws FFComponentException {
			super(angle1, angle2, angle3);
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(3)) {
				return;
			}
			e = invK * (1.0 - invCos) / 3.0;
			if (wishDerivates) {
				dE = invK * invSin / 3.0;
			}
		}
	}

	/**
	 * invPsi0 is 0, so psi0rad is 0 and the mapping covers every ψ. Here b = π/2 and d = (π/2) /
	 * b³ = 4/π², and the angle becomes a = ψ + d ψ³ for positive ψ, mirrored for negative. At ψ =
	 * 90 degrees, a = π/2 + π/2 = π, so the energy reaches its 2 * invK / 3 maximum at a
	 * perpendicular bond instead of 1 * invK / 3.
	 */
	private class DreidingPlanarMappedInversion extends FFInversion {

		@Override
		public String toString() {
			return "Corrected Planar " + super.toString();
		}

		public DreidingPlanarMappedInversion(DreidingAngle angle1, DreidingAngle angle2, DreidingAngle angle3) throws FFComponentException {
			super(angle1, angle2, angle3);
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(3)) {
				return;
			}
			double psi = Math.asin(invSin);
			double psi0rad = (Math.PI) * invPsi0 / 180.0;
			double myInvCos = invCos;
			double myInvSin = invSin;
			double derivateOfInner = 1.0;

			if (psi0rad <= psi || psi <= -1.0 * psi0rad) {
				double c = 0.0;
				double b = Math.PI / 2.0 - psi0rad;
				double d = (Math.PI / 2.0) / b / b / b;

				if (psi0rad <= psi) {
					c = (psi - psi0rad);
					double a = psi + d * c * c * c;
					myInvCos = cleanTrig(Math.cos(a));
					myInvSin = cleanTrig(Math.sin(a));
				} else if (psi <= -1.0 * psi0rad) {
					c = (-psi - psi0rad);
					double a = psi - d * c * c * c;
					myInvCos = cleanTrig(Math.cos(a));
					myInvSin = cleanTrig(Math.sin(a));
				}
				// Chain-rule factor da/dψ = 1 + 3dc², used in the derivative below.
				derivateOfInner = 1.0 + d * 3.0 * c * c;
			}
			e = invK * (1.0 - myInvCos) / 3.0;
			if (wishDerivates) {
				dE = invK * myInvSin * derivateOfInner / 3.0;
			}
		}
	}

	/**
	 * E = invC * (invCos - 1/√3)^2 / 6, with its minimum at the tetrahedral inversion angle of
	 * 54.74 degrees.
	 */
	private class DreidingNonPlanarInversion extends FFInversion {

		@Override
		public String toString() {
			return "Non planar " + super.toString();
		}

		public DreidingNonPlanarInversion(DreidingAngle angle1, DreidingAngle angle2, DreidingAngle angle3) throws FFComponentException {
			super(angle1, angle2, angle3);
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(3)) {
				return;
			}
			double x = invCos - invCcosPsi0;
			e = 0.5 * invC * x * x / 3.0;
			if (wishDerivates) {
				dE = -invC * x * invSin / 3.0;
			}
		}
	}

	/**
	 * Inside ±54.74 degrees the plain cosine is used. Beyond it the angle is stretched by d c³
	 * with b = π/2 - 0.9554 = 0.6154 and d = (π/2) / b³. At |ψ| = 90 degrees, c = b, so a reaches
	 * ±180 degrees, while at the threshold c = 0 keeps value and slope continuous.
	 */
	private class DreidingNonPlanarMappedInversion extends FFInversion {

		@Override
		public String toString() {

			return "Corrected Non planar " + super.toString();
		}

		public DreidingNonPlanarMappedInversion(DreidingAngle angle1, DreidingAngle angle2, DreidingAngle angle3) throws FFComponentException {
			super(angle1, angle2, angle3);

		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(3)) {
				return;
			}
			double psi = Math.asin(invSin);
			double psi0rad = ((Math.PI) * invCPsi0 / 180.0);
			double myInvCos = invCos;
			double myInvSin = invSin;
			double derivateOfInner = 1.0;

			if (psi0rad <= psi || psi <= -1.0 * psi0rad) {
				double c = 0.0;
				double b = Math.PI / 2.0 - psi0rad;
				double d = (Math.PI / 2.0) / b / b / b;

				if (psi0rad <= psi) {
					c = (psi - psi0rad);
					double a = psi + d * c * c * c;
					myInvCos = cleanTrig(Math.cos(a));
					myInvSin = cleanTrig(Math.sin(a));
				} else if (psi <= -1.0 * psi0rad) {
					c = (-psi - psi0rad);
					double a = psi - d * c * c * c;
					myInvCos = cleanTrig(Math.cos(a));
					myInvSin = cleanTrig(Math.sin(a));
				}
				derivateOfInner = 1.0 + d * 3.0 * c * c;
			}
			double x = myInvCos - invCcosPsi0;
			e = 0.5 * invC * x * x / 3.0;
			if (wishDerivates) {
				dE = -invC * x * myInvSin * derivateOfInner / 3.0;
			}
		}
	}

	/**
	 * Shared pair-term state: the combined well depth d0 and distance r0, plus cached powers and
	 * factors filled by subclasses.
	 */
	private abstract class DreidingVdW extends FFVector {

		protected double d0;
		protected double r0;
		protected double x1;
		protected double x2;
		protected double r010;
		protected double r06;
		protected double r04;

		private DreidingVdW() {
			super();
		}

		@Override
		public String toString() {
			return super.toString() + " r0: " + NumberFormats.format_0_0000(r0) + " d0: " + NumberFormats.format_0_0000(d0);
		}
	}

	/**
	 * Lennard-Jones 12-6 pair term computed entirely in calcFF, which also pushes gradients to
	 * both atoms and adds to totalEnergy; calc_E_dE is not supported. Unlike types use the
	 * arithmetic mean of R0 and the geometric mean of D0: C_3 with H_ gives r0 = 3.5467 and d0 =
	 * sqrt(0.0951 * 0.0152) = 0.0380.
	 */
	private class DreidingVdWLenard extends DreidingVdW {


		private DreidingVdWLenard() {
			super();
		}

		@Override
		public String toString() {
			return "vdW L-J " + super.toString();
		}

		@Override
		public void calcFF() {
			DreidingAtom atom1 = (DreidingAtom) a1;
			DreidingAtom atom2 = (DreidingAtom) a2;

			if (atom1.getType().getId() == atom2.getType().getId()) {
				d0 = atom1.getType().getVdWD0() * VDW_WELLDEPTH_SCALE;
				r0 = atom1.getType().getVdWR0() * VDW_RADIUS_SCALE;
			} else {
				r0 = ((atom1.getType().getVdWR0() + atom2.getType().getVdWR0()) / 2.0) * VDW_RADIUS_SCALE;
				d0 = Math.sqrt(atom1.getType().getVdWD0() * atom2.getType().getVdWD0()) * VDW_WELLDEPTH_SCALE;
			}


			valuesFilled = false;

			vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
			vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
			vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
			double lengthSq = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
			e = 0.0;
			dE = 0.0;

			// A floor of 1e-8 on the squared distance (r = 1e-4) keeps the r^-12 and r^-6 terms
			// finite when two atoms coincide.
			if (lengthSq < 0.00000001) {
				lengthSq = 0.00000001;
			}
			double scale = 1.0;
			double rr = 0.0;
			// Pairs beyond r0 * cutOffForVDW + 0.5 return with e = 0, and valuesFilled stays
			// false. Inside that limit, scale and scaleGrad receive rr = length - r0 *
			// cutOffForVDW and the 0.5 width to give the damping factor and its derivative. For
			// example, with r0 = 3.8983 and cutOffForVDW 2.0 the limit is 8.2966 Å.
			if (cutOffForVDW > 0.0) {
				double w00 = r0 * cutOffForVDW + (RANGE_FOR_VDW_CUTOFF);
				if (w00 * w00 < lengthSq) {
					return;
				}
				length = Math.sqrt(lengthSq);
				rr = length - r0 * cutOffForVDW;
				scale = scale(rr, RANGE_FOR_VDW_CUTOFF);
			} else {
				length = Math.sqrt(lengthSq);
			}

			valuesFilled = true;

			{

				double r = length;

				r04 = r0 * r0 * r0 * r0;
				r06 = r04 * r0 * r0;
				r010 = r04 * r06;

				double r4 = r * r * r * r;
				double r6 = r4 * r * r;
				double r10 = r6 * r4;

				double rho6 = r6  / r06;
				double rho12 = rho6 * rho6;

				// E = d0[(r0/r)^12 - 2(r0/r)^6], so the minimum is -d0 at r = r0. dE = 12d0(r0^6 /
				// r^7 - r0^12 / r^13) is dE/dr, built from x1 = 12d0·r0^6 and x2 = x1·r0^6.
				e = (d0 / rho12 - 2.0 * d0 / rho6) * weight;

				if (wishDerivates) {
					x1 = d0 * 12.0 * r06;
					x2 = x1 * r06;

					double r7 = r6 * r;
					double r13 = r6 * r7;
					dE = (x1 / r7 - x2 / r13) * weight;
					if (scale < 1.0) {
						double dScale = scaleGrad(rr, RANGE_FOR_VDW_CUTOFF);
						// Product rule for the damped energy e·scale: e'·scale + e·scale'. e has
						// not been scaled yet at this point.
						dE = dE * scale + e * dScale;
					}
					// The radial derivative goes along the unit vector from a1 to a2, added to a2
					// and subtracted from a1, so the pair forces are equal and opposite.
					V.copyV(normalizedVec, vec);
					MolGeom.mul(normalizedVec, 1.0 / length);
					a2.addD(0, normalizedVec[0] * dE);
					a2.addD(1, normalizedVec[1] * dE);
					a2.addD(2, normalizedVec[2] * dE);

					a1.addD(0, normalizedVec[0] * dE * -1.0);
					a1.addD(1, normalizedVec[1] * dE * -1.0);
					a1.addD(2, normalizedVec[2] * dE * -1.0);
				}
			}

			// The gradient already includes the damping; only the energy is scaled here. Each
			// calcFF call adds to the shared total, so one pair must be evaluated once per energy
			// evaluation.
			e *= scale;
			Dreiding.this.totalEnergy += e;
		}

		@Override
		protected void calc_E_dE() {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}

	/**
	 * Same combination rules and cutoff handling as the plain Lennard-Jones term, but the energy
	 * and radial derivative come from a ProxScaledVdw initialised with r0, d0 and the current
	 * distance.
	 */
	private class DreidingVdWLenardCapped extends FFVector {

		ProxScaledVdw funct = new ProxScaledVdw();

		public DreidingVdWLenardCapped() {
			super();
		}

		@Override
		public String toString() {
			return "vdW L-J capped" + super.toString();
		}

		@Override
		public void calcFF() {
			DreidingAtom atom1 = (DreidingAtom) a1;
			DreidingAtom atom2 = (DreidingAtom) a2;
			double d0;
			double r0;

			if (atom1.getType().getId() == atom2.getType().getId()) {

				d0 = atom1.getType().getVdWD0() * VDW_WELLDEPTH_SCALE;
				r0 = atom1.getType().getVdWR0() * VDW_RADIUS_SCALE;
			} else {
				r0 = ((atom1.getType().getVdWR0() + atom2.getType().getVdWR0()) / 2.0) * VDW_RADIUS_SCALE;
				d0 = Math.sqrt(atom1.getType().getVdWD0() * atom2.getType().getVdWD0()) * VDW_WELLDEPTH_SCALE;
			}


			valuesFilled = false;

			vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
			vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
			vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
			double lengthSq = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
			e = 0.0;
			dE = 0.0;

			double scale = 1.0;
			double rr = 0.0;
			if (cutOffForVDW > 0.0) {
				double w00 = r0 * cutOffForVDW + (RANGE_FOR_VDW_CUTOFF);
				if (w00 * w00 < lengthSq) {
					return;
				}
				length = Math.sqrt(lengthSq);
				rr = length - r0 * cutOffForVDW;
				scale = scale(rr, RANGE_FOR_VDW_CUTOFF);
			} else {
				length = Math.sqrt(lengthSq);
			}

			valuesFilled = true;
            {

                funct.init(r0, d0);
                funct.setR(length);
                e = funct.getValue();

				if (wishDerivates) {
					V.copyV(normalizedVec, vec);
					MolGeom.mul(normalizedVec, 1.0 / length);

					dE = funct.getDer();

                    if (scale < 1.0) {
                        double dScale = scaleGrad(rr, RANGE_FOR_VDW_CUTOFF);
                        dE = dE * scale + e * dScale;
                    }

					a2.addD(0, normalizedVec[0] * dE);
					a2.addD(1, normalizedVec[1] * dE);
					a2.addD(2, normalizedVec[2] * dE);

					a1.addD(0, normalizedVec[0] * dE * -1.0);
					a1.addD(1, normalizedVec[1] * dE * -1.0);
					a1.addD(2, normalizedVec[2] * dE * -1.0);

				}
            }
			e *= scale;
			Dreiding.this.totalEnergy += e;
		}

		@Override
		protected void calc_E_dE() {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}

	/**
	 * Exponential-6 pair term E = d0[(6/(ξ - 6))e^(ξ(1 - ρ)) - (ξ/(ξ - 6))ρ^-6], with ρ = r / r0,
	 * which equals -d0 at ρ = 1. For C_3 pairs ξ = 14.034, x1 = 0.7468 and x2 = 1.7468. Unlike
	 * labels use geometric means for d0 and r0 and the arithmetic mean for ξ.
	 */
	private class DreidingVdWExp extends DreidingVdW {


		private double khi0;
		private double x3;
		private double x4;

		private DreidingVdWExp() {
			super();
		}

		@Override
		public String toString() {
			return "vdW Exp " + super.toString();
		}

		/**
		 * Recomputes only while valuesFilled is false, so once the flag is set later calls keep
		 * the earlier geometry until the flag is cleared.
		 */
		protected boolean calcGeom() {
			if (valuesFilled) {
				return true;
			}

			vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
			vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
			vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
			double lengthSq = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
			length = Math.sqrt(lengthSq);
			V.copyV(normalizedVec, vec);
			V.normalizeSafe(normalizedVec);

			valuesFilled = true;
			return true;
		}

		private void init() {
			DreidingAtom atom1 = (DreidingAtom) a1;
			DreidingAtom atom2 = (DreidingAtom) a2;

			if (atom1.getType().getLabel().equals(atom2.getType().getLabel())) {
				d0 = atom1.getType().getVdWD0();
				r0 = atom1.getType().getVdWR0();
			}
			if (atom1.getType().getLabel().equals(atom2.getType().getLabel())) {
				khi0 = atom1.getType().getVdWKhi0();
			} else {
				d0 = Math.sqrt(atom1.getType().getVdWD0() * atom2.getType().getVdWD0());
				r0 = Math.sqrt(atom1.getType().getVdWR0() * atom2.getType().getVdWR0());
				khi0 = (atom1.getType().getVdWKhi0() + atom2.getType().getVdWKhi0()) / 2.0;
			}


			r06 = r0 * r0 * r0 * r0 * r0 * r0;
			x1 = 6.0 / (khi0 - 6.0);
			x2 = khi0 / (khi0 - 6.0);
			x3 = d0 * 6.0 * x2 / r0;
			x4 = d0 * khi0 * x1 / r0;
		}

		@Override
		protected void calc_E_dE() {
			// Parameters are rebuilt on every evaluation. calc_E_dE reads length, so calcGeom must
			// have run first.
			init();
			e = 0.0;
			dE = 0.0;

			double r = length;
			double rho = length / r0;

			double r6 = r * r * r * r * r * r;
			double rho6 = r6  / r06;

			double exp = Math.exp(khi0 * (1.0 - rho));

			e = d0 * (x1 * exp - x2 * 1.0 / rho6);
			if (wishDerivates) {
				double rho7 = rho6 * rho;
				// dE/dr: x3 = 6d0·x2 / r0 pairs with ρ^-7, and x4 = d0·ξ·x1 / r0 pairs with the
				// exponential.
				dE = x3 * 1.0 / rho7 - x4 * exp;
			}
		}
	}

	@Override
	protected FFAtom createFFAtom(int atomSeqInMol) {
		return new DreidingAtom(atomSeqInMol);
	}

	/**
	 * Every dihedral reaching this override must be a DreidingDihedral, since the cast is
	 * unchecked.
	 */
	@Override
	protected void calcFactorForDihedral(FFDihedral d) {
		((DreidingDihedral) d).calcFactors();
	}

	@Override
	protected FFBond createFFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol) {
		return new DreidingBond((DreidingAtom) a1, (DreidingAtom) a2, type, bondSeqInMol);
	}

	public Dreiding(MMDiagnosticObserver obs) {
		super(obs);
	}

	public Dreiding() {
		super(null);
	}

	public FFVector getVdw() {
		return vdw;
	}

	/**
	 * After the base test, a pair sharing neighbours is kept only if every shared neighbour allows
	 * vdW across the angle, or if either atom is a lone pair. A 1-3 pair through C_3 (flag off) is
	 * rejected, while one through S_3 (atomic number 16, flag on) is kept. Pairs with no shared
	 * neighbour are kept.
	 */
	@Override
	protected boolean isAcceptableVdw(int a1, int a2) {
		if (!super.isAcceptableVdw(a1, a2)) {
			return false;
		}

		int commonCount = 0; // number of common neighbours of the two atoms
		int useCount = 0; // number of common neighbours whose type allows vdW across the angle

		int[] c1 = ctab[a1];
		int[] c2 = ctab[a2];

		for (int i = 0; i < c1.length; i++) {
			for (int j = 0; j < c2.length; j++) {
				if (c1[i] == c2[j]) {

					commonCount++;
					DreidingAtom a = (DreidingAtom) atoms[c1[i]];

					if (a.getType().isUseVdwInAngleTerm()) {
						useCount++;
					}
				}
			}
		}

		if (useCount >= 1 && useCount == commonCount) {
			return true;
		}

		if (commonCount > 0 && (getDreidingAtomTypeID(a1) == LP || getDreidingAtomTypeID(a2) == LP)) {
			return true;
		}

		if (commonCount > 0) {
			return false;
		}

		return true;
	}

	/**
	 * Only read by createFFLongRange, so it affects the pair term built after the call.
	 */
	public void setVdwType(int vdwType) {
		this.vdwType = vdwType;
	}

	public boolean isUseCorrectedInversionForm() {
		return useCorrectedInversionForm;
	}

	public int getAngleTreatment() {
		return angleTreatment;
	}

	public void setAngleTreatment(int angleTreatment) {
		this.angleTreatment = angleTreatment;
	}

	public double getAngleScaleUpperInterval() {
		return angleScaleUpperInterval;
	}

	public void setAngleScaleUpperInterval(double angleUpperInterval) {
		this.angleScaleUpperInterval = angleUpperInterval;
	}

	public double getAngleScaleLowerInterval() {
		return angleScaleLowerInterval;
	}

	public void setAngleScaleLowerInterval(double angleLowerInterval) {
		this.angleScaleLowerInterval = angleLowerInterval;
	}

	public void setUseCorrectedInversionForm(boolean useCorrectedInversionForm) {
		this.useCorrectedInversionForm = useCorrectedInversionForm;
	}

	/**
	 * An unknown vdwType throws instead of falling back to a default form.
	 */
	@Override
	protected FFVector createFFLongRange() {
		if (vdwType == VDW_LENNARD) {
			return new DreidingVdWLenard();
		} else if (vdwType == VDW_EXP) {
			return new DreidingVdWExp();
		} else if (vdwType == VDW_LENNARD_CAPPED) {
			return new DreidingVdWLenardCapped();
		} else {
			throw new UnsupportedOperationException("No valid van der Waals option was selected.");
		}
	}

	/**
	 * True when an atom with three real neighbours has a double bond whose partner shares a
	 * neighbour with it, that is, a three-membered ring containing the double bond. Only the first
	 * double bond found is examined, and the shared-neighbour test reads ctab including lone
	 * pairs.
	 */
	protected boolean isInCycloPropeneLikeRing(int atomSeqInMol) {
		boolean cycloPropenLike = false;

		if (neighbourCountWithoutLonePairs(atomSeqInMol) == 3) {
			int otherAtom = -1;
			for (int i = 0; i < bondsOfAtom[atomSeqInMol].length && otherAtom == -1; i++) {
				MolBond b = mol.getBond(bondsOfAtom[atomSeqInMol][i]);
				if (b.getType() == 2) {
					otherAtom = mol.indexOf(b.getAtom1());
					// take the other end of the bond
					if (otherAtom == atomSeqInMol) {
						otherAtom = mol.indexOf(b.getAtom2());
					}
				}
			}
			if (otherAtom == -1) {	// no double bond
				return false;
			}

			for (int i = 0; i < ctab[atomSeqInMol].length && !cycloPropenLike; i++) {
				for (int j = 0; j < ctab[otherAtom].length && !cycloPropenLike; j++) {
					if (ctab[atomSeqInMol][i] == ctab[otherAtom][j]) {
						cycloPropenLike = true;
					}
				}
			}
		}
		return cycloPropenLike;
	}

	/**
	 * A carbon with three real neighbours and a double bond to oxygen: the central carbon of
	 * acetone qualifies, while a two-neighbour carbon such as that of CO2 does not.
	 */
	protected boolean isCarbonylCarbon(int atomSeqInMol) {
		if (mol.getAtom(atomSeqInMol).getAtno() != 6) {
			return false;
		}
		if (neighbourCountWithoutLonePairs(atomSeqInMol) == 3) {
			int otherAtom = -1;
			for (int i = 0; i < bondsOfAtom[atomSeqInMol].length && otherAtom == -1; i++) {
				MolBond b = mol.getBond(bondsOfAtom[atomSeqInMol][i]);
				if (b.getType() == 2) {
					otherAtom = mol.indexOf(b.getAtom1());
					// take the other end of the bond
					if (otherAtom == atomSeqInMol) {
						otherAtom = mol.indexOf(b.getAtom2());
					}
					if (mol.getAtom(otherAtom).getAtno() == 8) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Pairs ctab[i] with bondsOfAtom[i], so both rows must list an atom's neighbours and bonds in
	 * the same order.
	 */
	public boolean isCarboxilOxigen(int atomSeqInMol) {
		if (mol.getAtom(atomSeqInMol).getAtno() != 8) {
			return false;
		}
		if (neighbourCountWithoutLonePairs(atomSeqInMol) == 1) {

			for (int i = 0; i < ctab[atomSeqInMol].length; i++) {
				if (mol.getAtom(ctab[atomSeqInMol][i]).getAtno() == 6 && mol.getBond(bondsOfAtom[atomSeqInMol][i]).getType() == 2) {
					return true;
				}
			}
		}
		return false;
	}

	private DreidingAtomType getDreidingType(int atomSeqInMol) {
		return ((DreidingAtom) atoms[atomSeqInMol]).getType();
	}

	/**
	 * A nitrogen with fewer than four ctab entries, lone pairs included, and at least one
	 * carbonyl-carbon neighbour.
	 */
	public boolean isAmideNitrogen(int atomSeqInMol) {
		if (mol.getAtom(atomSeqInMol).getAtno() != 7) {
			return false;
		}
		if (ctab[atomSeqInMol].length < 4) {
			for (int jj = 0; jj < ctab[atomSeqInMol].length; jj++) {
				int n = ctab[atomSeqInMol][jj];
				if (isCarbonylCarbon(n)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isAmideBond(int bondSeq) {
		int a1 = mol.indexOf(mol.getBond(bondSeq).getAtom1());
		int a2 = mol.indexOf(mol.getBond(bondSeq).getAtom2());
		return ((isAmideNitrogen(a1) && isCarbonylCarbon(a2)) || (isAmideNitrogen(a2) && isCarbonylCarbon(a1)));
	}

	/**
	 * Maximum lone pairs for the type minus those already attached (neigh - neighLP), floored at
	 * 0. An O_3 with two real neighbours and no lone pairs gives 2, or 1 if one is already
	 * present; an N_3 with three real neighbours gives 1; every other type gives 0.
	 */
	public int addableLonePairCountOnOxNi(int atomSeqInMol) {

		int z = ((DreidingAtom) atoms[atomSeqInMol]).getType().getAtomicNumber();
		int add = 0;

		if (z == 7 || z == 8) {
			int id = getDreidingAtomTypeID(atomSeqInMol);

			int neighLP = neighbourCountWithoutLonePairs(atomSeqInMol);
			int neigh = ctab[atomSeqInMol].length;
			int max = 0;

			if (id == N_3 && neighLP == 3 || (id == N_R || id == N_2) && neighLP == 2 || (id == N_1) && neighLP == 1) {
				max = 1;
			} else if (id == O_3 && neighLP == 2) {
				max = 2;
			} else if (id == O_3 && neighLP == 2 || id == O_2 && neighLP == 1) {
				max = 2;
			} else if (id == O_R && neighLP == 2) {
				max = 1;
			}

			add = max - (neigh - neighLP);
			add = Math.max(0, add);
		}
		return add;
	}

	/**
	 * Dihedral built directly on four atoms, with its own auto-refreshing bonds and angles; it is
	 * used for cumulene ends that are not bonded to each other. The private bonds are outside the
	 * normal bond list, so calcFF refreshes their geometry before the inherited evaluation.
	 */
	private class DreidingDihedralOnAtoms extends DreidingDihedral {

		public DreidingDihedralOnAtoms(DreidingAtom a1, DreidingAtom a2, DreidingAtom a3, DreidingAtom a4, int type) throws FFComponentException {
			super();
			this.a1 = a1;
			this.a2 = a2;
			this.a3 = a3;
			this.a4 = a4;

			b1 = new DreidingBondAutoFlush((DreidingAtom) this.a2, (DreidingAtom) this.a1, type, 1);
			b2 = new DreidingBondAutoFlush((DreidingAtom) this.a3, (DreidingAtom) this.a2, type, 1);
			b3 = new DreidingBondAutoFlush((DreidingAtom) this.a4, (DreidingAtom) this.a3, type, 1);

			angle1 = new DreidingAngleAutoFlush((DreidingBond) b2, (DreidingBond) b3);
			angle2 = new DreidingAngleAutoFlush((DreidingBond) b1, (DreidingBond) b2);
			// The dihedral's first vector is the reversed a1-a2 bond direction.
			v1 = b1.inormalizedVec;
		}

		@Override
		public void calcFF() {
			b1.calcGeom();
			b2.calcGeom();
			b3.calcGeom();
			super.calcFF();
		}
	}

	/**
	 * Amide torsion: the standard two-fold term plus 1.45 * (1 - cos d). The added one-fold term
	 * separates the two planar wells: with ψ0 = π, d = 0 adds nothing, while d = π adds 2.9.
	 */
	private class AmideDihedral extends DreidingDihedral {

		public AmideDihedral(DreidingAngle an1, DreidingAngle an2) throws FFComponentException {
			super(an1, an2);
			// Lowers the central bond's dihedral count by one.
			b2.dihedralCount--;
		}

		@Override
		public String toString() {
			return "Amide " + super.toString();
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(2)) {
				return;
			}
			double d = MolGeom.dihedralDifference(psi, psi0);
			double amideWellExtraHight = 1.45;
			e = prefix * (1.0 - cleanTrig(Math.cos(n * d))) + amideWellExtraHight * (1.0 - cleanTrig(Math.cos(d)));
			if (wishDerivates) {
				dE = prefix * n * cleanTrig(Math.sin(n * d)) + amideWellExtraHight * (cleanTrig(Math.sin(d)));
			}
		}
	}

	/**
	 * Ester torsion around the O_ester-carbonyl single bond: the standard term plus a bump f1 +
	 * f2. Here f1 = prefix * 2.7 * cos(ψ/2) and f2 = 3 * exp(-(d0/1.1)^2), where d0 measures ψ
	 * from 0. The bump is gated by scale at offsets ψ - 0.9π and -ψ - 0.9π over a width of 0.1π.
	 */
	private class EsterCDihedral extends DreidingDihedral {

		@Override
		public String toString() {
			return "EsterC " + super.toString();
		}

		public EsterCDihedral(DreidingAngle an1, DreidingAngle an2) throws FFComponentException {
			super(an1, an2);
			b2.dihedralCount--;
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(2)) {
				return;
			}
			double d = MolGeom.dihedralDifference(psi, psi0);
			double d0 = MolGeom.dihedralDifference(psi, 0.0);
			e = prefix * (1.0 - cleanTrig(Math.cos(n * d)));
			double w = 2.7;
			double max = Math.PI;
			double min = Math.PI * 0.9;
			double sz = 1.1;
			double m = 3.0;

			double f1 = prefix * w * cleanTrig(Math.cos(psi / 2.0));
			double f2 = Math.exp(-(d0 / sz) * (d0 / sz)) * m;
			double scale1 = scale(psi - min, max - min); //max must be bigger then min
			double scale2 = scale(-psi - min, max - min);

			e += (f1 + f2) * scale1 * scale2;
			if (wishDerivates) {
				dE = prefix * n * cleanTrig(Math.sin(n * d));
				double dF = -0.5 * prefix * w * cleanTrig(Math.sin(psi / 2.0));
				dF += -2.0 * d0 / sz / sz * f2;

				double scaleG1 = scaleGrad(psi - min, max - min);
				// The second gate's argument is -ψ, so its derivative changes sign by the chain
				// rule.
				double scaleG2 = -scaleGrad(-psi - min, max - min);

				// Product rule over the three factors (f1 + f2), scale1 and scale2.
				dE += (f1 + f2) * scaleG1 * scale2 + (f1 + f2) * scaleG2 * scale1 + dF * scale1 * scale2;
			}
		}
	}

	/**
	 * Same as the ester-C form but without the Gaussian part; used when the fourth atom is H_.
	 */
	private class EsterHDihedral extends DreidingDihedral {

		@Override
		public String toString() {
			return "EsterH " + super.toString();
		}

		public EsterHDihedral(DreidingAngle an1, DreidingAngle an2) throws FFComponentException {
			super(an1, an2);
			b2.dihedralCount--;
		}

		@Override
		protected void calc_E_dE() {
			e = 0.0;
			dE = 0.0;
			if (whatToCalc != null && whatToCalc.get(2)) {
				return;
			}
			double d = MolGeom.dihedralDifference(psi, psi0);
			e = prefix * (1 - cleanTrig(Math.cos(n * d)));
			double w = 2.7;
			double max = Math.PI;
			double min = Math.PI * 0.9;

			double scale1 = 1.0;
			double scale2 = 1.0;

			double f = 0.0;
			double f1 = prefix * w * cleanTrig(Math.cos(psi / 2.0));
			f = f1;
			scale1 = scale(psi - min, max - min); //max must be bigger then min
			scale2 = scale(-psi - min, max - min);

			e += f * scale1 * scale2;
			if (wishDerivates) {
				dE = prefix * n * cleanTrig(Math.sin(n * d));
				double dF = -0.5 * prefix * w * cleanTrig(Math.sin(psi / 2.0));

				double scaleG1 = scaleGrad(psi - min, max - min);
				double scaleG2 = -scaleGrad(-psi - min, max - min);
				dE += f * scaleG1 * scale2 + f * scaleG2 * scale1 + dF * scale1 * scale2;
			}
		}
	}

	/**
	 * Values 0, 3, 5, 6 and 8 are rejected outright. Otherwise the bits are tested in priority
	 * order: cosine, then quadratic, then modified quadratic. For example 4 gives
	 * DreidingCorrectedAngle, 7 gives the cosine form, and 16 throws. Adding
	 * ANGLEFORCEDCOSONLINEAR (12 = 4 | 8) keeps the corrected form but switches 180 degree centres
	 * to the cosine form.
	 */
	@Override
	protected FFAngle createFFAngle(FFBond b1, FFBond b2) throws FFComponentException {
		if (angleTreatment != 0 && angleTreatment != 3 && angleTreatment != 5 && angleTreatment != 6
		&& angleTreatment != 8) {
			FFAngle fa = null;
			if ((angleTreatment & ANGLECOS) == ANGLECOS) {
				fa = new DreidingAngleCos((DreidingBond) b1, (DreidingBond) b2);
			} else if ((angleTreatment & ANGLEQUADRATIC) == ANGLEQUADRATIC) {
				fa = new DreidingAngle((DreidingBond) b1, (DreidingBond) b2);
			} else {
				if ((angleTreatment & ANGLEMODQUADRATIC) != ANGLEMODQUADRATIC) {
					throw new FFComponentException("Angle energy treatment was badly defined by user.");
				}
				fa = new DreidingCorrectedAngle((DreidingBond) b1, (DreidingBond) b2);
			}
			DreidingAtomType at = ((DreidingAtom) fa.getA2()).getType();
			// linear centres may be forced to the cosine form
			if (at.getAngleDeg() == 180.0 && (angleTreatment & ANGLEFORCEDCOSONLINEAR) == ANGLEFORCEDCOSONLINEAR) {
				fa = new DreidingAngleCos((DreidingBond) b1, (DreidingBond) b2);
			}
			return fa;
		}
		throw new FFComponentException("Angle energy treatment was badly defined by user.");
	}

	/**
	 * Planar inversion term for planar centres, non planar term for C_31
	 * and tetrahedral S_3 centres; no inversion term for N_3 and P_3 centres.
	 */
	@Override
	protected FFInversion createFFInversion(FFAngle an1, FFAngle an2, FFAngle an3) throws FFComponentException {
		DreidingAngle d1 = (DreidingAngle) an1;
		DreidingAngle d2 = (DreidingAngle) an2;
		DreidingAngle d3 = (DreidingAngle) an3;

		boolean tetrahedralSulfur = false;

		DreidingAtomType t = ((DreidingAtom) an1.getA2()).getType();

		if (t.getLabel().equals("S_3")) {
			int t1 = mol.getBond(d1.getB1().getBondSeqInMol()).getType();
			int t2 = mol.getBond(d1.getB2().getBondSeqInMol()).getType();
			int t3 = mol.getBond(d2.getB1().getBondSeqInMol()).getType();
			int t4 = mol.getBond(d2.getB2().getBondSeqInMol()).getType();
			if ((t1 != 2) || (t2 != 2) || (t3 != 2) || (t4 != 2)) {
				tetrahedralSulfur = true;
			}
		}

		if (!t.getLabel().equals("C_31") && !tetrahedralSulfur) {
			DreidingAtomType d = ((DreidingAtom) an1.getA2()).getType();
			if (d.getId() == N_3 || d.getId() == P_3) {
				return null;
			}

			if (useCorrectedInversionForm) {
				return new DreidingPlanarMappedInversion(d1, d2, d3);
			} else {
				return new DreidingPlanarInversion(d1, d2, d3);
			}
		} else if (useCorrectedInversionForm) {
			return new DreidingNonPlanarMappedInversion(d1, d2, d3);
		} else {
			return new DreidingNonPlanarInversion(d1, d2, d3);
		}
	}

	/**
	 * Returns null when the atoms fail acceptDihedralBetween or when a1 and a4 are the same atom.
	 * Otherwise the cases are tried in order, and the first match sets v, n, ψ0 and a label:
	 * hydrazine-like, sp3-sp3, sp2-sp3, sp2-sp2 double or single, resonant-resonant, then mixed
	 * sp2 single. A dihedral matching no case keeps v = 0 and contributes no energy unless a
	 * central atom is DEFAULT.
	 */
	@Override
	protected FFDihedral createFFDihedral(FFAngle an1, FFAngle an2) throws FFComponentException {
		DreidingDihedral d = null;
		if (acceptDihedralBetween(an1, an2)) {
			d = new DreidingDihedral((DreidingAngle) an1, (DreidingAngle) an2);
			if (d.getA1().getID() == d.getA4().getID()) {
				return null;
			}


			DreidingAtom a1 = (DreidingAtom) d.a1;
			DreidingAtom a2 = (DreidingAtom) d.a2;
			DreidingAtom a3 = (DreidingAtom) d.a3;
			DreidingAtom a4 = (DreidingAtom) d.a4;

			DreidingAtomType da1 = a1.getType();
			DreidingAtomType da2 = a2.getType();
			DreidingAtomType da3 = a3.getType();
			DreidingAtomType da4 = a4.getType();

			int centralBondType = d.b2.getType();

			/*
			 * Torsion around an N-N or N-O bond next to an amide nitrogen
			 * (hydrazine like case).
			 */
			boolean isAmide2 = isAmideNitrogen(a2.getID());
			boolean isAmide3 = isAmideNitrogen(a3.getID());
			int at2 = mol.getAtom(a2.getID()).getAtno();
			int at3 = mol.getAtom(a3.getID()).getAtno();


			// An amide nitrogen bonded across the central bond to N or O, as in hydrazides, gets v
			// = 9, n = 2 and ψ0 = 90 degrees.
			if (isAmide2 && (at3 == 7 || at3 == 8)
			|| isAmide3 && (at2 == 7 || at2 == 8)) {
				if (diagnosticObserver != null) {
					diagnosticObserver.isTuneEnabled(5, a2.getID(), a3.getID());
				}

				d.v = torsHV;
				d.n = torsHN;
				d.psi0 = torsHPsi_rad;
				d.label = "hydrazine";

				int at1 = mol.getAtom(a1.getID()).getAtno();
				int at4 = mol.getAtom(a4.getID()).getAtno();
				if ((at4 == 1 && !isAmide3) || (at1 == 1 && !isAmide2)) {
					DreidingBond db = ((DreidingBond) d.b2);
					d.v *= torsH_hydrogenScale;
				}

				return d;
			}

			// Two group-16 sp3 atoms (such as O-O or S-S) get v = 2, n = 2, ψ0 = 90 degrees; other
			// sp3-sp3 pairs get the three-fold v = 2 with ψ0 = 180.
			if (da2.getHybridization() == 3 && da3.getHybridization() == 3) {
				if (da2.isOxigenColumn() && da3.isOxigenColumn()) {
					d.v = tors3O3OV;
					d.n = tors3O3ON;
					d.psi0 = tors3O3OPsi_rad;
					d.label = "paragraph h";
				} else {
					d.v = tors33V;
					d.n = tors33N;
					d.psi0 = tors33Psi_rad;
					d.label = "paragraph a";
				}
				return d;
			}
			// An sp2-sp3 bond whose sp2 side has another sp2 neighbour on the end gets the
			// six-fold v = 1 term. That case switches to v = 2, n = 2 when the sp3 atom is group
			// 16 and the other central atom is not; otherwise the term is the three-fold v = 1.
			if (da2.isSp2() && da3.getHybridization() == 3 ||
			da2.getHybridization() == 3 && da3.isSp2()) {
				if (da1.isSp2() && da2.isSp2() || da4.isSp2() && da3.isSp2()) {

					d.v = tors23V;
					d.n = tors23N;
					d.psi0 = tors23Psi_rad;
					d.label = "paragraph b";
					if (da2.isOxigenColumn() && da2.getHybridization() == 3 && !da3.isOxigenColumn()
					|| da3.isOxigenColumn() && da3.getHybridization() == 3 && !da2.isOxigenColumn()) {
						d.v = tors3O2V;
						d.n = tors3O2N;
						d.psi0 = tors3O2Psi_rad;
						d.label = "paragraph i";
					}
				} else {
					d.v = tors332V;
					d.n = tors332N;
					d.psi0 = tors332Psi_rad;
					d.label = "paragraph j";
				}
				return d;
			}

			// Both hybridization 2: a double bond gets v = 45 and a single bond v = 5. Other bond
			// types fall through to the later checks.
			if (da2.getHybridization() == 2 && da3.getHybridization() == 2) {
				if (centralBondType == 2) {
					d.v = tors22V;
					d.n = tors22N;
					d.psi0 = tors22Psi_rad;
					d.label = "paragraph c";
					return d;
				} else // single
					if (centralBondType == 1) {
						d.v = tors22sinV;
						d.n = tors22sinN;
						d.psi0 = tors22sinPsi_rad;
						d.label = "paragraph e";
						return d;
					}
			}

			// Both resonant. A single bond that is neither amide nor ester gets v = 10. A central
			// bond of type 4, or an amide bond, gets v = 25, n = 2, and becomes an AmideDihedral
			// when an H on the amide nitrogen faces an O_2 on the carbonyl side.
			if (da2.getHybridization() == 4 && da3.getHybridization() == 4) {
				boolean amide = isAmide2 && isCarbonylCarbon(a3.getID()) || isAmide3 && isCarbonylCarbon(a2.getID());
				if (centralBondType != 4 && !amide) {
					if (centralBondType == 1) {
						// O_ester single-bonded to a carbonyl carbon whose far neighbour is not
						// the carbonyl oxygen: an H_ end takes the ester-H form, any other end the
						// ester-C form, both with v = 10.
						if ((da2.getLabel().equals("O_ester") && isCarbonylCarbon(a3.getID()) && !isCarboxilOxigen(a4.getID()))) {
							if (da4.getLabel().equals("H_")) {
								d = new EsterHDihedral((DreidingAngle) an1, (DreidingAngle) an2);
							} else {
								d = new EsterCDihedral((DreidingAngle) an1, (DreidingAngle) an2);
							}
							d.v = tors22sinV;
							d.v *= 2;
							d.n = tors22sinN;
							d.psi0 = tors22sinPsi_rad;
							d.label = "ester";
						} else if (da3.getLabel().equals("O_ester") && isCarbonylCarbon(a2.getID()) && !isCarboxilOxigen(a1.getID())) {
							if (da1.getLabel().equals("H_")) {
								d = new EsterHDihedral((DreidingAngle) an1, (DreidingAngle) an2);
							} else {
								d = new EsterCDihedral((DreidingAngle) an1, (DreidingAngle) an2);
							}
							d.v = tors22sinV;
							d.v *= 2;
							d.n = tors22sinN;
							d.psi0 = tors22sinPsi_rad;
							d.label = "ester";
						} else if (!amide) {
							d.v = tors22sinArV;
							d.n = tors22sinArN;
							d.psi0 = tors22sinArPsi_rad;
							d.label = "paragraph f";
						}
					}
				} else {
					if (isAmide2 && da1.getAtomicNumber() == 1 && !isAmide3 && da4.getId() == O_2) {
						d = new AmideDihedral((DreidingAngle) an1, (DreidingAngle) an2);
					} else if (isAmide3 && da4.getAtomicNumber() == 1 && !isAmide2 && da1.getId() == O_2) {
						// The angles are passed in swapped order so that the hydrogen end becomes
						// a1, as in the other branch.
						d = new AmideDihedral((DreidingAngle) an2, (DreidingAngle) an1);
					}
					d.v = tors22resV;
					d.n = tors22resN;
					d.psi0 = tors22resPsi_rad;
					d.label = "paragraph d";
				}
				return d;
			}

			// Mixed sp2 hybridizations (2 with 4) across a single bond get v = 10.
			if (da2.isSp2() && da3.isSp2() && centralBondType == 1) {
				d.v = tors22sinV;
				d.v *= 2;
				d.n = tors22sinN;
				d.psi0 = tors22sinPsi_rad;
				d.label = "paragraph e";
				return d;
			}

		}
		return d;
	}

	/**
	 * Rejects the pair when either central atom has a linear type (cosine -1, which includes H,
	 * halogens and the _non types) or when any of the six angle atoms is a transition metal.
	 */
	private boolean acceptDihedralBetween(FFAngle an1, FFAngle an2) {
		//One of the atoms is linear (non valid angle atom)
		if (((DreidingAtom) an1.getA2()).getType().cosAngle == -1) {
			return false;
		}
		if (((DreidingAtom) an2.getA2()).getType().cosAngle == -1) {
			return false;
		}
		//no dihedral over transition metal atoms

		if (((DreidingAtom) an1.getA1()).getType().isTransitionMetal()) {
			return false;
		}
		if (((DreidingAtom) an1.getA2()).getType().isTransitionMetal()) {
			return false;
		}
		if (((DreidingAtom) an1.getA3()).getType().isTransitionMetal()) {
			return false;
		}
		if (((DreidingAtom) an2.getA1()).getType().isTransitionMetal()) {
			return false;
		}
		if (((DreidingAtom) an2.getA2()).getType().isTransitionMetal()) {
			return false;
		}
		if (((DreidingAtom) an2.getA3()).getType().isTransitionMetal()) {
			return false;
		}
		return true;
	}

	public int getDreidingAtomTypeID(int atomSeq) {
		return ((DreidingAtom) atoms[atomSeq]).getType().getId();
	}

	/**
	 * Guards the rule that each row's id equals its index, and throws if the table order and the
	 * constants diverge.
	 */
	private static DreidingAtomType getDreidingAtomType(int type) {
		// Checking if the types table is correct
		if (types[type].id == type) {
			return types[type];
		} else {
			throw new UnsupportedOperationException("Dreiding atom type mismatch");
		}
	}


	/**
	 * @param atomTypeID
	 * @return	label for the given Dreiding atom type ID
	 */
	public static String getDreidingAtomTypeLabel(int atomTypeID) {
		// DEFAULT has no row in types, so it is answered here before the array is indexed.
		if (atomTypeID == DEFAULT) {
			return "DEFAULT";
		}
		return types[atomTypeID].getLabel();
	}

	/**
	 * Always reports true; a failure while adding cumulene dihedrals is logged, not returned.
	 */
	@Override
	public boolean init(Molecule molecule) {
		init(molecule, null);
		return true;
	}

	/**
	 * Overrides CXNForceField.init(), adds checkForCumulenes() function
	 * @param molecule the molecule to calculate
	 * @param atomIndex
	 */
	@Override
	public void init(Molecule molecule, int[] atomIndex) {
		// The base set-up comes first because checkForCumulenes reads atoms, ctab and mol and
		// appends to ffComp.
		super.init(molecule, atomIndex);
		try {
			checkForCumulenes();
		} catch (FFComponentException ex) {
			Logger.getLogger(Dreiding.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Adds extra dihedral terms between the end atoms of cumulene rods
	 * (C_2 atoms connected through a chain of C_1 atoms).
	 *
	 * @throws FFComponentException
	 */
	private void checkForCumulenes() throws FFComponentException {
		// Finds C_2 atoms bonded to C_1 atoms and tests every pair of them along the shortest
		// path. When both ends are C_2 and every inner atom is C_1, a two-fold v = 45 torsion is
		// added for each pair of non-C_1 neighbours of the two ends, and each added term's central
		// dihedral count is set to the number added for that rod.
		int count = 0;

		for (int i = 0; i < atoms.length; i++) {
			DreidingAtom da = (DreidingAtom) atoms[i];
			if (da.type.id == C_2) {
				for (int j = 0; j < ctab[i].length; j++) {
					if (((DreidingAtom) atoms[ctab[i][j]]).type.id == C_1) {
						count++;
					}
				}
			}
		}

		// A rod has two ends, so fewer than two candidates cannot form one. A C_2 with two C_1
		// neighbours is listed twice.
		if (count > 1) {
			int[] cumuleneEnds = new int[count];
			count = 0;
			for (int i = 0; i < atoms.length; i++) {
				DreidingAtom da = (DreidingAtom) atoms[i];
				if (da.type.id == C_2) {
					for (int j = 0; j < ctab[i].length; j++) {
						if (((DreidingAtom) atoms[ctab[i][j]]).type.id == C_1) {
							cumuleneEnds[count++] = i;
						}
					}
				}
			}
			int pathLen;
			// The path finder is created once and kept for later init calls.
			if (sp == null) {
				sp = new ShortestPath(mol);
			}
			pathLen = 0;
			for (int i = 0; i < cumuleneEnds.length - 1; i++) {
				for (int j = i + 1; j < cumuleneEnds.length; j++) {
					// A missing path yields an empty array, whose length 0 fails the rod test.
					int[] path = (int[]) sp.getPath(cumuleneEnds[i], cumuleneEnds[j]).or(new int[0]);
					pathLen = path.length;

					boolean cumuleneRod = false;
					if (pathLen > 2) {
						cumuleneRod = true;
						for (int k = 0; k < pathLen && cumuleneRod; k++) {
							DreidingAtom da = (DreidingAtom) atoms[path[k]];
							if ((k == 0 || k == pathLen - 1)) {
								if (da.type.id != C_2) {
									cumuleneRod = false;
								}
							}
							if (k > 0 && k < pathLen - 1) {
								if (da.type.id != C_1) {
									cumuleneRod = false;
								}
							}
						}
					}

					if (cumuleneRod) {
						DreidingAtom da1, da2, da3, da4;
						da2 = (DreidingAtom) atoms[cumuleneEnds[i]];
						da3 = (DreidingAtom) atoms[cumuleneEnds[j]];

						int dihedralCount = 0;

						int ffCompCount = ffComp.size();

						for (int k = 0; k < ctab[cumuleneEnds[i]].length; k++) {
							da1 = (DreidingAtom) atoms[ctab[cumuleneEnds[i]][k]];
							if (da1.type.id != C_1) {
								for (int l = 0; l < ctab[cumuleneEnds[j]].length; l++) {
									da4 = (DreidingAtom) atoms[ctab[cumuleneEnds[j]][l]];
									if (da4.type.id != C_1) {
										dihedralCount++;
										DreidingDihedral d = new DreidingDihedralOnAtoms(da1, da2, da3, da4, -1);
										d.v = tors22V;
										d.n = tors22N;
										// An odd path length, such as the three atoms of an
										// allene, sets ψ0 to π/2 so the end substituents sit
										// perpendicular.
										if (pathLen % 2 == 0) {
											d.psi = 0.0;
										} else {
											d.psi0 = Math.PI / 2.0;
										}
										d.label = "cumulene";
										d.calcFactors();
										ffComp.add(d);
									}
								}
							}
						}
						// Only the dihedrals appended for this rod are updated, starting from the
						// ffComp size recorded before the loop.
						for (int k = ffCompCount; k < ffComp.size(); k++) {
							DreidingDihedral d = (DreidingDihedral) ffComp.get(k);
							d.b2.dihedralCount = dihedralCount;
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same radii sum minus bond_delta as the bond terms, so it agrees with DreidingBond's
	 * rEq.
	 */
	@Override
	public double getEqulibriumBondLength(int atom1, int atom2) {
		return eqBond(((DreidingAtom) atoms[atom1]).getType(), ((DreidingAtom) atoms[atom2]).getType());
	}
}
