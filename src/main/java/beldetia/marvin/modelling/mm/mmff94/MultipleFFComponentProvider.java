/*
 * Lets one parameter entry stand for several providers. The first addFFComponentProvider call
 * creates a list holding this provider at index 0, and later calls append to it. Until then
 * components is null, so getFFComponentProvider and size need isMultipleFFComponentProvider to be
 * true.
 */
package beldetia.marvin.modelling.mm.mmff94;

import java.util.Vector;

public abstract class MultipleFFComponentProvider implements FFComponentProvider {

	private boolean multiple = false;
	private Vector<FFComponentProvider> components = null;
	

	public boolean isMultipleFFComponentProvider() {
		return multiple;
	}
	

	public void addFFComponentProvider(FFComponentProvider ffcp) {
		if(!multiple) {
			components = new Vector<FFComponentProvider>();
			components.add(this);
			multiple = true;
		}
		
		components.add(ffcp);
	}
	

	public FFComponentProvider getFFComponentProvider(int index) {
		return components.get(index);
	}
	

	public int size() {
		return components.size();
	}
}
