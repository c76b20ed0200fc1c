/*
 * One out-of-plane parameter row (atom types i, j, k, l, force constant koop and a source label)
 * that turns an internal coordinate into an OutOfPlaneComponent. The component is linked to the
 * existing angle component over the same three atoms, so a molecule's angle terms must exist
 * before its out-of-plane terms are built.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class OutOfPlaneParameters extends MultipleFFComponentProvider implements FFComponentProvider {

	private int i;
	private int j;
	private int k;
	private int l;
	private double koop;
	private String source;
	
	public OutOfPlaneParameters() {
	}
	
	public int getI() {
		return i;
	}

	public void setI(int i) {
		this.i = i;
	}

	public int getJ() {
		return j;
	}


	public void setJ(int j) {
		this.j = j;
	}


	public int getK() {
		return k;
	}


	public void setK(int k) {
		this.k = k;
	}


	public int getL() {
		return l;
	}


	public void setL(int l) {
		this.l = l;
	}


	public double getKoop() {
		return koop;
	}


	public void setKoop(double koop) {
		this.koop = koop;
	}


	public String getSource() {
		return source;
	}


	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * ic pairs the out-of-plane coordinate with the angle's first internal coordinate, the order
	 * OutOfPlaneComponent uses for its two derivatives.
	 */
	@Override
	public MMFFComponent getComponent(InternalCoordinate q, MMFFMolecule mol) {
		q.getCartesianCoordinates();

		int[] idx = q.getAtomIndeces();
		InternalCoordinate[] ic = new InternalCoordinate[2];
		AngleComponent angleComp = getAngleComp(mol, idx);
		ic[0] = q;
		ic[1] = angleComp.getInternalCoordinates()[0];
		
		OutOfPlaneComponent oopc = new OutOfPlaneComponent();
		oopc.setKoop(koop);
		oopc.setAngleComponent(angleComp);
		oopc.setInternalCoordinates(ic);

		return oopc;
	}
	
	/**
	 * Searches the active and frozen angle terms for one centred on idx[1] with ends idx[0] and
	 * idx[2] in either order; e.g. atoms 3, 1, 5 match a stored angle 5, 1, 3. getMMFFCompArray
	 * caches its result, so angles added after its first call are not searched. Throws
	 * IllegalArgumentException naming the three atoms if none matches.
	 */
	private AngleComponent getAngleComp(MMFFMolecule mol, int[] idx) {
        // angle components and their atom indices
        MMFFComponent[] angles = mol.getMMFFCompArray(101);
        int[][] anglesIdx = mol.getMMFFCompIndeces(101);
    
        for(int i=0; i<angles.length; i++) {
        	if(idx[1] == anglesIdx[i][1] && (idx[0] == anglesIdx[i][0] && idx[2] == anglesIdx[i][2]
        		|| idx[0] == anglesIdx[i][2] && idx[2] == anglesIdx[i][0])) {
        		return (AngleComponent) angles[i];
        	}
        }
        
        // if the program get here, it cannot find the appropriate angle component
        throw new IllegalArgumentException(idx[0] + " " + idx[1] + " " + idx[2]);
	}

	@Override
	public double[] getOptimalValues() {
		return null;
	}
}
