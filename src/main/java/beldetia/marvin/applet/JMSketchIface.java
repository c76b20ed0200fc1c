/*
 * Declares the sketcher applet's page-callable methods: structure import and export by format
 * name, fragments and pieces, calculations, per-atom properties by index, selection, view scale,
 * image output and undo and redo.
 */
package beldetia.marvin.applet;

/**
 * The JavaScript-callable methods of the sketcher applet (atom indices count from 0).
 */
public interface JMSketchIface extends MAppletIface {
	String evaluateChemicalTerms(String expression);
	String getAtomAlias(int i);
	void setAtomAlias(int i, String alias);
	String getAtomExtraLabel(int i);
	void setAtomExtraLabel(int i, String label);
	/**
	 * atomNum is the same 0-based atom index as i in the other atom methods.
	 */
	String getAtomSymbol(int atomNum);
	int getAtomValenceProperty(int atomNum);
	void setAtomValenceProperty(int atomNum, int value);
	int getAtomCharge(int atomNum);
	void setAtomCharge(int atomNum, int chg);
	int getAtomRadicalState(int atomNum);
	void setAtomRadicalState(int atomNum, int radState);
	void setAbsoluteStereoFlag(boolean stereoFlag);
	int getAtomCount();
	boolean isEmpty();
	boolean getAutoScale();
	void setAutoScale(boolean as);
	double getScale();
	void setScale(double m);
	void setAutoCheckStructure(boolean as);
	String getImageShowURL();
	void postImage(String fmt, String where);
	/**
	 * fmt names an export format; in the sketcher a format that cannot be written gives null.
	 */
	String getMol(String fmt);
	void setMol(String s);
	void setMol(String s, String opts);
	/**
	 * The image bytes are returned Base64 encoded so they reach page script as a string.
	 */
	String getMolImage(String fmt);
	String[] getMolFrags(String fmt);
	int getDisconnectedFragmentsCount();
	double getMolMass();
	double getMolExactMass();
	String getMolFormula();
	String getMolProperty(String key);
	void setMolProperty(String key, String value);
	int getMolPropertyCount();
	String getMolPropertyKey(int i);
	String getPiece(String fmt);
	void setPiece(String s);
	String getSelectedMol(String fmt);
	boolean hasValenceError();
	boolean isAtomSelected(int i);
	void selectAllAtoms(boolean v);
	void selectAtom(int atom, boolean v);
	void undo();
	void redo();
	void clean2D();
	void clean3D();
}
