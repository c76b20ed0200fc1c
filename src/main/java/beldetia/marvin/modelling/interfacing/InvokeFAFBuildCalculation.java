/*
 * Builds coordinates for one fragment input with FuseBuilder, trying the parameter sets in params
 * in order until one succeeds. setSettings and setParams must be called before invoke, and the
 * input must be a CxnMoleculeInput made from a SelectionMolecule. A cancelled build throws
 * CalculationAbortedException. A failed build moves on to the next parameter set, and when none is
 * left CalculationFailedException is thrown. Success returns the builder's coordinates wrapped
 * with the input.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;

public class InvokeFAFBuildCalculation extends InvokeCalculation {

	private myList params = null;
	private CleanSettings settings = null;

	public void setSettings (CleanSettings s) {
		settings = s;
	}
	public void setParams (myList p) {
		params = p;
	}

	public CalculationResult invoke(CalculationInput input, boolean reportSingleConformer) throws CalculationAbortedException, CalculationFailedException {

		debugPrintout debug = CleanArgs.getDebug();
		if ((debug != null) && debug.getWillPrint()) {
			debug.println("StartClean2() invoked");
			debug.incLevel("Parameters:");
			for (int i=0;i<params.size();i++) {
				((FuseBuilder.CleanParams)(params.get(i))).printout(debug);
			}
			debug.decLevel();
		}

		//extract the molecule from the input.
		Fragment frag = ((CxnMoleculeInput)(input)).getSelMolFrag(false, settings); 		//no H at this moment.

		// Stereo criteria and molecule come from the cached hydrogen-free Fragment that the
		// builder works on.
		StereoCriteriaList stereo  = frag.getStereo();
		myMolecule mol = frag.getFragMol();

		//now, prepare the builder.
		FuseBuilder builder = new FuseBuilder(mol, stereo);

    if ((debug != null) && debug.getWillPrint()) {
			debug.incLevel("Given molecule:");
			(mol).printout(debug);
			debug.decLevel();
    }

    int iterIndex = 0;
    boolean newIterRequired = false;
    // With two parameter sets that both fail, the first gives code 2 and sets iterIndex to 1. The
    // second gives code 2 again, 2 > 2 is false, and CalculationFailedException is thrown. Codes
    // other than 1, 2 or 3 throw the failure at once.
    do {
			FuseBuilder.CleanParams ap = (FuseBuilder.CleanParams)(params.get(iterIndex));
	    // When a tracer is set, debug is fetched again after the task ID changes, so later
	    // printing uses whatever CleanArgs.getDebug returns then.
	    if (CleanArgs.cltracer != null) {
	    	CleanArgs.cltracer.changeTaskID(3, 0);
	    	debug = CleanArgs.getDebug();
	    }

    	//result codes: 1 - OK, 2 - failed, 3 - cancelled
    	int cleanRes = builder.makeCoords2(ap, null, settings, settings.isOptionCAGiven());


    	if ((debug != null) && debug.getWillPrint()) {
    		debug.printB("Cleaner result:");
    		switch (cleanRes) {
    		case 1: 			debug.println("OK."); 			break;
    		case 2:	 	debug.println("FAILED."); 		break;
    		case 3:		debug.println("CANCELLED."); 	break;
    		}
    	}
    	newIterRequired = false;
    	if (cleanRes == 3) {
    		throw new CalculationAbortedException();
    	}
    	if (cleanRes == 1) {
    		//now we have coordinates in the FuseBuilder
    		//BUT: the molecule (Fragm's mol, builder's mol is the same!) does not have coordinates yet!
    		MultipleConformersResultImpl res = new MultipleConformersResultImpl(input, builder.getCoordinates());

    		return res;
    	}
			//if we are here, we have a non-OK result.
    	if (cleanRes == 2) {
    		// A failure retries only while another parameter set remains.
    		if (params.size() > iterIndex+1) {
    			iterIndex += 1; newIterRequired = true;
    		}
    	}
    	if ((cleanRes != 1) && (! newIterRequired) ) {
    		throw new CalculationFailedException();
    	}
    } while (newIterRequired);
    throw new CalculationFailedException();
	}

}
