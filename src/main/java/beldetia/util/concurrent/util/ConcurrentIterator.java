/*
 * An iterator whose hasNext() and getNext() may block and may report work failures as an
 * ExecutionException.
 */
package beldetia.util.concurrent.util;

import java.util.concurrent.ExecutionException;

public interface ConcurrentIterator<V> {

	boolean hasNext() throws InterruptedException, ExecutionException;

	V getNext() throws InterruptedException, ExecutionException;

}
