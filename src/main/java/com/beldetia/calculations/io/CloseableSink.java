package com.beldetia.calculations.io;

import com.google.common.base.Function;

import java.io.Closeable;
import java.io.IOException;

/**
 * Takes elements one by one and writes them to a destination that must be closed.
 */
public interface CloseableSink<T> extends Closeable {

    void put(T t) throws IOException;

    /** A sink that turns each element with the function and puts it into this one; closing it closes this one. */
    default <U> CloseableSink<U> transform(Function<? super U, ? extends T> f) {
        // Names the outer sink, because inside the anonymous class 'this' is the new sink.
        CloseableSink<T> base = this;
        return new CloseableSink<U>() {
            @Override
            public void put(U u) throws IOException {
                // f runs once per element, before the base put. An exception from f reaches the
                // caller and nothing is put.
                base.put(f.apply(u));
            }

            @Override
            public void close() throws IOException {
                base.close();
            }
        };
    }
}
