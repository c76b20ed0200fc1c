package beldetia.formats;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes objects in a text format.
 */
public interface TextExporter<T> {

    /**
     * One object in this exporter's format, as a single string.
     */
    String exportToString(T object) throws IOException;

    CloseableWriter<T> createWriter(Writer writer) throws IOException;
}
