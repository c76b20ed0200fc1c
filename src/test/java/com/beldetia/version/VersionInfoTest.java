/*
 * Captures what VersionInfo.main prints by swapping System.out for an in-memory stream and
 * restoring it in finally, even if main throws. Without arguments the output has version, UTC
 * build time and internal version lines; with -version it is only the version string.
 */
package com.beldetia.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionInfoTest {

    private static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            VersionInfo.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void printsTheBuildsVersionBlock() {
        String block = run();
        // (?s) lets .* cross line ends, so each pattern finds its line anywhere in the block; \R
        // matches any line break.
        assertTrue(block.matches("(?s).*Version: +\\d+\\.\\d+\\.\\d+\\R.*"), block);
        assertTrue(block.matches("(?s).*Build time: +\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC\\R.*"), block);
        assertTrue(block.contains("Internal version:   " + VersionInfo.getInternalVersionId()), block);
        assertEquals(VersionInfo.getVersion(), run("-version").trim());
    }
}
