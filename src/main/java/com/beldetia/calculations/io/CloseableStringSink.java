package com.beldetia.calculations.io;

/**
 * A sink of texts, such as the records of a structure file.
 */
public interface CloseableStringSink extends CloseableSink<String> {
}
