/*
 * Builds 3D coordinates for a molecule by running the fuse command sequence one step at a time.
 * Each step either places the first bonded atom pair, fuses one atom onto an already built
 * fragment, or (for fragment-fragment commands) only writes debug output. A FragmentStore carries
 * every conformer between steps and holds at most OPT_CP_FRAGMULTI_MAX of them. The
 * atom-to-fragment step runs triangulation, in-space placement, RICT finalization, force field
 * optimization, duplicate and stereo filtering, energy sorting and truncation, then merges the
 * survivors back into the store. On success every conformer's coordinates and energy are kept on
 * the builder, and the first conformer is also written into the molecule. CleanPreferences
 * produces ever larger CleanParams for repeated attempts.
 */
package beldetia.marvin.modelling.build.fafuse;

import beldetia.calculations.clean.Clean3D;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.SimpleCanceller;

import java.util.BitSet;
import java.util.Vector;

/**
 * Holds the result of the last makeCoords2 call, so the getters only make sense after a run; the
 * molecule passed in is also written to on success.
 */
public class FuseBuilder
	{
	/**
	 * Result codes returned by makeCoords2 and kept in lastResult; lastResult is reset to 0 at the
	 * start of each call, so 0 means no code has been set yet.
	 */
	public static final int MAKECOORDS_OK = 1;
	public static final int MAKECOORDS_FAILED = 2; 
	public static final int MAKECOORDS_CANCELLED = 3; 
	
	/**
	 * Its coordinates are overwritten on success: the one-atom case puts the atom at the origin,
	 * and the general case copies in conformer 0.
	 */
	myMolecule mol = null;
	/**
	 * May be null: the debug printout handles null, and it is passed as-is to FuseCommandSequence
	 * and to the step fragment.
	 */
	StereoCriteriaList stereo = null;
	int lastResult = 0;
	/**
	 * Indexed as [conformer][atom][axis]. It is null after an empty structure; after a one-atom
	 * structure it is a 1x1x3 array of zeros.
	 */
	double[][][] lastCoords = null;
	double[] lastEnergy = null;
	/**
	 * Set when the selection table of some fuse step held more conformers than the store keeps;
	 * cleared at the start of each makeCoords2_0 run.
	 */
	private boolean maxConfCountReached = false;
	
	/**
	 * Convergence limit passed to optimizeForcefield for every selection that requires
	 * optimization.
	 */
	private double optimizationLimit = 0.01;
	public void setOptimizationLimit(double l)
		{
		this.optimizationLimit = l;
		}
	
	public double[] getEnergies()
		{
		return lastEnergy;
		}
	
	public double[][][] getCoordinates()
		{
		return lastCoords;
		}

	/**
	 * Needs a previous run with at least one atom, because lastCoords is null after an empty
	 * structure and indexing it then throws.
	 */
	public double[][] getCoordinates(int confid)
		{
		return lastCoords[confid];
		}
	
	public int getAtomCount()
		{
		return mol.a;
		}
	
	/**
	 * Same precondition as getCoordinates(int): the count comes from the outer array length, which
	 * does not exist for an empty structure.
	 */
	public int getConfCount()
		{
		return lastCoords.length;
		}
	
	/**
	 * Works out the conformer limits for successive build attempts: an initial count, then
	 * multiplication by conformerMultiplication, capped at maxConfCount.
	 */
	public static class CleanPreferences
		{
		int initialConformersCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT;
		int conformerMultiplication = 3;
		int maxConfCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT;
		
		/**
		 * Passing null starts the sequence; passing the previous attempt's params asks for the
		 * next one, and null means stop. With an initial count 10, a max of 100 and multiplier 3:
		 * 10, 30, 90, then 270 capped to 100, and the call after that returns null because 100 >=
		 * 100.
		 */
		public CleanParams iterateActualParam(CleanParams param, int expectedConformerCount)
			{
			CleanParams newp = null;
			if(param == null)
				{
				/* Egyáltalán nem volt még próbálkozás, initial conf count-ot állítunk be */
				newp = new CleanParams();
				int ct = initialConformersCount;
				// The expected count can only raise the value, and the cap is applied after it, so
				// maxConfCount wins when the two conflict.
				if(ct < expectedConformerCount) ct = expectedConformerCount;
				if(ct >= maxConfCount) ct = maxConfCount;
				newp.setAllConfCount(ct);
				}
			else
				{
				/* Volt módszer, addig szoroz, amig eléri a max conf countot */
				int ct = param.getMaxConfCount();
				if(ct >= maxConfCount) 
					return null;	/* nem tud többet csinálni ezzel */
				// Applying the expected count after the multiplication keeps a retry from ever
				// asking for fewer conformers than the caller expects.
				ct *= conformerMultiplication;
				if(ct < expectedConformerCount) ct = expectedConformerCount;
				if(ct >= maxConfCount) ct = maxConfCount;
				newp = new CleanParams();
				newp.setAllConfCount(ct);
				}
			return newp;
			}
		}
		
	/**
	 * Conformer limits for one build attempt. In this builder only OPT_CP_FRAGMULTI_MAX sizes the
	 * fragment store, and ACCEPT_STEREO_NOK decides whether the final bond-length check runs.
	 */
	public static class CleanParams implements Cloneable
		{		
		/**
		 * Used as the FragmentStore capacity in makeCoords2_0 and returned by getMaxConfCount,
		 * which drives CleanPreferences.
		 */
		public int OPT_CP_FRAGMULTI_MAX = 50;
		/** Konformer limit lépések limitje */
		public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 50;
		/** Konformer limit lépések limitje */
		public int OPT_CP_FRAGMULTI_RING = 50;
		/** Konformer limit lépések limitje */
		public int OPT_CP_FRAGMULTI_CHAIN = 20;
		
		/** Accept stereo NOK inputs */
		public boolean ACCEPT_STEREO_NOK = false;
		
		/**
		 * Gives all four limits the same value; CleanPreferences builds every CleanParams through
		 * this.
		 */
		public void setAllConfCount(int c)
			{
			this.OPT_CP_FRAGMULTI_CHAIN = c;
			this.OPT_CP_FRAGMULTI_MAX = c;
			this.OPT_CP_FRAGMULTI_RING = c;
			this.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = c;
			}

		public int getMaxConfCount()
			{
			return this.OPT_CP_FRAGMULTI_MAX;
			}
		
		/**
		 * Uses Object.clone, a field-by-field copy. Every field here is a primitive, so the copy
		 * shares no state with the original.
		 */
		@Override
		public Object clone() 
			{
			try
				{
				return super.clone();
				}
			catch (Exception e)
				{
				return null;
				}
			}
		
		public void printout(debugPrintout debug)
			{
			debug.printB("CleanParams:");
			debug.println("FRAGMULTI CHAIN: "+this.OPT_CP_FRAGMULTI_CHAIN);
			debug.println("FRAGMULTI RING: "+this.OPT_CP_FRAGMULTI_RING);
			debug.println("FRAGMULTI RING before close: "+this.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
			debug.println("Accept stereo NOK: "+this.ACCEPT_STEREO_NOK);
			}
		}
	
	/**
	 * Only stores references; no work is done until makeCoords2.
	 */
	public FuseBuilder(myMolecule mol, StereoCriteriaList stereo)
		{
		this.mol = mol;
		this.stereo = stereo;
		}
	
	public int getLastResult()
		{
		return lastResult;
		}

	/**
	 * @param settings : can contain a canceller
	 */
	public int makeCoords2(CleanParams cparams, ProgressMonitor pmon, 
			CleanSettings settings, boolean doConfAnal)
		{
		// Every path through makeCoords2_0, early returns included, comes back here, so the
		// stopper is always stopped after it is started.
		if(settings.OPT_stopper_Fusebuilder_makecoords != null)
			settings.OPT_stopper_Fusebuilder_makecoords.start();
		
		lastResult = 0;
		int ret = 0;
		// Nothing to place: both result arrays become null, and callers of getConfCount or
		// getCoordinates must handle that.
		if(mol.a == 0)
			{
			if(CleanArgs.doVerbose()) CleanArgs.verbose("Empty structure");
			lastResult = FuseBuilder.MAKECOORDS_OK;
			lastCoords = null;
			lastEnergy = null;
			ret = FuseBuilder.MAKECOORDS_OK;
			}
		else if(mol.a == 1)
			{
			if(CleanArgs.doVerbose()) CleanArgs.verbose("One-atom structure");
			// A single atom goes to the origin. The fresh result arrays are zero-filled by Java,
			// so they agree with mol.coord.
			mol.coord[0][0] = 0; mol.coord[0][1] = 0; mol.coord[0][2] = 0;
			lastResult = FuseBuilder.MAKECOORDS_OK;
			lastCoords = new double[1][1][3];
			lastEnergy = new double[1];
			ret = FuseBuilder.MAKECOORDS_OK;
			}
		else 
			{
			if(CleanArgs.doVerbose()) CleanArgs.verboseInc("Entering method makeCoords2_0()");
			ret = makeCoords2_0(cparams, pmon, settings, doConfAnal);
			if(CleanArgs.doVerbose()) CleanArgs.verboseDec("Method makeCoords2_0() returned with "+ret);
			lastResult = ret;
			}
		
		if(settings.OPT_stopper_Fusebuilder_makecoords != null)
			settings.OPT_stopper_Fusebuilder_makecoords.stop();

		return ret;
		}
	
	/**
	 * Built on the first makeCoords2_0 call from mol and stereo, then reused by later calls.
	 * Retries with larger CleanParams therefore share the same command order.
	 */
	FuseCommandSequence seq = null;
	
	/**
	 * Runs the full build. Cancellation is checked before setup, after the sequence is built, at
	 * each step, during the placement loops and after each atom-to-fragment step. Returning
	 * CANCELLED or FAILED leaves lastCoords and lastEnergy as they were from the previous run.
	 */
	int makeCoords2_0(CleanParams cparams, ProgressMonitor pmon, CleanSettings settings, boolean doConfAnal) 
		{
		FragmentStore frags;

		debugPrintout debug = CleanArgs.getDebug();
		
		// Cleared here and not in makeCoords2, so the 0- and 1-atom cases keep the flag from an
		// earlier run.
		maxConfCountReached = false;
		
		SimpleCanceller canceller = settings.getCanceller();
		
		if(canceller != null)
			if(canceller.isCancelled())
				{
				lastResult = FuseBuilder.MAKECOORDS_CANCELLED;
				return MAKECOORDS_CANCELLED;
				}
		
		if((debug != null) && debug.getWillPrint())
			{			
			debug.incLevel("Parameters");
			cparams.printout(debug);
			debug.decLevel();
			debug.println("doConfAnal="+doConfAnal);
			if(stereo != null) stereo.printout(debug, mol);
			else debug.println("Stereo = null");
			}
		
		if(seq == null)
			{
			if(CleanArgs.doVerbose()) CleanArgs.verbose("Construct FuseCommandSequence");
			seq = new FuseCommandSequence(mol,stereo, debug,3);
			}

		if((debug != null) && debug.getWillPrint())
			{
			debug.incLevel("Given molecule");

			mol.printout(debug);
			debug.decLevel();
			debug.incLevel("Generated sequence:");			
			seq.printout(debug);
			debug.decLevel();
			}
		
		if(canceller != null)
			if(canceller.isCancelled())
				{
				lastResult = FuseBuilder.MAKECOORDS_CANCELLED;
				return MAKECOORDS_CANCELLED;
				}

		if(CleanArgs.doVerbose()) CleanArgs.verbose("Construct FragmentStore for "+cparams.OPT_CP_FRAGMULTI_MAX);		
		// One store holds every partial conformer for the whole run; its capacity, frags.multi,
		// later bounds the selection table and sets maxsize.
		frags = new FragmentStore(seq, cparams.OPT_CP_FRAGMULTI_MAX);
		
		if((debug != null) && debug.getWillPrint())
			{
			debug.printBC("Start fusing");
			}
		if(CleanArgs.doVerbose()) CleanArgs.verbose("Start fusing");
		
		// The progress range is the number of commands, and after each step the monitor is set to
		// step+1, so it ends at seq.cmds.
		if(pmon != null)
			{
			pmon.init(seq.cmds);
			pmon.set(0);
			}
		
		// When the debug skip flag is set, no step runs, and the bond check and result copy work
		// on the store as it was built.
		if(!Clean3D.OPT_DEBUG_SKIPBUILD)
			for (int currentFuseStep = 0; currentFuseStep < seq.cmds; currentFuseStep++) 
				{
				if(CleanArgs.doVerbose()) CleanArgs.verbose("Fuse step "+currentFuseStep);
				long timeBeforeStep = System.currentTimeMillis();

				if(canceller != null)
					if(canceller.isCancelled())
						{
						lastResult = FuseBuilder.MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
						}
				
				if((debug != null) && debug.getWillPrint()) debug.printHR();
				
				//--------------------------------------------------------------------------------------------
				// operation: fuse atom to atom

				if (seq.OP_Type[currentFuseStep] == -1) 
					{					
					doAtomAtomFusingStep(seq, frags, debug, currentFuseStep);
					}
				//--------------------------------------------------------------------------------------------
				// operation: fuse atom to fragment
				
				else if (seq.OP_Type[currentFuseStep] == -2) 
					{
					int a1 = seq.OP1_Ref[currentFuseStep];
					int f1 = seq.OP2_Ref[currentFuseStep];
					
					int tmp_trace_fusestep = 0;
					// The tracer node id is saved so that decDetail can restore the tracing level
					// at the end of this step or on failure. debug is fetched again because the
					// tracer can change which printout is current.
					if(CleanArgs.cltracer != null)
						{
						tmp_trace_fusestep = CleanArgs.cltracer.getNodeID();
						CleanArgs.cltracer.incDetail(5,Tracer.getNewIntID());
						debug = CleanArgs.getDebug();
						}
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.println("Fuse atom "+a1);
						debug.println("To fragment "+f1);
						debug.printHR();
						
						debug.println("<CENTER><B>Initialization</B></CENTER>");
						}
					if((debug != null) && debug.getWillPrint()) debug.incLevel("Generate wishlists info");

					// saveParticipants is called right after construction, before the store and
					// any grouping use the wish list.
					WishList wishl = new WishList(mol,a1,f1,frags,debug);
					wishl.saveParticipants();
					
					if((debug != null) && debug.getWillPrint()) debug.decLevel();
					
					// SUMMARY_RICT counts atoms finished by RICT in this step and is only printed
					// in the step summary.
					int SUMMARY_RICT = 0;
					int SUMMARY_NEWD = 0;
					int SUMMARY_OPT = 0;
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.incLevel("Whistlist generated:");
						wishl.printout();
						debug.decLevel();
						}
					
					if(canceller != null)
						if(canceller.isCancelled())
							{
							lastResult = FuseBuilder.MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
							}
					
					// Room for 12 placement items per stored conformer; for example, multi 50
					// gives 600.
					final int maxsize = frags.multi * 12;
					
					FragmentAtomFuseStore store = new FragmentAtomFuseStore(frags, seq, wishl, a1, f1, maxsize);
					// This fragment is shared by every SelectionTableItem built later in the step,
					// so their energies and duplicate checks refer to the same atoms.
					final Fragment currentFuseStepFrag = store.getFragment(stereo, settings);
					
					/** Atoms in fragment - f1 */
					final int[] fragatoms = seq.getAtomsForCommand(f1);
					final FuseStep fuseStep = new FuseStep(mol, fragatoms, a1);
					// The base fragment starts from the store's current coordinates for the
					// fragment atoms, as left by earlier steps.
					fuseStep.setBaseFragmentCoordinates(frags.getCoordinateArray(fragatoms));
					
					if((debug != null) && debug.getWillPrint())
						{
						fuseStep.getBaseFrag(settings).placeApplet("Base fragment 2D");
						fuseStep.getBaseFrag(settings).getFragMol().place3DApplets("Base Fragment 3D", fuseStep.getBaseFragmentCoordinates(), null);
						}
					
					boolean Hin2 = false;
					boolean Hin3 = false;
					
					if((debug != null)) debug.incLevel("Look for Hin2/3 hack");
					// Applies only when a1 is a hydrogen with exactly one neighbour. The count
					// covers every terminal hydrogen on that neighbour whose bond has bit 1 of
					// bdesc set, and a1 itself counts when its own bond has that bit.
					if(mol.anum[a1] == 1 && mol.ctab[a1].length == 1)
						{
						if((debug != null)) debug.println("This is an H atom with 1 neighbor");
						int Hcount = 0;
						int base = mol.ctab[a1][0];
						for(int i = 0; i < mol.ctab[base].length; i++)
							{
							if(
									mol.anum[mol.ctab[base][i]] == 1
									&&
									mol.ctab[mol.ctab[base][i]].length == 1
									&&
									((mol.bdesc[mol.blist[base][i]] & 1) != 0)
									)
								{
								Hcount++;
								}
							}
						if((debug != null)) debug.println("Hcount="+Hcount);
						if(Hcount == 2) Hin2 = true;
						// For example, a hydrogen on a carbon with four neighbours, three of them
						// such hydrogens, gives Hin3; two such hydrogens give Hin2 whatever the
						// neighbour count.
						if(Hcount == 3 && mol.ctab[base].length == 4) Hin3 = true;
						}
					if((debug != null)) debug.decLevel();

					
					store.initStore(Hin2, Hin3);
					
					// Flag 3 is the ring-close case, as the step summary switch below shows; every
					// SSSR ring that contains a1 is checked for size.
					if(seq.OP_Flags[currentFuseStep] == 3)
						{
						boolean in3_4_ring = false;
						
						for(int i = 0; i < seq.mol.atomToRing[a1].length; i++)
							{
							if(seq.mol.SSSR[seq.mol.atomToRing[a1][i]].length < 5)
								in3_4_ring = true;
							}
						// Wishes are grouped only when the atom is not in a 3- or 4-membered ring
						if(!in3_4_ring)
							{
							if((debug != null) && debug.getWillPrint()) debug.incLevel("Make wish group:");
							wishl.groupByTarget(debug,store);
							if((debug != null) && debug.getWillPrint()) debug.decLevel();
							if((debug != null) && debug.getWillPrint()) debug.incLevel("Wishlist after");
							if((debug != null) && debug.getWillPrint()) wishl.printout();
							if((debug != null) && debug.getWillPrint()) debug.decLevel();
							}
						}
					
					// Task 6 covers atom placement; debug is switched to the tracer's printout so
					// the placement tables go to that node.
					if (CleanArgs.cltracer != null)
						{
						CleanArgs.cltracer.changeTaskID(6);
						debug = CleanArgs.cltracer.getDebug();
						}

					if((debug != null) && debug.getWillPrint())
						{
						debug.printHR();
						

						debug.println("<CENTER><B>Start atom placement</B></CENTER>");
						debug.printBC("ROUND I: triangulations (and in-space place)");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("#");
						debug.TprintBC("Conf");
						debug.TprintBC("Ready");
						debug.TprintBC("Optreq");
						debug.TprintBC("Fin.");
						}
					
					for(int atomToPlace = 0; atomToPlace < store.getSize(); atomToPlace++)
						{
						if(canceller != null)
							if(canceller.isCancelled())
								{
								lastResult = FuseBuilder.MAKECOORDS_CANCELLED;
								return MAKECOORDS_CANCELLED;
								}
						if((debug != null) && debug.getWillPrint())
							debug.Trow();
						
						FragmentAtomFuseItem atom = store.get(atomToPlace);

						if((debug != null) && debug.getWillPrint())
							{
							debug.TprintBC(""+atomToPlace);
							debug.print("<TD><CENTER>");
							debug.incLevel(""+atom.confNo);
							debug.print("</CENTER></TD>");
							}
						
						if((debug != null) && debug.getWillPrint())
							debug.println("<CENTER><B>Start triangulation</B></CENTER>");		

						atom.doTriangulation(wishl, store, debug);

						atom.doInSpacePlacement(store,wishl,debug);
						
						if((debug != null) && debug.getWillPrint())
							debug.decLevel();
						
						if((debug != null) && debug.getWillPrint()) debug.TprintC(""+atom.getReady());
						
						if((atom.getReady()))
							{
							if((debug != null) && debug.getWillPrint())
								{
								debug.TprintBC(""+store.getLastFinal().isOptRequired());
								}
							FragmentAtomFinalItem fin = store.getLastFinal();
							
							if((debug != null) && debug.getWillPrint()) debug.print("<TD><CENTER>");
							if((debug != null) && debug.getWillPrint()) debug.incLevel(""+(store.getFinalSize()-1));
							if((debug != null) && debug.getWillPrint()) fin.printout(debug);
							if((debug != null) && debug.getWillPrint()) debug.decLevel();
							if((debug != null) && debug.getWillPrint()) debug.print("</CENTER></TD>");
							}
						else
							{                                                                                              
							if((debug != null) && debug.getWillPrint()) debug.TprintBC("");
							if((debug != null) && debug.getWillPrint()) debug.TprintBC("");
							} 
						}
					if((debug != null) && debug.getWillPrint())
						{
						debug.Tstop();
						}
					
					if((debug != null) && debug.getWillPrint()) debug.printBC("ROUND II: Place +/- mres in space");


					for(int atomToPlace = 0; atomToPlace < store.getSize(); atomToPlace++)
						{
						FragmentAtomFuseItem atom = store.get(atomToPlace);
						if(atom.getReady()) continue;
						
						if((debug != null) && debug.getWillPrint())
							{
							debug.incLevel("Step: "+atomToPlace);
							}
						
						atom.placeMresInSpace(store,debug);
						if((debug != null) && debug.getWillPrint())
							{
							debug.decLevel();
							}
						}

					if((debug != null) && debug.getWillPrint()) debug.printBC("ROUND II-2: try RICT finalization");
					
					if((debug != null) && debug.getWillPrint()) debug.printB("Create list");
					// Candidates are ordered by RMSD against the wish list and the current
					// fragments, so RICT is tried first on the best-fitting items. Only the first
					// rdl.valids entries are tried.
					FragmentAtomFuseItem.RICTdescList rdl = new FragmentAtomFuseItem.RICTdescList(store);
					rdl.fillRMSDs(store, wishl, frags);
					rdl.sortByRMSD();
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.incLevel("RICT list");
						rdl.printout(debug);
						debug.decLevel();
						}
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.incLevel("RICT list after clip");
						rdl.printout(debug);
						debug.decLevel();
						}

					
					if((debug != null) && debug.getWillPrint()) debug.printBC("ROUND II-2: try RICT finalization");
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("A#");
						debug.TprintBC("Conf");
						debug.TprintBC("Success");
						}
					
					for(int i = 0; i < rdl.valids; i++)
						{
						if(canceller != null)
							if(canceller.isCancelled())
								{
								lastResult = FuseBuilder.MAKECOORDS_CANCELLED;
								return MAKECOORDS_CANCELLED;
								}
						int atomToPlace = rdl.it[i].a;

						FragmentAtomFuseItem atom = store.get(atomToPlace);
						// An item that became ready earlier is skipped, so each item is finalized
						// at most once.
						if(atom.getReady()) continue;
						
						if((debug != null) && debug.getWillPrint())
							{
							debug.Trow();
							debug.TprintBC(""+atomToPlace);	
							debug.TprintBC(""+atom.confNo);
							debug.print("<TD><CENTER>");
							debug.incLevel("xxxx");
							}

						// The step count returned is kept on the list entry and shows in the
						// "after RICTS" printout.
						int steps = atom.doRICT(seq, frags, store, wishl, debug);
						rdl.it[i].steps = steps;
						if((debug != null) && debug.getWillPrint())
							debug.decLevel(""+(atom.getReady()?("in "+steps):"-"));
						if((debug != null) && debug.getWillPrint())
							debug.print("</CENTER></TD>");
							
							
						if((atom.getReady()))
							{
							SUMMARY_RICT++;
							}
						}
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.Tstop();
						}
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.incLevel("RICT list after RICTS");
						rdl.printout(debug);
						debug.decLevel();
						}
					
					// After all three rounds nothing was finalized, so the whole build fails. The
					// tracer level is restored first so the error report and later output stay
					// balanced.
					if(store.getFinalSize() == 0)
						{
						if(CleanArgs.cltracer != null)
							{
							CleanArgs.cltracer.reportError(5,"Makecoords failed");
							CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
							debug = CleanArgs.getDebug();
							}
						lastResult = FuseBuilder.MAKECOORDS_FAILED;
						return FuseBuilder.MAKECOORDS_FAILED;
						}
					
					if((debug != null) && debug.getWillPrint()) debug.println("Atom candidates placed.");
					
					if(CleanArgs.cltracer != null)
						{
						CleanArgs.cltracer.changeTaskID(7);
						debug = CleanArgs.getDebug();
						}
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.printHR();
						debug.printBC("Selection");
						}
					
					if((debug != null) && debug.getWillPrint()) currentFuseStepFrag.placeApplet("Current fuse step fragment");
					// One entry per final item and per selection of it, so a final with 3
					// selections gives 3 entries, each tagged with its own optimization flag.
					final Vector<SelectionTableItem> stab = new Vector<SelectionTableItem>();
					
					Vector<double[][]> coordsv = null;
					Vector<String> labels = null;
					
					if((debug != null) && debug.getWillPrint())
						{
						coordsv = new Vector<double[][]>();
						labels = new Vector<String>();
						}

					for(int i = 0; i < store.getFinalSize(); i++)
						{
						FragmentAtomFinalItem item = store.getFinal(i);
						for(int i1 = 0; i1 < item.getSelections(); i1++)
							{
							double[][] cc = store.getFinalCoordArray3D(item, i1);
							SelectionTableItem stit = new SelectionTableItem(currentFuseStepFrag, cc);
							stit.setOptReq(item.isOptRequired(i1));
							
							if((debug != null) && debug.getWillPrint())
								{
								labels.add("Final "+i+" sel "+i1);
								coordsv.add(stit.getCoordinates());									
								}

							stab.add(stit);
							}
						}

					if((debug != null) && debug.getWillPrint())
						Printouts.place3DApplet("Finals", currentFuseStepFrag.getFragMol().getOriginalMolCopy(), coordsv, labels);

					// Duplicates are removed before optimizing so that each distinct geometry is
					// optimized only once.
					SelectionTableItem.removeDuplicates(stab, debug);

					BitSet toucheds = null;
					for(int i = 0; i < stab.size(); i++)
						{
						SelectionTableItem ii = stab.get(i); 
						if(ii.getOptReq())
							{
							if((debug != null) && debug.getWillPrint())
								{
								debug.println("Optimize #"+i+" limit: "+this.optimizationLimit);
								ii.placeApplet("Before opt", debug);
								}

							// Separate coincident atoms before the force field optimization
							double coords[][] = ii.getCoordinates(); 
							// Any pair closer than 0.001 in squared distance (about 0.032 in
							// distance) moves atom j by 0.1 along x; for example, two atoms at
							// (1,2,3) leave atom j at (1.1,2,3).
							for(int j = 1; j < coords.length; j++)
								{
								for(int k = 0; k < j; k++)
									{
									if(V.vectLenSquare(coords[j], coords[k]) < 0.001)
										{
										coords[j][0] += 0.1;
										}
									}
								}
							
							ii.getFragment().optimizeForcefield(ii.getCoordinates(), this.optimizationLimit);
							ii.notifyCoordinateChange();
							if((debug != null) && debug.getWillPrint()) 
								{
								ii.placeApplet("After opt", debug);
								}
							
							if(toucheds == null) toucheds = new BitSet();
							// toucheds holds stab indices, which stay valid because stab is not
							// changed inside this loop.
							toucheds.set(i);
							}
						}
					
					// Optimized items can settle onto the same geometry, so duplicates are checked
					// again, passing only the touched indices.
					if(toucheds != null) SelectionTableItem.removeDuplicates(stab, toucheds, debug);

					// Stereo filtering comes before the energy sort and truncation, so a rejected
					// item never takes one of the kept slots.
					SelectionTableItem.removeStereoNoks(stab,debug);
					SelectionTableItem.sortByEnergy(stab,debug);
					
					// Keep only the best conformers that fit into the store
					if(stab.size() > frags.multi)
						{
						maxConfCountReached = true;
						for(int i = stab.size() - 1; i >= frags.multi; i--)
							{
							stab.remove(i);
							}
						}
					
					// The surviving selections replace the store contents, and updateFcmd then
					// records this command as done, so later steps see the fragment with a1 added.
					store.mergeFinalAtoms(stab, debug);
					
					frags.updateFcmd(currentFuseStep);
					if((debug != null) && debug.getWillPrint()) frags.printOut(debug);
					if((debug != null) && debug.getWillPrint()) frags.printInnerCoordinates(debug);
					
					if((CleanArgs.cltracer != null))
						{
						CleanArgs.cltracer.decDetail(tmp_trace_fusestep);
						debug = CleanArgs.getDebug();
						}
					if((debug != null) && debug.getWillPrint()) debug.println("Confs: <B>"+store.conformers+"</B>");
					if((debug != null) && debug.getWillPrint()) debug.println("Finals: <B>"+store.getFinalSize()+"</B>");
					if((debug != null) && debug.getWillPrint()) debug.println("Mergeds: <B>"+frags.confs[a1]+"</B>");
					
					if((debug != null) && debug.getWillPrint())
						{
						switch(seq.OP_Flags[currentFuseStep])
							{
							case 1:
								debug.println("<B>Chain</B>");
								break;
							case 2:
								debug.println("<B>Ring</B>");
								break;
							case 3:
								debug.println("<B>Ring close</B>");
								break;
							case 4:
								debug.println("<B>Interring BB</B>");
								break;
							case 5:
								debug.println("<B>Ringset center</B>");
								break;
							default:
								break;
							}
						if(SUMMARY_RICT != 0) debug.println("RICTs: "+SUMMARY_RICT);
						if(SUMMARY_NEWD != 0) debug.println("NEWDs: "+SUMMARY_NEWD);
						if(SUMMARY_OPT != 0) debug.println("OPTs: "+SUMMARY_OPT);
						}
					
					if(canceller != null)
						if(canceller.isCancelled())
							{
							lastResult = FuseBuilder.MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
							}
					}
				//--------------------------------------------------------------------------------------------
				// operation: fuse fragment to fragment
				if (seq.OP_Type[currentFuseStep] == -3) 
					{
					int f1 = seq.OP1_Ref[currentFuseStep];
					int f2 = seq.OP2_Ref[currentFuseStep];
					
					if((debug != null) && debug.getWillPrint()) debug.incLevel("FUSE step "+currentFuseStep+" F "+f1+" - F "+f2);
					
					if((debug != null) && debug.getWillPrint())
						{
						debug.println("NOT IMPLEMENTED.");
						}

					if((debug != null) && debug.getWillPrint())
						{
						frags.printInnerCoordinates(debug);
						}
					
					if((debug != null) && debug.getWillPrint()) frags.printOut(debug);
					
					if((debug != null) && debug.getWillPrint()) debug.decLevel();
					}
				
				// -------- Conformer visualization ---------
				String sel = null;
				// sel is the index of the placed atom for atom-to-fragment steps and stays null
				// for the other step types when the conformer view is written.
				if (seq.OP_Type[currentFuseStep] == -2)
					{
					sel = ""+seq.OP1_Ref[currentFuseStep];
					}
				if(CleanArgs.cltracer != null)
					{
					CleanArgs.cltracer.changeTaskID(4, currentFuseStep);
					CleanArgs.getDebug();
					}	
				if((CleanArgs.cltracer != null))
					{
					if(CleanArgs.cltracer.getVisualisationState())
						if((debug != null) && debug.getWillPrint()) frags.writeConformersApplet(sel, "State of fragment store after fuseStep <B>"+currentFuseStep+"</B>:");
					}
				long timeNow = System.currentTimeMillis();
				if((debug != null) && debug.getWillPrint()) debug.println("Last step time: "+(timeNow -  timeBeforeStep));
				// Status update
				if(pmon != null)
					{
					pmon.set(currentFuseStep+1);
					}
				}

		if((debug != null) && debug.getWillPrint())
			{
			debug.printHR();
			debug.println("Fuse sequence processed");

			frags.printOut(debug);

			frags.printInnerCoordinates(debug);
			}
		
		// Fail if any bond of the first conformer is longer than twice its expected length
		if(!cparams.ACCEPT_STEREO_NOK)
				{
				boolean blerror = false;
				for(int i = 0; i < seq.mol.b; i++)
					{
					int a1,a2;
					a1 = seq.mol.bat[0][i];
					a2 = seq.mol.bat[1][i];
					double desBLen = seq.mol.blen[i];
					double m= V.dot(V.minus(frags.getCoordinate(0,a1),frags.getCoordinate(0,a2)));						
					if(m > desBLen*desBLen*4)
						{
						System.err.println("Metrid (bond) mismatch: "+a1+" "+a2);
						if(CleanArgs.cltracer!=null)
							{
							CleanArgs.cltracer.reportError(5,"Makecoords failed - bond length error");
							}
						lastResult = FuseBuilder.MAKECOORDS_FAILED;
						return FuseBuilder.MAKECOORDS_FAILED;
						}
					}
				}
		
		// The arrays come from the store, so they hold every conformer kept at the end, with
		// conformer 0 being the one copied into mol.
		lastCoords = frags.getCoordArray();
		lastEnergy = frags.getEnergyArray();
		
		for(int i = 0; i < mol.a; i++)
			{
			mol.coord[i][0] = frags.coords[0].getV(i,0);
			mol.coord[i][1] = frags.coords[0].getV(i,1);
			mol.coord[i][2] = frags.coords[0].getV(i,2);
			}
		
		lastResult = FuseBuilder.MAKECOORDS_OK;
		
		return FuseBuilder.MAKECOORDS_OK;
		}
	/**
	 * Seeds the build: a1 goes to the origin and a2 onto the x axis at bond length, for example
	 * (1.54,0,0) for a bond of length 1.54. Each atom gets one conformer with full 3D dimension.
	 * Atoms with no bond record get the default length 1.5.
	 */
	private void doAtomAtomFusingStep(FuseCommandSequence seq, FragmentStore frags, debugPrintout debug, int step)
		{
		if(seq.OP_Type[step] != -1)
			throw new UnsupportedOperationException("Not an atom-atom fuse step");
		
		int a1 = seq.OP1_Ref[step];
		int a2 = seq.OP2_Ref[step];
		
		int e = seq.mol.bonds[a1][a2];
		
		double l = 1.5;
		if(e >= 0)
			{
			l = seq.mol.blen[e];
			}
		
		frags.confs[a1] = 1;
		frags.confs[a2] = 1;
		frags.dims[0][a1] = 3;
		frags.dims[0][a2] = 3;
		
		// The command is marked done before the coordinates are written, so the store already
		// counts both atoms as built when conformer 0 is filled.
		frags.updateFcmd(step);
		
		frags.coords[0].putV(a1,0,0.0);
		frags.coords[0].putV(a1,1,0.0);
		frags.coords[0].putV(a1,2,0.0);
		
		frags.coords[0].putV(a2,0,l);
		frags.coords[0].putV(a2,1,0.0);
		frags.coords[0].putV(a2,2,0.0);
		
		if((debug != null) && debug.getWillPrint())
			{
			debug.incLevel("FUSE step "+step+" A "+a1+" - A "+a2);
			debug.println("Bond number: "+e);
			debug.println("Bond length: "+l);
			debug.println("A "+a1+" - A "+a2);
			
			frags.printOut(debug);
			frags.printInnerCoordinates(debug);
			
			debug.decLevel();
			}
		}

	/**
	 * Tells whether conformers were dropped in the last run because the conformer limit was reached.
	 * @return true if the limit was reached
	 */
	public boolean isMaxConfCountReached()
		{
		// The 0- and 1-atom cases in makeCoords2 never reach makeCoords2_0, so they do not reset
		// this value.
		return this.maxConfCountReached;
		}
	
	}
