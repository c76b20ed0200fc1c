package com.beldetia.calculations.io;

import com.google.common.base.Function;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * Makes closeable iterators of plain ones.
 */
public final class CloseableIterators {

    private CloseableIterators() {
    }

    /** The iterator as a closeable one; closing it closes the iterator if that is closeable. */
    public static <T> CloseableIterator<T> wrap(Iterator<T> it) {
        // Iteration goes straight to the given iterator, so advancing either one advances both.
        return wrapTransformed(it, i -> i);
    }

    /**
     * The iterator the function makes of the source; closing it closes the source if that is closeable.
     */
    public static <S, T> CloseableIterator<T> wrapTransformed(Iterator<S> source,
            Function<? super Iterator<S>, ? extends Iterator<T>> f) {
        // f is applied once, when wrapping. The iterator it returns draws from source.
        Iterator<T> it = f.apply(source);
        return new CloseableIterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return it.next();
            }

            @Override
            public void close() throws IOException {
                // Only the source is closed, never the iterator f made. Close does nothing for a
                // plain source and closes the source again on each call.
                if (source instanceof Closeable) {
                    ((Closeable) source).close();
                }
            }
        };
    }
}
