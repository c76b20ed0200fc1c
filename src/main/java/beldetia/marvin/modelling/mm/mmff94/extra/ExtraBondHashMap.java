/*
 * Stores bond parameters from "bond-extension" XML entries, keyed by a pair of atomic numbers, and
 * hands them out per bond. xmlImport must run before getParams. A bond whose element pair has no
 * entry marks the molecule as dummy and gets a parameter object carrying only the two atomic
 * numbers.
 */
package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtraBondHashMap extends FFProviderHM {

	public void xmlImport( XMLParser xml ) {

		NodeList nl = xml.readParameters( "bond-extension" );
		for( int i = 0; i < nl.getLength(); i++ ) {
			ExtraBondParameters extrabp = new ExtraBondParameters();
			extrabp.setI( Integer.parseInt( ((Element) nl.item( i )).getAttribute( "i" ) ) );
			extrabp.setJ( Integer.parseInt( ((Element) nl.item( i )).getAttribute( "j" ) ) );
			extrabp.setR0( Double.parseDouble( ((Element) nl.item( i )).getAttribute( "r0" ) ) );
			extrabp.setKb( Double.parseDouble( ((Element) nl.item( i )).getAttribute( "kb" ) ) );
			// The key is the two numbers joined by a space. Lookups go through getKeyForTypes, so
			// its key format has to produce the same string.
			String key = extrabp.getI() + " " + extrabp.getJ();
			addParams( key, extrabp );
		}
	}
	
	/**
	 * atomindeces holds the bond's two atom indices, and their atomic numbers select the entry.
	 */
	public FFComponentProvider getParams( int[] atomindeces, MMFFMolecule mol ) {
		int[] atomspecies = new int[2];
		for( int i = 0; i < atomindeces.length; i++ )
			atomspecies[i] = mol.getMolecule().getAtom( atomindeces[i] ).getAtno();
		
		FFComponentProvider parameter = getParams( getKeyForTypes(atomspecies) );
		if( parameter != null ){
			return getParams( getKeyForTypes(atomspecies) );
		} else {
			// No r0 or kb is set on the fallback object here; it carries only the two atomic
			// numbers.
			mol.setDummy();
			ExtraBondParameters dummy = new ExtraBondParameters();
			dummy.setI( atomspecies[0] );
			dummy.setJ( atomspecies[1] );
			return (FFComponentProvider)dummy;
		}
	}
}
