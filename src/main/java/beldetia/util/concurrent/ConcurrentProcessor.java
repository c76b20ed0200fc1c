/*
 * Combines result iteration from ConcurrentIterator with Cancelable, and adds setup calls for
 * output queue size and worker thread count, a start step, and cleanup with or without a timeout.
 */
package beldetia.util.concurrent;

import beldetia.util.Cancelable;
import beldetia.util.concurrent.util.ConcurrentIterator;

import com.beldetia.common.annotations.PublicAPI;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

@PublicAPI
public interface ConcurrentProcessor extends ConcurrentIterator, Cancelable {
	
	void setMaxOutputQueueSize(int size);
	
	void start() throws ExecutionException;
	
	void cleanup(long timeout)
		throws InterruptedException, ExecutionException, TimeoutException;
		
	void cleanup() throws InterruptedException, ExecutionException, TimeoutException;
	
	void setWorkerThreadCount(int count);
		
}
//end ConcurrentProcessor
