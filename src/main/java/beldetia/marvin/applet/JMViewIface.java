/*
 * Declares the operations a viewer offers over a set of cells addressed by an int index, on top of
 * the background-color, molecule-string validation and parent-applet methods of MAppletIface. Most
 * methods take the cell index first, and getCellCount gives how many cells there are. JMViewLaunch
 * implements it by forwarding each call to a delegate that must also implement it.
 */
package beldetia.marvin.applet;

public interface JMViewIface extends MAppletIface {

    public int getCellCount();

    public void setM(int idx, String str);

    public void setM(int idx, String str, String fmt);

    public String getM(int idx, String fmt);

    public void setL(int idx, String str);

    public String getL(int idx);

    public void setT(int idx, String str);

    public String getT(int idx);

    public String getMImage(int idx, String fmt);

    public void setC(int idx, boolean o);

    public boolean getC(int idx);

    public void setActionC(int idx, boolean oldEnabled, String s);

    /**
     * setAtomSetColor, setAtomSetVisible and isAtomSetVisible take no cell index, unlike
     * setAtomSetSeq below.
     */
    public void setAtomSetColor(int i, int rgb);

    public boolean setAtomSetSeq(int idx, int atomid, int i);

    public void setAtomSetVisible(int i, boolean flag);

    public boolean isAtomSetVisible(int i);

    public boolean selectAtom(int idx, int atomid, boolean sel);

    public boolean selectAllAtoms(int idx, boolean sel);

    public boolean setBondSetSeqAll(int idx, int i);

    public boolean setBondSetSeq(int idx, int a1, int a2, int i);

    public void setBondSetColor(int idx, int i);

    public String getAtomAlias(int idx, int atomId);

    public void setAtomAlias(int idx, int atomID, String s);

    public void addMol(String m);

    public void addMol(String m, String options);

    public void setMol(String m);

    public void setMol(String m, String options);

    public int getSelectedIndex();

    public void setSelectedIndex(int i);

    public void setMProperty(int idx, String key, String value);

    public String getMProperty(int idx, String key);

    public String getMPropertyKey(int idx, int serial);

    public int getMPropertyCount(int idx);

    public boolean isEmpty(int idx);

    public void setActionB(int idx, String s);

    public int getAtomCount(int idx);

    public String getAtomExtraLabel(int idx, int i);

    public void setAtomExtraLabel(int idx, int i, String s);

    public boolean isSelected(int idx, int i);

    public String getMolFormula(int idx);

    public double getTabScale(int idx);

    public double getMolExactMass(int idx);

    public double getMolMass(int idx);

    public boolean hasValenceError(int idx);

    /**
     * Unlike most methods here, the cell index comes last, as m.
     */
    public String evaluateChemicalTerms(String expr, int m);

    public void animate(String s);
    
    /**
     * The overload without an index takes no cell argument; JMViewLaunch returns 0.0 from both
     * when it has no delegate.
     */
    public double getBestTabScale(int idx);
    
    public double getBestTabScale();

}
