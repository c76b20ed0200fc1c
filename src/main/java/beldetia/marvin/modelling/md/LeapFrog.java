/*
 * Integrates Newton's equations with the leap-frog scheme, using coordinates and velocities kept
 * by MDTools. The force field supplies gradients and the potential energy. Each call to next() on
 * the iterator from Update() advances all atoms by one step of dt femtoseconds. Half-step
 * velocities are kept in v_prev between steps. setTemperature seeds them from the velocities the
 * superclass assigns.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * LeapFrog integration algorithm
 */

public class LeapFrog extends MDTools implements Integrator{ 

	/**
	 * Flat per-coordinate arrays of length atomcount*3, laid out x,y,z per atom.
	 */
	double[] v_prev;
	double[] a;
	double[] grad;
	double potenergy = 0;
	/**
	 * Time step in femtoseconds; the default is 1 until setStepTime changes it.
	 */
	double dt = 1;
	ForceField ff = null;

	public LeapFrog (Molecule mol, ForceField forcefield) throws MDException {
		super(mol);
		if (forcefield == null) {
			throw new MDException("Force field must be initialized before intergrator called.");
		}
		a = new double[atomcount*3];
		grad = new double[atomcount*3];
		v_prev = new double[atomcount*3];
		ff = forcefield;
		for (int i = 0; i < atomcount*3; ++i) {
			grad[i] = 0;
			v_prev[i] = 0;
			a[i] = 0;
		}

	}



//	set time step in femtoseconds
	public void setStepTime(double femtosectimestep) throws MDException { 
		if (femtosectimestep <= (double) 0) {
			throw new MDException("Time step should be positive.");
		}
		dt = femtosectimestep;
	}

//	! set the temperature and take the resulting velocities as the previous half-step velocities
	public void setTemperature(double temperature) throws MDException {
		super.setTemperature(temperature);
		// The initial thermal velocities become the previous half-step velocities, so the first
		// step starts from them.
		System.arraycopy(velocities,0,v_prev,0,velocities.length);
		if ((Debug.debuglevel & 4) > 0) {
			Debug.debugstream.println("Temperature position update");
		}
	}

	public double getPotentialEnergy() {
		return potenergy;
	}

	class UpdateData implements Iterator {

		/**
		 * The iterator never ends; the caller decides how many steps to take.
		 */
		public boolean hasNext() { return true; };

//		! do the next MD time step
		public Object next() {  
			MolAtom matom;
			double matommass;
			double v;

			if ((Debug.debuglevel & 1) > 0) {
				Debug.debugstream.println("NEXT MD step...");
				Debug.debugstream.println("Next atomcount:"+atomcount);
				Debug.debugstream.println("Next length:"+coords.length);
				Debug.debugstream.println("Step time: "+dt+" fs"); 
				Debug.debugstream.println("Coordinates (x y z) Angstrom");
				for (int i = 0; i < atomcount; ++i){
					matom = mdmol.getAtom(i);
					matommass = matom.getMass();
					Debug.debugstream.println(i+".\t"+matommass+"\t"+coords[i*3]+"\t"+coords[i*3+1]+"\t"+coords[i*3+2]);
				}
				Debug.debugstream.println();
				Debug.debugstream.println("Next coordinates (x y z) Angstrom");
				Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
				for (int i = 0; i < atomcount; ++i){
					Debug.debugstream.println(i+".\t"+velocities[i*3]+"\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
				}
				Debug.debugstream.println();
			}
			try {
				// A force-field failure is returned as the element instead of being thrown, and
				// the step is abandoned before any coordinate moves; success returns null.
				grad = ff.Force(coords);
				potenergy = ff.Energy(coords);
			} catch (MDException e) {
				return e;
			}
			for (int i = 0; i < atomcount; ++i){
				matom = mdmol.getAtom(i);
				matommass = matom.getMass();
				for (int j = 0; j < 3; ++j) {
					int idx = i*3+j;
					// Converts kcal/mol/Å over amu to Å/fs². Example: a gradient of 1 on a mass of
					// 12 gives a = -3.489e-5; with dt=1 and v_prev=0, the coordinate moves by
					// -3.489e-5 Å.
					a[idx] = -0.00041868*grad[idx]/matommass; // kcal/mol->amu * A^2 / fs^2
					v =  v_prev[idx] + a[idx]*dt;  //v(t+dt/2)
					// The reported velocity is the mean of the old and new half-step velocities,
					// which estimates the velocity at the current time.
					velocities[idx] = (v+v_prev[idx])/2;
					coords[idx] = coords[idx] + v*dt;
					v_prev[idx] = v; // velocity for next step
				}
			}
			
			if ((Debug.debuglevel & 1) > 0) {
				Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
				for (int i = 0; i < atomcount; ++i){
					Debug.debugstream.println(i+".\t"+a[i*3]+"\t"+a[i*3+1]+"\t"+a[i*3+2]);
				}
				Debug.debugstream.println();
			}

			if ((Debug.debuglevel & 2) > 0) {
				Debug.debugstream.println("After MD step...");
				Debug.debugstream.println("Coordinates (x y z) Angstrom");
				for (int i = 0; i < atomcount; ++i){
					Debug.debugstream.println(i+".\t"+coords[i*3]+"\t"+coords[i*3+1]+"\t"+coords[i*3+2]);
				}
				Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
				for (int i = 0; i < atomcount; ++i){
					Debug.debugstream.println(i+".\t"+velocities[i*3]+"\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
				}
			}

			return null;
		};

		public void remove() { throw new UnsupportedOperationException(); }
	};

	/**
	 * Each call returns a new iterator, but all of them share and advance this integrator's state.
	 */
	public Iterator Update() {
			return new UpdateData();
	};

}
