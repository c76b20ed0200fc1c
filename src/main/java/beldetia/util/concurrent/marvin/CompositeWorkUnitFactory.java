/*
 * Builds composite work units by asking each wrapped factory for one unit and bundling them, in
 * factory order, into a new CompositeWorkUnit.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public class CompositeWorkUnitFactory implements WorkUnitFactory {
		
	private WorkUnitFactory[] factories = null;
	
	public CompositeWorkUnitFactory(WorkUnitFactory[] factories) {
		this.factories = factories;
	}
	
	@Override
	public WorkUnit createWorkUnit() throws Exception {
		WorkUnit[] workUnits = new WorkUnit[factories.length];
		for(int i = 0; i < factories.length; i++) {
			// If any factory throws, the exception propagates and the units already created are
			// never returned.
			workUnits[i] = factories[i].createWorkUnit();
		}//end for
		return new CompositeWorkUnit(workUnits);
	}
	
}//end CompositeWorkUnitFactory
