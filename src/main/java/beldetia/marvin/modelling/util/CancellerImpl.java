/*
 * Holds a cancellation flag: set() raises it, and reset() clears it only if the constructor
 * allowed resetting.
 */
package beldetia.marvin.modelling.util;

public class CancellerImpl  implements Canceller {

    private boolean cancelled=false;
    private boolean canReset=false;

    public CancellerImpl(boolean canReset){
	this.canReset=canReset;
    }

    public boolean isCancelled() {
	return cancelled;
    }

    public void set() {
	cancelled=true;
    }

    public void reset() {
	if (canReset)cancelled=false;
    }
}
