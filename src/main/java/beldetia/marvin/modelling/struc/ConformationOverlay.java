package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Overlays a target conformation onto a query conformation of the same molecule,
 * trying every self match and keeping the one with the lowest RMS deviation.
 */
public class ConformationOverlay
{ 
	private int[] match       = null; // the actual fitted match
	private int[][] matches   = null; // list of the possible matches
	private int[] bestMatch   = null; // the best of the matches values
	private JQuatFit jqf      = null; // the actual fitter
	private int[] coordMatch  = null; // <= used at input to enforce common self matches
	private Molecule mol      = null; // this->mol
	private Molecule overlayMolecule = null; // result of the overlay
	private double[][] qcoord = null; //atomic coordinates
	private double[][] tcoord = null; //atomic coordinates
	/**
	 * Coordinate setters clear it and calculateBestMatch() sets it; the getters refit while it is
	 * false.
	 */
	private boolean done      = false; // <= if calculations are done already (possibly)
	private double bestRMS    = -1.0; // the rms deviation of the fitted structure
	/**
	 * E.g. rms 0.5 over 20 atoms gives 5.0.
	 */
	private double bestMetrid = -1.0; // = rms*rms * atomCount

	SelfMatchInterface sm = null;
	
	/**
	 * Creates an empty overlay.
	 */
	public ConformationOverlay()
	{
	}
	
	/**
	 * @param mol queried conformation, usually the one not changing much
	 * @param qcoord atomic coordinates
	 * @param tcoord atomic coordinates, on output it shall contain
	 * the repositioned values
	 */
	public ConformationOverlay(Molecule mol, double[][] qcoord, double[][] tcoord)
	{
		this.mol = mol;
		this.qcoord = qcoord;
		this.tcoord = tcoord;
		overlayMolecule = null;
		setDone(false);
		
		sm = new SelfMatch();
	}

	/**
	 * Returns a clone, so edits to the result never reach the stored molecule.
	 */
	public Molecule getMol()
	{
		if (mol == null) return null;
		return mol.clone();
	}

	/**
	 * mol must not be null. The stored copy is aromatized, and coordMatch, taken from the first
	 * self match, sizes the arrays the coordinate setters build.
	 */
	public void setMol(Molecule mol)
	{
		this.mol = mol.clone();
		this.mol.aromatize();
		SelfMatchInterface sm = new SelfMatch();
		sm.setMol(getMol());
		coordMatch = sm.getResult()[0];
		overlayMolecule = null;
	}
	
	/**
	 * When the coordinates changed since the last fit, this call refits but returns null; the next
	 * call returns the best match.
	 */
	public int[] getMatch()
	{
		if (match == null)
		{	
			setDone(false);
			calculateBestMatch(qcoord, tcoord);
		}
		if(isDone())
			return getBestMatch();
		calculateBestMatch(qcoord, tcoord);
		return null;
	}

	/**
	 * calculates best match:
	 * based on the input data, enumerates possible matches and fits the
	 * targetCoordinates onto the queryMolecule. The best possible fit result
	 * will be chosen as the best match of the structures. 
	 * @param queryCoords [atom_count][3] coordinates of the
	 * fixed one. x y and z atomic coordinates.
	 * @param targetCoords [atom_count][3] coordinates of the
	 * movable one. x y and z atomic coordinates.
	 */
	private void calculateBestMatch(double[][] queryCoords, double[][] targetCoords)
	{
		if (targetCoords.length != queryCoords.length && targetCoords.length != coordMatch.length)
        {
            System.err.println("Atom count mismatch in ConformationOverlay");
            throw new InvalidParameterException("Atom count mismatch in ConformationOverlay");
        }

		double[][] fittedCoords = new double[targetCoords.length][3];
		
		// Query coordinates stay fixed; target coordinates are fitted onto them.
		jqf = new JQuatFit(queryCoords);
		
		SelfMatchInterface sm = (this.sm != null) ? this.sm : new SelfMatch(); //selfmatch version
		if (getMol() == null)
		{
			System.err.println("mol is null in CO.calc.");
			throw new NullPointerException("mol is null in ConformationOverlay.calc.");
		}
		sm.setMol(getMol());
		ArrayList<int[]> matchV = new ArrayList<int[]>();
		
		// Self matches are enumerated once and cached; setMatches() replaces them, and setting
		// null forces a new enumeration.
		if (matches == null)
		{
			if (sm.findFirst()) //selfmatch version
			{
				if (sm.getResult() != null)
				{
					for (int i = 0; i < sm.getResult().length; i++)
					{
						matchV.add(sm.getResult()[i]);
					}
				}

				int nMatch = matchV.size();
				matches = new int[nMatch][];
				matches = new int[matchV.size()][];
				matchV.toArray(matches);
			}
		}
		// Row 0 lists atoms 0 to n-1 in order, row 1 the atoms the current match assigns to them.
		int[][] pairs = new int[2][matches[0].length];
		for (int i = 0; i < pairs[0].length; i++)
			pairs[0][i] = i;
		// Starting at infinity makes the first match win; strict less-than keeps the earliest of
		// equal RMS values.
		setBestRMS(Double.POSITIVE_INFINITY);
		for (int i = 0; i < matches.length; i++)
		{
			match = matches[i];
			pairs[1] = match;
			if (targetCoords.length != pairs[0].length)
	        {
	            System.err.println("Atom count mismatch in ConformationOverlay #2");
	            throw new InvalidParameterException("Atom count mismatch in ConformationOverlay "
								+ targetCoords.length + " " + pairs[0].length);
	        }
			double rmsd = jqf.quatfit(targetCoords.clone(), pairs);
			jqf.getFittedCrd(fittedCoords);
			if (rmsd < bestRMS)
			{
				setBestRMS(rmsd);
				double met = rmsd * rmsd * getMol().getAtomCount();
				setBestMetrid(met);
				setBestMatch(match);
				// tcoord ends up holding the fitted coordinates of the best match only.
				for (int j = 0; j < targetCoords.length; j++)
				{
					tcoord[j][0] = fittedCoords[j][0];
					tcoord[j][1] = fittedCoords[j][1];
					tcoord[j][2] = fittedCoords[j][2];
				}
			}
		}
		setDone(true);
	}
	/**
	 * copies coordinates from the molecule into coord array
	 * @param mol input molecule
	 * @param coord [atomcount][3] output array 
	 */
	public static void getAtomicCoordinates(Molecule mol, double[][] coord)
	{
		// Throws on a count mismatch, whereas setAtomicCoordinates() only prints and leaves the
		// molecule unchanged.
		if (coord.length != mol.getAtomCount())
		{
			System.err.println("Atom count mismatch in ConformationOverlay #3");
			throw new InvalidParameterException("Lengths mismatch in getAtomicCoordinates.");
		}
		for (int i = 0; i < coord.length; i++)
		{
			MolAtom a = mol.getAtom(i);
			coord[i][0] = a.getX();
			coord[i][1] = a.getY();
			coord[i][2] = a.getZ();
		}
	}
	
	public static void setAtomicCoordinates(Molecule mol, double[][] coord)
	{
		if (coord.length != mol.getAtomCount())
		{
			System.err.println("Atom count mismatch in ConformationOverlay #4");
			return;
		}
		for (int i = 0; i < coord.length; i++)
		{
			mol.getAtom(i).setXYZ(coord[i][0], coord[i][1], coord[i][2]);
		}
	}
	
	public void setMatch(int[] match) { this.match = match; }

	public double[][] getQueryCoordinates() { return qcoord; }

	/**
	 * coordMatch must already be set by setMol() or setTargetCoordinates(); the first
	 * coordMatch.length rows of the input are copied.
	 */
	public void setQueryCoordinates(double[][] qcoord)
	{
		this.qcoord = new double[coordMatch.length][3];
		if (this.qcoord.length == coordMatch.length)
		{
			setDone(false);
			
			for (int i = 0; i < this.qcoord.length; i++)
			{
				this.qcoord[i][0] = qcoord[i][0];
				this.qcoord[i][1] = qcoord[i][1];
				this.qcoord[i][2] = qcoord[i][2];
			}
			return;
		}
		System.err.println("Lengths in setQueryCoordinates are: " + qcoord.length + " " + coordMatch.length);
		throw new InvalidParameterException("Coordinate lengths mismatch.");
	}

	public double[][] getTargetCoordinates() { return tcoord; }

	/**
	 * Arrays are rebuilt when their sizes disagree with coordMatch; input of matching length is
	 * copied row by row, otherwise rows are picked through coordMatch.
	 */
	public void setTargetCoordinates(double[][] tcoord)
	{
		if (this.tcoord == null || coordMatch == null ||
				this.tcoord.length != coordMatch.length)
		{
			if( coordMatch == null && tcoord != null )
			{
				//Unhandled: coord and molecule atomcounts mismatch needs matches.
			}
			coordMatch = new int[tcoord.length];
			this.tcoord = new double[coordMatch.length][3];
		}
		if (tcoord.length == coordMatch.length)
		{
			setDone(false);
			for (int i = 0; i < this.tcoord.length; i++)
			{
				this.tcoord[i][0] = tcoord[i][0];
				this.tcoord[i][1] = tcoord[i][1];
				this.tcoord[i][2] = tcoord[i][2];
			}
			return;
		}
		System.err.println("Lengths in setTargetCoordinates are: " + tcoord.length + " " + coordMatch.length);
		for (int i = 0; i < this.tcoord.length; i++)
		{
			this.tcoord[i][0] = tcoord[coordMatch[i]][0];
			this.tcoord[i][1] = tcoord[coordMatch[i]][1];
			this.tcoord[i][2] = tcoord[coordMatch[i]][2];
		}
		setDone(false);
	}

	public boolean isDone() { return done; }
	
	private void setDone(boolean done) { this.done = done; }

	/**
	 * Refits first if the coordinates changed since the last fit.
	 */
	public double getBestRMS() 
	{
		if (!isDone()) calculateBestMatch(qcoord, tcoord);
		return bestRMS; 
	}
	
	private void setBestRMS(double bestRMS) { this.bestRMS = bestRMS; }

	public double getBestMetrid()
	{
		if (!isDone()) calculateBestMatch(qcoord, tcoord);
		return bestMetrid;
	}

	private void setBestMetrid(double bestMetrid) { this.bestMetrid = bestMetrid; }
	
	public int[] getBestMatch()
	{
		if (!isDone()) calculateBestMatch(qcoord, tcoord);
		return bestMatch;
	}
	
	private void setBestMatch(int[] bestMatch) { this.bestMatch = bestMatch; }
	
	public int[][] getMatches() { return matches; }
	
	public void setMatches( int[][] matches) { this.matches = matches; }
	
	/**
	 * returns the molecule fused with a copy placed at the target
	 * coordinates, with the best RMSD stored as the "RMSD" property
	 */
	public Molecule getOverlayMolecule()
	{
		overlayMolecule = getMol().clone();
		Molecule t = getMol().clone();
		double[][] tc = getTargetCoordinates();
		// If the atom counts differ, the fused copy keeps the molecule's own coordinates.
		setAtomicCoordinates(t, tc);
		overlayMolecule.fuse(t);
		overlayMolecule.setProperty("RMSD", "" + getBestRMS());
		return overlayMolecule;
	}
	
	private void setOverlayMolecule(Molecule overlayMolecule)
	{
		this.overlayMolecule = overlayMolecule;
	}
	
	/**
	 * -r gives the reference, -o the output ("-" or absent means standard output), and the input
	 * file must be the last argument; each input structure is fitted onto the reference and
	 * written as SDF.
	 */
	public static void main(String[] args)
	{
		String usage = "Use ConformationOverlay as:\n\tjava -jar <exported-jar> -r " +
				"<reference-mol-file> -o <output> <input>";
		String ref = "";
		String inp = "";
		String out = "";
		Molecule rmol = null;
		ConformationOverlay co = new ConformationOverlay();
		if (args == null || args.length == 0)
		{
			System.err.println(usage);
			System.exit(0);
		}
		for (int i = 0; i < args.length; i++)
		{
			String arg = args[i];
			if (arg.equalsIgnoreCase("-r"))
			{
				ref = args[i+1];
				i++;
				try
				{
					MolImporter mi = new MolImporter(ref);
					rmol = mi.read();
				}
				catch (MolFormatException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (arg.equalsIgnoreCase("-o"))
			{
				out = args[i+1];
				i++;
			}
			inp = arg;
		}
		MolExporter me = null;
		MolImporter mi = null;
		try
		{
			if (out.equalsIgnoreCase("-") || out == "")
				me = new MolExporter(System.out, "sdf");
			else 
				me = new MolExporter(out, "sdf");
			mi = new MolImporter(inp);
		} 
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		Molecule im = null;

		//fill co
		double[][] qc = new double[rmol.getAtomCount()][3];//can be picked up from the reference mol
		getAtomicCoordinates(rmol, qc);
		double[][] tc = new double[rmol.getAtomCount()][3];
		getAtomicCoordinates(rmol, tc);

		co = new ConformationOverlay(rmol, qc, tc);
		// Fitting the reference onto itself enumerates and caches the self matches reused for
		// every input structure.
		co.getBestRMS(); //sets match
		tc = co.getTargetCoordinates();
		try
		{
			while ((im = mi.read()) != null)
			{
				getAtomicCoordinates(im, tc);
				// Clears done, so getBestRMS() refits this structure.
				co.setTargetCoordinates(tc);
				co.getBestRMS(); //sets match
				tc = co.getTargetCoordinates();
				setAtomicCoordinates(im, tc);
				me.write(im);
			}
			me.close();
			mi.close();
		}
		catch (MolExportException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void setSelfMatch(SelfMatchInterface sm){
		this.sm=sm;
	}
}
