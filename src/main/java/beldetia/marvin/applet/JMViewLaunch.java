/*
 * Applet front end for JMViewIface that forwards the interface calls, except setParentApplet, to a
 * delegate object whose name string init stores in delegateName before super.init() runs. start
 * places the delegate in the center of the content pane; showApplet gives the delegate this applet
 * as its parent, clears the pane and initializes the delegate. Focus events are passed to the
 * delegate as a FocusListener. Apart from the two background-color methods, each call is made only
 * when the delegate is non-null. Otherwise mutators do nothing and accessors return a fixed value:
 * null for strings, false for flags except true from isEmpty, -1 for counts, indexes, tab scale
 * and masses, 0.0 for the best tab scale, and 1 from validateMoleculeStr.
 */
package beldetia.marvin.applet;

import java.awt.BorderLayout;
import java.awt.event.FocusListener;

import javax.swing.JApplet;

public class JMViewLaunch extends AppletLaunch implements FocusListener,
        JMViewIface {

    private static final long serialVersionUID = -2526907038005565646L;

    public void init() {
        // Set before super.init(), so the name is already in place while the superclass
        // initialization runs.
        delegateName = "beldetia.marvin.applet.JMView";
        super.init();
    }

    public void start() {
        super.start();
        // The delegate must be a Component for this add; as the CENTER child it gets all the space
        // the other border regions leave.
        getContentPane().add(delegate, BorderLayout.CENTER);
        // Lays out the pane again so the newly added delegate is shown.
        validate();
    }

    /**
     * The cast requires the delegate to implement JMViewIface, or a ClassCastException is thrown
     * before the pane is touched.
     */
    protected void showApplet() {
        ((JMViewIface) delegate).setParentApplet((JApplet) this);
        // Also drops anything start added, including the delegate itself if start has already run.
        getContentPane().removeAll();
        delegate.init();
    }

    /**
     * The delegate must also implement FocusListener, since it is cast to that type before the
     * event is passed on.
     */
    public void focusGained(java.awt.event.FocusEvent e) {
        if (delegate != null) {
            ((FocusListener) delegate).focusGained(e);
        }
    }

    public void focusLost(java.awt.event.FocusEvent e) {
        if (delegate != null) {
            ((FocusListener) delegate).focusLost(e);
        }
    }

    /**
     * A parent given to the launcher is ignored; only the delegate receives one, from showApplet.
     */
    public void setParentApplet(JApplet p) {
    }

    // Mutator methods from JMViewIface
    public void setSelectedIndex(int i) {
        // The mutators reach the delegate either by casting the field directly or through
        // getDelegate(), which casts the same field; all of them skip the call when there is no
        // delegate.
        if (delegate != null) {
            ((JMViewIface) delegate).setSelectedIndex(i);
        }
    }

    public void setMProperty(int idx, String key, String property) {
        if (delegate != null) {
            ((JMViewIface) delegate).setMProperty(idx, key, property);
        }
    }

    public void setActionB(int idx, String str) {
        if (delegate != null) {
            ((JMViewIface) delegate).setActionB(idx, str);
        }
    }

    public void setAtomExtraLabel(int idx, int atomidx, String s) {
        if (delegate != null) {
            ((JMViewIface) delegate).setAtomExtraLabel(idx, atomidx, s);
        }
    }

    public void setM(int idx, String str) {
        if (getDelegate() != null) {
            getDelegate().setM(idx, str);
        }
    }

    public void setM(int idx, String str, String fmt) {
        if (getDelegate() != null) {
            getDelegate().setM(idx, str, fmt);
        }
    }

    public void setL(int idx, String str) {
        if (getDelegate() != null) {
            getDelegate().setL(idx, str);
        }
    }

    public void setC(int idx, boolean o) {
        if (getDelegate() != null) {
            getDelegate().setC(idx, o);
        }
    }

    public void setActionC(int idx, boolean oldEnabled, String s) {
        if (getDelegate() != null) {
            getDelegate().setActionC(idx, oldEnabled, s);
        }
    }

    public void setAtomSetColor(int i, int rgb) {
        if (getDelegate() != null) {
            getDelegate().setAtomSetColor(i, rgb);
        }
    }

    /**
     * Returning false with no delegate means false cannot tell a missing delegate apart from a
     * false result from the delegate; the same holds for the boolean mutators below.
     */
    public boolean setAtomSetSeq(int idx, int atomid, int i) {
        if (getDelegate() != null) {
            return getDelegate().setAtomSetSeq(idx, atomid, i);
        }
        return false;
    }

    public void setAtomSetVisible(int i, boolean flag) {
        if (getDelegate() != null) {
            getDelegate().setAtomSetVisible(i, flag);
        }
    }

    public boolean selectAtom(int idx, int atomid, boolean sel) {
        if (getDelegate() != null) {
            return getDelegate().selectAtom(idx, atomid, sel);
        }
        return false;
    }

    public boolean selectAllAtoms(int idx, boolean sel) {
        if (getDelegate() != null) {
            return getDelegate().selectAllAtoms(idx, sel);
        }
        return false;
    }

    public boolean setBondSetSeqAll(int idx, int i) {
        if (getDelegate() != null) {
            return getDelegate().setBondSetSeqAll(idx, i);
        }
        return false;
    }

    public boolean setBondSetSeq(int idx, int a1, int a2, int i) {
        if (getDelegate() != null) {
            return getDelegate().setBondSetSeq(idx, a1, a2, i);
        }
        return false;
    }

    public void setBondSetColor(int idx, int i) {
        if (getDelegate() != null) {
            getDelegate().setBondSetColor(idx, i);
        }
    }

    public void addMol(String m) {
        if (getDelegate() != null) {
            getDelegate().addMol(m);
        }
    }

    public void addMol(String m, String options) {
        if (getDelegate() != null) {
            getDelegate().addMol(m, options);
        }
    }

    public void setMol(String m) {
        if (getDelegate() != null) {
            getDelegate().setMol(m);
        }
    }

    public void setMol(String m, String options) {
        if (getDelegate() != null) {
            getDelegate().setMol(m, options);
        }
    }

    public void setT(int idx, String str) {
        if (getDelegate() != null) {
            getDelegate().setT(idx, str);
        }
    }

    /**
     * The second argument, named alias here, fills the atom-id position of the interface method.
     */
    public void setAtomAlias(int idx, int alias, String data) {
        if (getDelegate() != null) {
            getDelegate().setAtomAlias(idx, alias, data);
        }
    }

    // Accessor methods from the JMViewIface

    public int getSelectedIndex() {
        // With no delegate the accessors return fixed values, so a caller that reads -1 or null
        // cannot tell them apart from the same value returned by a delegate.
        if (getDelegate() != null) {
            return getDelegate().getSelectedIndex();
        } else {
            return -1;
        }
    }

    public String getMProperty(int aidx, String key) {
        if (getDelegate() != null) {
            return getDelegate().getMProperty(aidx, key);
        } else {
            return null;
        }
    }

    public int getMPropertyCount(int aidx) {
        if (getDelegate() != null) {
            return getDelegate().getMPropertyCount(aidx);
        } else {
            return -1;
        }
    }

    public String getMPropertyKey(int aidx, int serial) {
        if (getDelegate() != null) {
            return getDelegate().getMPropertyKey(aidx, serial);
        } else {
            return null;
        }
    }

    /**
     * With no delegate every cell is reported empty, the opposite of the false default of the
     * other boolean accessors.
     */
    public boolean isEmpty(int idx) {
        if (getDelegate() != null) {
            return getDelegate().isEmpty(idx);
        } else {
            return true;
        }
    }

    public String evaluateChemicalTerms(String expression, int idx) {
        if (getDelegate() != null) {
            return getDelegate().evaluateChemicalTerms(expression, idx);
        } else {
            return null;
        }
    }

    public String getM(int idx, String fmt) {
        if (getDelegate() != null) {
            return getDelegate().getM(idx, fmt);
        } else {
            return null;
        }
    }

    public String getMImage(int idx, String fmt) {
        if (getDelegate() != null) {
            return getDelegate().getMImage(idx, fmt);
        } else {
            return null;
        }
    }

    public String getT(int idx) {
        if (getDelegate() != null) {
            return getDelegate().getT(idx);
        } else {
            return null;
        }
    }

    public int getCellCount() {
        if (getDelegate() != null) {
            return getDelegate().getCellCount();
        } else {
            return -1;
        }
    }

    public String getL(int idx) {
        if (getDelegate() != null) {
            return getDelegate().getL(idx);
        } else {
            return null;
        }
    }

    public boolean getC(int idx) {
        if (getDelegate() != null) {
            return getDelegate().getC(idx);
        } else {
            return false;
        }
    }

    public boolean isAtomSetVisible(int id) {
        if (getDelegate() != null) {
            return getDelegate().isAtomSetVisible(id);
        } else {
            return false;
        }
    }

    /**
     * As in setAtomAlias, the parameter named alias is passed where the interface expects an atom
     * id.
     */
    public String getAtomAlias(int idx, int alias) {
        if (getDelegate() != null) {
            return getDelegate().getAtomAlias(idx, alias);
        } else {
            return null;
        }
    }

    public int getAtomCount(int idx) {
        if (getDelegate() != null) {
            return getDelegate().getAtomCount(idx);
        } else {
            return -1;
        }
    }

    public String getAtomExtraLabel(int idx, int i) {
        if (getDelegate() != null) {
            return getDelegate().getAtomExtraLabel(idx, i);
        } else {
            return null;
        }
    }

    public boolean isSelected(int idx, int i) {
        if (getDelegate() != null) {
            return getDelegate().isSelected(idx, i);
        } else {
            return false;
        }
    }

    public String getMolFormula(int idx) {
        if (getDelegate() != null) {
            return getDelegate().getMolFormula(idx);
        } else {
            return null;
        }
    }

    /**
     * The -1 fallback here differs from the 0.0 that getBestTabScale returns without a delegate.
     */
    public double getTabScale(int idx) {
        if (getDelegate() != null) {
            return getDelegate().getTabScale(idx);
        } else {
            return -1;
        }
    }

    public double getMolExactMass(int idx) {
        if (getDelegate() != null) {
            return getDelegate().getMolExactMass(idx);
        } else {
            return -1;
        }
    }

    public double getMolMass(int idx) {
        if (getDelegate() != null) {
            return getDelegate().getMolMass(idx);
        } else {
            return -1;
        }
    }

    public boolean hasValenceError(int idx) {
        if (getDelegate() != null) {
            return getDelegate().hasValenceError(idx);
        } else {
            return false;
        }
    }

    public void animate(String s) {
        if (delegate != null) {
            ((JMViewIface) delegate).animate(s);
        }
    }

    /**
     * The field is cast on each call; a null delegate yields null, and a delegate not implementing
     * JMViewIface throws ClassCastException.
     */
    protected JMViewIface getDelegate() {
        return (JMViewIface) delegate;
    }

    public int validateMoleculeStr(String str) {
        // Passes a null format to the two-argument form, so both forms share its delegate check.
        return validateMoleculeStr(str, null);
    }

    public int validateMoleculeStr(String str, String fmt) {
        if (getDelegate() != null) {
            return getDelegate().validateMoleculeStr(str, fmt);
        } else {
            // Fixed result when no delegate exists.
            return 1;
        }
    }

	@Override
	public void setBackgroundColor(String str) {
		// Precondition: a delegate must exist, because getDelegate() is dereferenced here without
		// the null test the other methods use.
		getDelegate().setBackgroundColor(str);
	}

	@Override
	public String getBackgroundColor() {
		// Same precondition as setBackgroundColor: the delegate is dereferenced directly.
		return getDelegate().getBackgroundColor();
	}

	@Override
	public double getBestTabScale(int idx) {
		if (getDelegate() != null) {
			return getDelegate().getBestTabScale(idx);
		} else {
			// 0.0 without a delegate, as in the index-free overload below.
			return 0.0;
		}
	}

	@Override
	public double getBestTabScale() {
		if (getDelegate() != null) {
			return getDelegate().getBestTabScale();
		} else {
			return 0.0;
		}
	}

	@Override
	public boolean isChemicalTermsExpressionSyntaxError() {
		if (getDelegate() != null) {
			return getDelegate().isChemicalTermsExpressionSyntaxError();
		} else {
			// With no delegate, no syntax error is reported.
			return false;
		}
	}
	
}
