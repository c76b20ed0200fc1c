/*
 * Adapts a molecule iterator to the structure stream interface: hasNext and next delegate to the
 * wrapped iterator, while the display, settings, labelling and lifecycle calls do nothing or
 * return fixed values.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * 
 *	A stream of ( molecular structure ) conformers backed by an iterator.
 * 
 */
public class ConformationStream implements StructureStream
{
	Iterator<Molecule> si    = null; //input handler
	Canceller canceller = null;
	
	/**
	 * The iterator is stored as given, so reading this stream also advances it for any other
	 * holder.
	 */
	public ConformationStream(Iterator<Molecule> si)
	{
		this.si = si;
	}
	
	@Override
	public boolean hasNext()
	{
		return si.hasNext();
	}
	
	@Override
	public Molecule next()
	{
		return si.next();
	}

	/**
	 * Removal is ignored, not passed to the iterator.
	 */
	@Override
	public void remove() {}

	@Override
	public void run() {}

	@Override
	public void setVisible(boolean visible) {}

	/**
	 * Always reports invisible, whatever setVisible received.
	 */
	@Override
	public boolean isVisible() {return false;}

	@Override
	public void setCanceller(Canceller canceller) {this.canceller = canceller;}

	@Override
	public void setMolecule(Molecule m) {}
	
	@Override
	public void setUserSettings(UserSettings userSettings) {}

	@Override
	public String getLabel() {return null;}
	
	@Override
	public void setDebugLevel(int level, String output) {}
	
	@Override
	public void exit() {}
}
