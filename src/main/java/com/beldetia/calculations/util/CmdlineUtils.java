package com.beldetia.calculations.util;

import com.google.common.base.Optional;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Opens the input and output locations given on a command line: a file name, or "-" for standard input/output.
 */
public final class CmdlineUtils {

    private CmdlineUtils() {
    }

    public static PrintStream printStreamFromLocation(String location) throws IOException {
        // For "-", System.out itself is returned, and composers leave it open. A file is created
        // or truncated and written as UTF-8 without autoflush.
        return "-".equals(location) ? System.out
                : new PrintStream(new FileOutputStream(location), false, StandardCharsets.UTF_8);
    }

    /** The stream of the location, absent if the location is null. */
    public static Optional<PrintStream> printStreamFromNullableLocation(String location) throws IOException {
        // null means no output at all, not standard output.
        return location == null ? Optional.<PrintStream>absent() : Optional.of(printStreamFromLocation(location));
    }

    public static CloseableLineIterator lineIteratorFromLocation(String location) throws IOException {
        // Input is read as UTF-8 whatever the platform charset is.
        InputStream in = "-".equals(location) ? System.in : new FileInputStream(location);
        return new CloseableLineIterator(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }
}
