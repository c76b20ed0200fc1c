/*
 * Launches the sketch applet by naming its delegate class, then forwards every JMSketchIface call
 * to that delegate, which the inherited AppletLaunch holds. Most methods first check getDelegate()
 * for null and, when it is null, return a fixed fallback (null, false, 0, -1, 1, or true for
 * isEmpty) or do nothing. The atom-property, stereo-flag and background-colour methods near the
 * end call the delegate directly. showApplet connects the delegate to this applet, clears the
 * content pane, initialises the delegate and re-lays out the container.
 */
package beldetia.marvin.applet;

import javax.swing.JApplet;

/**
 * This is the bootstrap class of the JMSketch applet
 * It contains no logic, just bootstraps the "main" JMSketch
 */
public class JMSketchLaunch extends AppletLaunch implements JMSketchIface{

	private static final long serialVersionUID = -1182256914899748908L;

	@Override
	public void init() {
		// The delegate class is given as a fully qualified string, so the launcher refers to the
		// sketch implementation only by name, not by a compile-time type.
		delegateName = "beldetia.marvin.applet.JMSketch";
		super.init();

	}

	@Override
	public String evaluateChemicalTerms(String expression) {
		// This null check is the pattern most forwarding methods use: with no delegate, the call
		// is not forwarded and the fallback value below is returned instead.
		if (getDelegate() != null) {
			return getDelegate().evaluateChemicalTerms(expression);
		}

		return null;
	}

	@Override
	public String getAtomAlias(int i) {
		if (getDelegate() != null) {
			return getDelegate().getAtomAlias(i);
		}

		return null;
	}

	@Override
	public int getAtomCount() {
		if (getDelegate() != null) {
			return getDelegate().getAtomCount();
		}

		// A missing delegate gives -1 rather than 0, so callers can tell "no delegate" apart from
		// a molecule with zero atoms.
		return -1;
	}

	@Override
	public String getAtomExtraLabel(int i) {
		if (getDelegate() != null) {
			return getDelegate().getAtomExtraLabel(i);
		}

		return null;
	}

	@Override
	public boolean getAutoScale() {
		if (getDelegate() != null) {
			return getDelegate().getAutoScale();
		}

		return false;
	}

	@Override
	public String getImageShowURL() {
		if (getDelegate() != null) {
			return getDelegate().getImageShowURL();
		}

		return null;
	}

	@Override
	public String getMol(String fmt) {
		if (getDelegate() != null) {
			return getDelegate().getMol(fmt);
		}

		return null;
	}

	@Override
	public String getMolImage(String fmt) {
		if (getDelegate() != null) {
			return getDelegate().getMolImage(fmt);
		}

		return null;
	}

	@Override
	public String[] getMolFrags(String fmt) {
		if (getDelegate() != null) {
			return getDelegate().getMolFrags(fmt);
		}

		return null;
	}

	@Override
	public int getDisconnectedFragmentsCount() {
		if (getDelegate() != null) {
			return getDelegate().getDisconnectedFragmentsCount();
		}

		// Unlike getAtomCount, the fallback here is 0, so a missing delegate looks the same as a
		// structure with no fragments.
		return 0;
	}

	@Override
	public double getMolExactMass() {
		if (getDelegate() != null) {
			return getDelegate().getMolExactMass();
		}

		// The -1 fallback cannot be a real mass, so it marks the no-delegate case. getMolMass uses
		// the same value.
		return -1;
	}

	@Override
	public String getMolFormula() {
		if (getDelegate() != null) {
			return getDelegate().getMolFormula();
		}

		return null;
	}

	@Override
	public double getMolMass() {
		if (getDelegate() != null) {
			return getDelegate().getMolMass();
		}

		return -1;
	}

	@Override
	public String getMolProperty(String key) {
		if (getDelegate() != null) {
			return getDelegate().getMolProperty(key);
		}

		return null;
	}

	@Override
	public int getMolPropertyCount() {
		if (getDelegate() != null) {
			return getDelegate().getMolPropertyCount();
		}

		return -1;
	}

	@Override
	public String getMolPropertyKey(int i) {
		if (getDelegate() != null) {
			return getDelegate().getMolPropertyKey(i);
		}

		return null;
	}

	@Override
	public String getPiece(String fmt) {
		if (getDelegate() != null) {
			return getDelegate().getPiece(fmt);
		}

		return null;
	}

	@Override
	public double getScale() {
		if (getDelegate() != null) {
			return getDelegate().getScale();
		}

		return -1;
	}

	@Override
	public String getSelectedMol(String fmt) {
		if (getDelegate() != null) {
			return getDelegate().getSelectedMol(fmt);
		}

		return null;
	}

	@Override
	public boolean hasValenceError() {
		if (getDelegate() != null) {
			return getDelegate().hasValenceError();
		}

		return false;
	}

	@Override
	public boolean isAtomSelected(int i) {
		if (getDelegate() != null) {
			return getDelegate().isAtomSelected(i);
		}

		return false;
	}

	@Override
	public boolean isChemicalTermsExpressionSyntaxError() {
		if (getDelegate() != null) {
			return getDelegate().isChemicalTermsExpressionSyntaxError();
		}

		return false;
	}

	@Override
	public boolean isEmpty() {
		if (getDelegate() != null) {
			return getDelegate().isEmpty();
		}

		// With no delegate, there is no molecule, so the sketch is reported as empty.
		return true;
	}

	@Override
	public void postImage(String fmt, String where) {
		if (getDelegate() != null) {
			getDelegate().postImage(fmt, where);
		}
	}

	@Override
	public void redo() {
		if (getDelegate() != null) {
			getDelegate().redo();
		}
	}

	@Override
	public void clean2D() {
		if (getDelegate() != null) {
			getDelegate().clean2D();
		}
	}

	@Override
	public void clean3D() {
		if (getDelegate() != null) {
			getDelegate().clean3D();
		}
	}

	@Override
	public void selectAllAtoms(boolean v) {
		if (getDelegate() != null) {
			getDelegate().selectAllAtoms(v);
		}
	}

	@Override
	public void selectAtom(int atom, boolean v) {
		if (getDelegate() != null) {
			getDelegate().selectAtom(atom, v);
		}
	}

	@Override
	public void setAtomAlias(int i, String alias) {
		if (getDelegate() != null) {
			getDelegate().setAtomAlias(i, alias);
		}
	}

	@Override
	public void setAtomExtraLabel(int i, String label) {
		if (getDelegate() != null) {
			getDelegate().setAtomExtraLabel(i, label);
		}
	}

	@Override
	public void setMol(String s, String opts) {
		if (getDelegate() != null) {
			getDelegate().setMol(s, opts);
		}
	}

	@Override
	public void setMol(String s) {
		if (getDelegate() != null) {
			getDelegate().setMol(s);
		}
	}

	@Override
	public void setMolProperty(String key, String value) {
		if (getDelegate() != null) {
			getDelegate().setMolProperty(key, value);
		}
	}

	@Override
	public void setPiece(String s) {
		if (getDelegate() != null) {
			getDelegate().setPiece(s);
		}
	}

	@Override
	public void setScale(double m) {
		if (getDelegate() != null) {
			getDelegate().setScale(m);
		}
	}

	@Override
	public void setAutoScale(boolean as) {
		if (getDelegate() != null) {
			getDelegate().setAutoScale(as);
		}
	}

	@Override
	public void setAutoCheckStructure(boolean as) {
		if (getDelegate() != null) {
			getDelegate().setAutoCheckStructure(as);
		}
	}

	@Override
	public void undo() {
		if (getDelegate() != null) {
			getDelegate().undo();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.AppletLaunch#getDelegate()
	 */
	@Override
	protected JMSketchIface getDelegate() {
		// The inherited delegate field is re-typed to the sketch interface. A null delegate passes
		// through the cast as null, which the null checks above rely on.
		return (JMSketchIface)delegate;
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.AppletLaunch#showApplet()
	 */
	@Override
	protected void showApplet() {
		// This line calls getDelegate() without a null check, so the delegate must already exist
		// here. The parent is set before delegate.init(), so the delegate holds this applet when
		// it initialises. removeAll() clears the launcher's own content, and validate() re-lays
		// out the container after the delegate's init has run.
		getDelegate().setParentApplet(this);
		getContentPane().removeAll();
	    delegate.init();
		validate();
	}

	@Override
	public void setParentApplet(JApplet parent) {
		/*
		 * do nothing
		 */
	}

	@Override
	public int validateMoleculeStr(String str) {
		// Passes a null format to the two-argument overload, which forwards that null to the
		// delegate unchanged.
		return validateMoleculeStr(str, null);
	}

	@Override
	public int validateMoleculeStr(String str, String format) {
		if (getDelegate() != null) {
			return getDelegate().validateMoleculeStr(str,format);
		}

		// With no delegate, the result is 1. The meaning of the returned codes belongs to the
		// delegate's implementation.
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.JMSketchIface#getAtomSymbol(int)
	 */
	@Override
	public String getAtomSymbol(int atomNum) {
		// From here to the end of the class, methods call the delegate without a null check, so
		// they may only be used once the delegate exists.
		return getDelegate().getAtomSymbol(atomNum);
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.JMSketchIface#getAtomValenceProperty(int)
	 */
	@Override
	public int getAtomValenceProperty(int atomNum) {
		return getDelegate().getAtomValenceProperty(atomNum);
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.JMSketchIface#setAtomValenceProperty(int, int)
	 */
	@Override
	public void setAtomValenceProperty(int atomNum, int value) {
		// The atom index and value go to the delegate unchanged. Any range checking happens there,
		// not in the launcher.
		getDelegate().setAtomValenceProperty(atomNum, value);
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.JMSketchIface#getAtomCharge(int)
	 */
	@Override
	public int getAtomCharge(int atomNum) {
		return getDelegate().getAtomCharge(atomNum);
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.JMSketchIface#setAtomCharge(int, int)
	 */
	@Override
	public void setAtomCharge(int atomNum, int chg) {
		getDelegate().setAtomCharge(atomNum, chg);
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.JMSketchIface#getAtomRadicalState(int)
	 */
	@Override
	public int getAtomRadicalState(int atomNum) {
		return getDelegate().getAtomRadicalState(atomNum);
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.JMSketchIface#setAtomRadicalState(int, int)
	 */
	@Override
	public void setAtomRadicalState(int atomNum, int radState) {
		getDelegate().setAtomRadicalState(atomNum, radState);
	}

	/*
	 * (non-Javadoc)
	 * @see beldetia.marvin.applet.JMSketchIface#setAbsoluteStereoFlag(boolean)
	 */
	@Override
	public void setAbsoluteStereoFlag(boolean stereoFlag) {
		// The stereo flag is passed straight through and stored by the delegate. The launcher
		// keeps no copy, so reading it back must go through the delegate.
		getDelegate().setAbsoluteStereoFlag(stereoFlag);
	}

	@Override
	public void setBackgroundColor(String str) {
	  // The colour string is forwarded as given. Its parsing and validation belong to the
	  // delegate, and getBackgroundColor below reads the value back from the same delegate.
	  getDelegate().setBackgroundColor(str);
	}

	@Override
	public String getBackgroundColor() {
	  return getDelegate().getBackgroundColor();
	}
}
