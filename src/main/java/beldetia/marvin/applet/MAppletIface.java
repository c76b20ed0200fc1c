package beldetia.marvin.applet;

import javax.swing.JApplet;

public interface MAppletIface {
	public void setParentApplet(JApplet p);
	public boolean isChemicalTermsExpressionSyntaxError();
	
	/**
	 * The one-argument overload takes no format; the two-argument form names one explicitly.
	 */
	public int validateMoleculeStr(String str);
	public int validateMoleculeStr(String str, String fmt);
	
	/**
	 * Set the background color
	 * @param rgb the RGB-string 
	 */
	public void setBackgroundColor(String rgb);

	/**
	 * Returns the background color 
	 * @return rgb string
	 */
	public String getBackgroundColor();
	
}
