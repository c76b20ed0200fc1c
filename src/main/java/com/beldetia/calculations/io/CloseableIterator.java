package com.beldetia.calculations.io;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.io.Closeable;
import java.util.Iterator;

/**
 * An iterator over a source that must be closed (a file, a stream).
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {

    /** The elements turned by the function, read lazily; closing the result closes this iterator. */
    default <U> CloseableIterator<U> transform(Function<? super T, ? extends U> f) {
        // Guava maps each element lazily on next(). The result reads from this iterator, so
        // closing the result closes this one.
        return CloseableIterators.wrapTransformed(this, it -> Iterators.transform(it, f));
    }
}
