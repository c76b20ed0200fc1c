/*
 * A Callable that also takes an input object through setInput, which can throw ExecutionException.
 */
package beldetia.util.concurrent;

import com.beldetia.common.annotations.PublicAPI;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

@PublicAPI
public interface WorkUnit extends Callable {
	
	void setInput(Object obj) throws ExecutionException;
		
}
