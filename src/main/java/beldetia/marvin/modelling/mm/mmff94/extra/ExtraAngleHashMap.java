/*
 * Keeps per-element Z and C values read from "angle-extension" XML entries and builds angle
 * parameters from them. xmlImport must run first to fill the map. getParams then looks up Z for
 * the two outer atoms and C for the central atom, falling back to defaults when an element has no
 * usable entry.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraAngleHashMap extends FFProviderHM{

	protected HashMap<String, double[]> hmZC = new HashMap<String, double[]>();
	
	public void xmlImport( XMLParser xml ) {
		NodeList nl = xml.readParameters( "angle-extension" );
		for( int i = 0; i < nl.getLength(); i++ ) {
			double[] par = new double[2];
			par[0] = Double.parseDouble( ((Element) nl.item( i )).getAttribute( "Z" ) ); 
			par[1] = Double.parseDouble( ((Element) nl.item( i )).getAttribute( "C" ) );
			// Lookups build the key with Integer.toString of the atomic number, so only "atom"
			// values written as plain decimal numbers are ever found. A repeated key replaces the
			// earlier pair.
			String key = ((Element) nl.item( i )).getAttribute( "atom" );
			hmZC.put( key, par );
		}
	}
	
	public ExtraAngleParameters getParams( int[] atomIndeces, MMFFMolecule mol ){
		ExtraAngleParameters extraap = new ExtraAngleParameters();
		extraap.setZi( getParamZ( mol.getMolecule().getAtom( atomIndeces[0] ).getAtno() ) );
		extraap.setCj( getParamC( mol.getMolecule().getAtom( atomIndeces[1] ).getAtno() ) );
		extraap.setZk( getParamZ( mol.getMolecule().getAtom( atomIndeces[2] ).getAtno() ) );
		return extraap;
	}
	
	/**
	 * A missing element and a stored C of 0 both yield 1.0. getParamZ below does the same for Z,
	 * with 2.5 as its fallback.
	 */
	private double getParamC( int z ){
		String key = Integer.toString( z );
		double[] pars = (double[]) hmZC.get( key );
		if( pars != null && pars[1] != 0 ){
			return pars[1];
		}
		return 1.;
	}
	
	private double getParamZ( int z ){
		String key = Integer.toString( z );
		double[] pars = (double[]) hmZC.get( key );
		if( pars != null && pars[0] != 0 ){
			return pars[0];
		}
		return 2.5;
	}

}
