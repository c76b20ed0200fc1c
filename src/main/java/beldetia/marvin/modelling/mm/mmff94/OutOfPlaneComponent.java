/*
 * Out-of-plane bending term whose energy is scaled by a factor that depends on a linked bond
 * angle. It therefore couples two internal coordinates: the out-of-plane angle chi[0] and the
 * angle from angleComp. setInternalCoordinates must run before getEnergy, since it allocates the
 * B-matrix lines that calc fills.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class OutOfPlaneComponent extends MMFFComponent {

	private double koop;
	private InternalCoordinate[] chi = new InternalCoordinate[2];

	private AngleComponent angleComp;

	private double E;
	private double[] dE = new double[2];
	private double angle;
	private double oopAngle;
	private double scale;
	private double linAngLimit = 2.96705972839036;

	public double getKoop() {
		return koop;
	}

	public void setKoop(double koop) {
		this.koop = koop;
	}

	@Override
	public InternalCoordinate[] getInternalCoordinates() {
		return chi;
	}

	public void setInternalCoordinates(InternalCoordinate[] chi) {
		this.chi = chi;
		bMatrixLine = new InternalCoordinate.BMatrixLine[2];
	}

	public void setAngleComponent(AngleComponent angleComp) {
		this.angleComp = angleComp;
	}

	/**
	 * dE and bMatrixLine are paired: index 0 is the out-of-plane angle and index 1 the bond angle.
	 * The bending energy does not depend on the bond angle, so by the product rule dE[1] uses E
	 * before scaling, and the multiplication by scale must stay last.
	 */
	private void calc() {
		angle = angleComp.value;
		oopAngle = chi[0].getValue();
		bMatrixLine[0] = chi[0].getBMatrixLine();
		bMatrixLine[1] = angleComp.getBMatrixLine()[0];
		scale = function.scale(angle - linAngLimit, Math.PI - linAngLimit);
		E = function.corrOutOfPlaneBending(koop, oopAngle);
		dE[0] = function.corrOutOfPlaneBendingDer(koop, oopAngle) * scale;
		dE[1] = E * function.scaleGrad(angle - linAngLimit, Math.PI - linAngLimit);
		E *= scale;
	}

	@Override
	public double getEnergy() {
		calc();

		return E;
	}

	@Override
	public double[] getDerivative() {
		return dE;
	}

	/**
	 * Returns the unscaled second derivative with respect to the out-of-plane angle only.
	 */
	@Override
	public double getSecDerivative() {
		return function.outOfPlaneBendingSecDer(koop, chi[0].getValue());
	}

	@Override
	public int getType() {
		return 103;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Out of plane: ");
		int[] idx = chi[0].getAtomIndeces();
		sb.append(idx[0] + " " + idx[1] + " " + idx[2] + " " + idx[3] + " = ");
		sb.append(df.format(Math.toDegrees(chi[0].getValue())) + "; ");
		sb.append("koop: " + df.format(koop) + "; ");
		sb.append("E: " + df.format(getEnergy()));

		return sb.toString();
	}
}
