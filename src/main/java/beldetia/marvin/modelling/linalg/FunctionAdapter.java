package beldetia.marvin.modelling.linalg;

import beldetia.calculations.clean.Opt3D;
import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;

/**
 * This class can be used to keep Clean & Dreiding objects with coordinate array.
 * It's supposed to be used with the Gradient Optimization package.
 * 
 */

public class FunctionAdapter implements GradientOptimization.FunctionToMinimize {

	private static FileOutputStream molOut = null;
	private static MolExporter mExporter = null;

	myMolecule myMol = null;
	Molecule mol = null;
	Opt3D.Dreiding dr = null;

	boolean energyValid = false;
	boolean gradientValid = false;
	double scale = 0.0015936001019904065; // [kcal/mol]->[a.u.]
	double[] v = null;
	double[] g = null;
	double e = 0.0;
	int varsize = 0;

	SimpleCanceller canceller = null;

	@Override
	public boolean isCancelled() {
		// A corrupted Dreiding state counts as cancellation even when no canceller is set;
		// clearDreidingCorrupted resets it.
		if (dr.getCorrupted())
			return true;
		if (canceller == null)
			return false;
		else
			return canceller.isCancelled();
	}

	public void setCanceller(SimpleCanceller c) {
		canceller = c;
	}

	/**
	 * Sets coordinates from coord array to the related Molecule.
	 */
	public Molecule updateMolecule() {
		// Created only once and reused afterwards.
		if (mol == null)
			mol = myMol.getOriginalMolCopy();
		mol.setDim(3);
		for (int i = 0; i < myMol.a; i++) {
			MolAtom a = mol.getAtom(i);
			a.setXYZ(myMol.coord[i][0], myMol.coord[i][1], myMol.coord[i][2]);
		}
		return mol;
	}

	public myMolecule getMyMol() {
		return myMol;
	}
	
	/**
	 * Cause the adapter to forget the previous coordinates.
	 * Forces recalculation at access.
	 */
	public void invalidate() {
		energyValid = false;
		gradientValid = false;
	}

	/**
	 * This class can be used to keep Clean & Dreiding objects with coordinate array.
	 * It's supposed to be used with the Gradient Optimization package.
	 * @param m a myMolecule object
	 */
	public FunctionAdapter(myMolecule m) {
		myMol = m;
		varsize = myMol.a * 3;
		dr = new Opt3D.Dreiding(myMol, null);
		g = new double[varsize];
		v = new double[varsize];
	}

	/**
	 * This class can be used to keep Clean & Dreiding objects with coordinate array.
	 * It's supposed to be used with the Gradient Optimization package.
	 * @param m a beldetia.struc.Molecule 
	 */
	public FunctionAdapter(Molecule m) {
		// The caller's molecule is kept, so updateMolecule writes coordinates back into it, while
		// dr works on a clone.
		mol = m;
		SelectionMolecule sm = new SelectionMolecule();
		m.clonecopy(sm);
		myMol =  new myMolecule(sm, null, null);
		varsize = myMol.a * 3;
		dr = new Opt3D.Dreiding(myMol, null);
		g = new double[varsize];
		v = new double[varsize];
	}

	@Override
	public double[] getVariables() {
		// Returns the shared buffer, which later calls overwrite.
		int j = 0;
		for(int i = 0; i < myMol.a; i++)
			for(int k = 0; k < 3; k++)
				v[j++] = myMol.coord[i][k];
		return v;
	}

	@Override
	public double getFunctionValue() {
		if (!energyValid) {
			//energy of clean
			e = dr.getEnergy(true);  
			energyValid = true;
		}
		// The cached energy stays unscaled, and the result is scaled on each call.
		return e * scale;
	}

	@Override
	public double[] getFunctionGradient() {
		if (!gradientValid) {
			// Evaluates the energy for the current coordinates before derivatives are read from
			// dr.
			getFunctionValue();		// needed for gradient
			for(int i = 0; i < myMol.a; i++) {
				for(int j = 0; j < 3; j++) {
					// Same layout as getVariables, three entries per index; for example i=2, j=1
					// gives k=7.
					int k = i * 3 + j;
					//gradient of clean
					double[][] drd = dr.getDeriv();
					g[k] = drd[i][j] * scale; 
				}
			}
			gradientValid = true;
		}
		return g;
	}

	/**
	 * Resets the error flag of the Dreiding object
	 * such that the Gradient Optimization can continue. 
	 */
	public void clearDreidingCorrupted() {
		dr.clearCorrupted();
	}

	@Override
	public boolean setVariables(double[] vars) {
		if (vars.length != varsize)
			throw new IndexOutOfBoundsException("Variable size mismatch");
		
		//if different variables
		energyValid = false;
		gradientValid = false;

		int j = 0;
		for(int i = 0; i < myMol.a; i++)
			for(int k = 0; k < 3; k++)
				myMol.coord[i][k] = vars[j++];

		return true;
	}

	@Override
	public void print() {
		print(null);
	}
	
	@Override
	public void print(String msg) {
		String fileName = "optimizationDebug.sdf";
		System.err.println("Appending molecule to \"" + fileName + "\".");
		try{
			if (molOut == null) {
				molOut = new FileOutputStream(fileName, true);
				mExporter = new MolExporter(molOut, "sdf");
			}
			Molecule mol = myMolecule.constructMolecule(myMol);
			mol.setProperty("CLEAN3D.TIMESTAMP", CleanArgs.getFormattedElapsedTime());
			if (msg != null)
				mol.setProperty("CLEAN3D.OPTMSG", msg);
			mExporter.write(mol);
			// Closing and nulling the stream after every write makes the next print reopen the
			// file in append mode, so records accumulate.
			molOut.close();
			molOut = null;
		} catch(Exception e){
			e.printStackTrace();
		}
	}

}
