/*
 * Marks a typed ConcurrentIterator as a source of inputs, adding no methods.
 */
package beldetia.util.concurrent;

import beldetia.util.concurrent.util.ConcurrentIterator;

import com.beldetia.common.annotations.PublicAPI;

@PublicAPI
public interface InputProducer<V> extends ConcurrentIterator<V> {}
