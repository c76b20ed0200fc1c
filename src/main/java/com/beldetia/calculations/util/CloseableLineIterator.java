/*
 * Reads one line ahead into a field so that hasNext can answer without losing data. next hands out
 * that line and clears the field.
 */
package com.beldetia.calculations.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The lines of a reader, without their line breaks; closing it closes the reader.
 */
public class CloseableLineIterator implements Iterator<String>, Closeable {

    private final BufferedReader reader;
    /**
     * Null means no line is buffered yet, or the reader is at its end.
     */
    private String next;

    public CloseableLineIterator(BufferedReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        // Repeated hasNext calls read only once, since a buffered line is kept until next takes
        // it.
        if (next == null) {
            try {
                next = reader.readLine();
            } catch (IOException e) {
                // Iterator methods cannot throw IOException, so it is wrapped as an unchecked
                // exception.
                throw new UncheckedIOException(e);
            }
        }
        return next != null;
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String l = next;
        next = null;
        return l;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
