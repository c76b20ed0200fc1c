package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.Callable;

/** Work unit whose input is a Callable; calling the work unit calls it. */
public class CallableToWorkUnitAdapter implements WorkUnit {

	private Callable callable = null;

	@Override
	public void setInput(Object obj) {
		// A non-Callable input fails here with ClassCastException. Calling call() before
		// setInput() fails on null.
		callable = (Callable) obj;
	}

	@Override
	public Object call() throws Exception {
		return callable.call();
	}

}//end CallableToWorkUnitAdapter
