/*
 * Declares a contract for cancelling work and checking whether it was cancelled.
 */
package beldetia.util;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public interface Cancelable {

	void cancel();

	boolean isCanceled();
	
}
