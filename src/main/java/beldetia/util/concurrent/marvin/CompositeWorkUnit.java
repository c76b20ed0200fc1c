/*
 * Runs several work units as one: each gets the same input, and call runs them in turn on the
 * calling thread, collecting results in an array indexed like workUnits.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;

import com.beldetia.common.annotations.PublicAPI;

import java.util.concurrent.ExecutionException;

@PublicAPI
public class CompositeWorkUnit implements WorkUnit {

	protected WorkUnit[] workUnits = null;
	
	public CompositeWorkUnit() { }
	
	public CompositeWorkUnit(WorkUnit[] workUnits) {
		setWorkUnits(workUnits);
	}

	public void setWorkUnits(WorkUnit[] workUnits) {
		this.workUnits = workUnits;
	}
	
	@Override
	public void setInput(Object obj) throws ExecutionException {
		for(int i = 0; i < workUnits.length; i++) {
			// Every unit receives the identical object; if one throws, later units get no input.
			workUnits[i].setInput(obj);
		}//end for
	}

	@Override
	public Object call() throws Exception {
		Object[] results = new Object[workUnits.length];
		for(int i = 0; i < workUnits.length; i++) {
			// A throw from any unit skips the remaining units and returns no array.
			results[i] = workUnits[i].call();
		}//end for
		return results;
	}
	
}//end CompositeWorkUnit
