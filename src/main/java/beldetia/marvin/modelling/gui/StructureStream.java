/*
 * Declares a molecule source that is both an Iterator of molecules and a Runnable, plus
 * visibility, exit, cancellation, molecule, settings, label and debug-level hooks.
 */
package beldetia.marvin.modelling.gui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.Molecule;

import java.util.Iterator;

public interface StructureStream extends Iterator<Molecule>, Runnable {

    public void setVisible(boolean b);

    public boolean isVisible();

    public void exit();

    public void setCanceller(Canceller c);

    public void setMolecule(Molecule molecule);

    public void setUserSettings(UserSettings userSettings);

    public String getLabel();

    public void setDebugLevel(int n, String filename);
}
