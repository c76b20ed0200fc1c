/*
 * Advances a molecule's coordinates and velocities by velocity Verlet steps, one step per call to
 * next() on the iterator from Update(). Each step does a half-step velocity update with the stored
 * accelerations, then moves the coordinates. It then asks the force field for a new gradient and
 * energy, derives new accelerations from gradient over atom mass, and finishes with a second
 * half-step velocity update. The accelerations array carries each step's result into the next.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

public class VelocityVerlet extends MDTools implements Integrator {
	
	/**
	 * Per-coordinate accelerations, with atom i at indices 3i..3i+2; all zero before the first
	 * step, so the first half-step velocity update of step one changes nothing.
	 */
	double[] accelerations;
	double[] grad;
	/**
	 * Potential energy from the last step whose force field calls succeeded; 0 until then.
	 */
	double potenergy = 0;
	
	/**
	 * Step length used in both half-step velocity updates and the position update; the debug
	 * output labels it in femtoseconds.
	 */
	double dt = 1;
	ForceField ff = null;
		
	public VelocityVerlet(Molecule mol, ForceField forcefield) throws MDException {
		super(mol);
		if (forcefield==null) {
			throw new MDException("Force field must be initialized before intergrator called."); 
		}
		accelerations = new double[atomcount*3];
		grad = new double[atomcount*3];
		this.ff = forcefield;
		for (int i=0;i<atomcount*3;i++) {
			grad[i] = 0;
			accelerations[i] = 0;
		}
		
	}
	
    /**
     * Zero or negative values are rejected and leave the previous step length in place.
     */
    public void setStepTime(double femtosectimestep) throws MDException {
		if (femtosectimestep<=0) {
			throw new MDException("Time step should be positive."); 
		}
		dt = femtosectimestep;
	}

	public double getPotentialEnergy() {
		return potenergy;
	}
    
	/**
	 * Never signals an end: hasNext() always returns true, so the caller decides how many steps to
	 * run.
	 */
	class UpdateData implements Iterator {

		public boolean hasNext() {
			return true;
		}

		@Override
		public Object next() {
			
			// Bit 1 of the debug level prints the state before the step.
			if (((Debug.debuglevel & 1) > 0)) {
				Debug.debugstream.println("NEXT MD step...");
				Debug.debugstream.println("Next atomcount:" + atomcount);
				Debug.debugstream.println("Next length:" + coords.length);
				Debug.debugstream.println("Step time: " + dt + " fs");
				Debug.debugstream.println();
		    	Debug.debugstream.println("Coordinates (x y z) Angstrom");
			    for (int i = 0; i<atomcount; i++) {
			    	MolAtom matom = mdmol.getAtom(i); 
			    	double matommass = matom.getMass();
			    	Debug.debugstream.println(i+"."+"\t"+matommass+"\t"+coords[i*3]+"\t"+coords[i*3+1]+"\t"+coords[i*3+2]);
			    }
			    Debug.debugstream.println();
		    	Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
			    for (int i = 0; i<atomcount; i++) {
			    	Debug.debugstream.println(i+"."+"\t"+velocities[i*3]+"\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
			    }
			    Debug.debugstream.println();		
			}
			
		    //new coords:
		    for (int i=0;i<atomcount*3;i++) {
		    	// Half-step velocity update, then the position update with that velocity; e.g.
		    	// v=0, a=2, dt=1 gives v=1 and moves the coordinate by 1.
		    	velocities[i] = velocities[i] + accelerations[i]*dt/2;
		    	coords[i] = coords[i]+velocities[i]*dt;
		    }
		   
			try {
				grad = ff.Force(coords);
				potenergy = ff.Energy(coords);
			} catch (MDException e) {
				// The error is returned instead of thrown; by then the coordinates have moved and
				// the velocities have had only the first half update.
				return e;
			}
			
		    //new accelerations and updated velocities:
		    for (int i = 0; i<atomcount; i++) {
		    	MolAtom matom = mdmol.getAtom(i); 
		    	double matommass = matom.getMass();
		    	for (int j=0; j<3; j++) {
		    		// Acceleration is the negative gradient times a fixed factor, divided by the
		    		// atom's mass.
		    		accelerations[i*3+j] = -0.00041868*grad[i*3+j]/matommass; 
		    		// Second half-step update, using the accelerations just computed from the new
		    		// coordinates.
		    		velocities[i*3+j] = velocities[i*3+j] + accelerations[i*3+j] * dt/2;
		    	}
		    }
		
		    // Bit 2 of the debug level prints the state after the step.
		    if ((Debug.debuglevel & 2) > 0) {
		    	Debug.debugstream.println("After MD step...");
		    	Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
			    for (int i = 0; i<atomcount; i++) {
			    	Debug.debugstream.println(i+"."+"\t"+accelerations[i*3]+"\t"+accelerations[i*3+1]+"\t"+accelerations[i*3+2]);
			    }
			    Debug.debugstream.println();
		    	Debug.debugstream.println("Coordinates (x y z) Angstrom");
			    for (int i = 0; i<atomcount; i++) {
			    	Debug.debugstream.println(i+"."+"\t"+coords[i*3]+"\t"+coords[i*3+1]+"\t"+coords[i*3+2]);
			    }
			    Debug.debugstream.println();
		    	Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
			    for (int i = 0; i<atomcount; i++) {
			    	Debug.debugstream.println(i+"."+"\t"+velocities[i*3]+"\t"+velocities[i*3+1]+"\t"+velocities[i*3+2]);
			    }
		    }
		    
			return null;  //null means no exception
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Each call returns a new iterator, but all of them work on this integrator's arrays, so steps
	 * continue from the current state.
	 */
	public Iterator Update() {
		return new UpdateData();
	}
	
}
