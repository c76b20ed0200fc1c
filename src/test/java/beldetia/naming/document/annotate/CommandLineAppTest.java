/*
 * Runs the command-line annotator end to end in a JUnit temporary directory: a plain-text document
 * goes in, and the HTML output and the structure file it writes are read back and checked. An exit
 * code of 0 means success and 1 means an error. The checks cover the link markup around each name
 * found, the list item each link points to, and the number of records in the structure file.
 */
package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineAppTest {

    @TempDir
    Path dir;

    private int run(String... args) throws Exception {
        return new CommandLineApp().run(args);
    }

    @Test
    void namesInATextAreMarkedLinkedAndExported() throws Exception {
        Path doc = Files.writeString(dir.resolve("doc.txt"), "Tablets of aspirin; traces (2-chloropyridine) were found.\n");
        Path html = dir.resolve("doc.html"), sdf = dir.resolve("found.sdf");
        // -f names the HTML output and -o the structure file; the document path comes last.
        assertEquals(0, run("-f", html.toString(), "-o", sdf.toString(), doc.toString()));
        String out = Files.readString(html);
        assertTrue(out.contains("href=\"#d2s-1\" title=\"C(C)(=O)OC1=C(C(=O)O)C=CC=C1\">aspirin<"), out);
        assertTrue(out.contains("(<a class=\"d2s\" href=\"#d2s-2\" title=\"ClC1=NC=CC=C1\">2-chloropyridine<"), out);
        assertTrue(out.contains("<li id=\"d2s-2\"><b>2-chloropyridine</b>") && !out.contains("d2s-3"), out);
        String records = Files.readString(sdf);
        // Splitting on the four-dollar separator gives one more piece than there are records,
        // hence the minus one: two names found means two records.
        assertEquals(2, records.split("\\$\\$\\$\\$").length - 1, records);
        assertTrue(records.startsWith("aspirin\n"), records);
    }

    @Test
    void missingOrUnsupportedDocumentsAreErrors() throws Exception {
        assertEquals(1, run("-f", dir.resolve("x.html").toString(), dir.resolve("missing.txt").toString()));
        Path pdf = Files.writeString(dir.resolve("doc.pdf"), "%PDF-1.4");
        assertEquals(1, run("-d", dir.toString(), pdf.toString()));
    }
}
