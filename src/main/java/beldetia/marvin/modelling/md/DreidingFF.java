/*
 * Wraps a Dreiding molecular-mechanics energy function as a ForceField for MD. The constructor
 * accepts only a single-fragment molecule and builds the optimisation function from it. CalcEnergy
 * and CalcForce copy coordinates into the function's variable scratch array, evaluate it with flag
 * bits, and scale the result by the hartree-to-kcal/mol factor.
 */
package beldetia.marvin.modelling.md;

import beldetia.calculations.clean.Opt3D;
import beldetia.calculations.clean.Optimization;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 * Primitive implementation of Dreiding FF.
 */

public class DreidingFF extends ForceField {

	BitSet funcFlags = new BitSet(4);
	Optimization.FunctionOptimization funct = null;
	myMolecule molFrag = null;
	SelectionMolecule[] selMol;
	/**
	 * Scratch arrays owned by funct: writing into var sets its input, and grad is where the
	 * gradient is read after evaluation.
	 */
	double[] var = null;
	double[] grad = null;
	static final double scale = 627.51; // kcal.mol/hartree

	public DreidingFF(Molecule mol) throws MDException {
		if (mol == null || mol.isEmpty()) {
			throw new MDException("Molecule is empty.");
		}
		if ((mol.getFragCount()>1)) {
			if ((Debug.debuglevel & 8) <= 0) {
			} else {
				Debug.debugstream.println("FATAL: Multiple fragments!!!");
			}
			throw new MDException("Can't handle multiple fragment molecule.");
		} else {
			try {
				selMol = mol.findFrags();
				molFrag = new myMolecule(selMol[0],null,null);
				molFrag.fillDreidingDescriptors();
				funct = new Opt3D.MMOptimization(molFrag,null);
				var = funct.getVariablesScratch();
				grad = funct.getGradientsScratch();
			} catch (Exception e) {
				throw new MDException("Dreiding initialization failed.");
			}
		}
	}


	protected double CalcEnergy(double[] coords) throws MDException {

		try {
			BitSet funcFlags = new BitSet(4);
			// coords must not be longer than var, or arraycopy throws and the error surfaces as an
			// MDException.
			System.arraycopy(coords, 0, var, 0, coords.length);
			funcFlags.set(3);
			funcFlags.set(0);
			double energy = scale*funct.GetFunction(funcFlags); // energy
			if ((Debug.debuglevel & 4) > 0) {
				Debug.debugstream.println("Dreiding.Energy:"+energy);
			}
			lastEnergy = energy;
			return energy;
		} catch (Exception e) {
			throw new MDException("Error in Dreiding energy calculation.");
		}
	}

	protected double[] CalcForce(double[] coords) throws MDException {

		try {
			BitSet funcFlags = new BitSet(4);
			System.arraycopy(coords, 0, var, 0, coords.length);
			funcFlags.set(3);
			funcFlags.set(0);
			funcFlags.set(1);
			lastEnergy = funct.GetFunction(funcFlags); // gradient
			// Scales the gradients in place and returns the scratch array itself, so a caller
			// holding it sees its values replaced on the next call.
			for (int i = 0; i < grad.length; ++i) {
				grad[i] *= scale;
			}
			if ((Debug.debuglevel & 4) > 0) {
				int j = 1;
				Debug.debugstream.println("Dreiding.Gradients:");
				for (int i = 0; i < grad.length; i+=3) {
					Debug.debugstream.println(j+". "+grad[i]+"\t"+grad[i+1]+"\t"+grad[i+2]);
					++j;
				}
				Debug.debugstream.println();
			}
			return grad;
		} catch (Exception e) {
			throw new MDException("Error in Dreiding force calculation.");
		}
	}		

}
