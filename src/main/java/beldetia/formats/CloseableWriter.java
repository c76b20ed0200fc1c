package beldetia.formats;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a sequence of objects to a stream that is closed at the end.
 */
public interface CloseableWriter<T> extends Closeable {

    /**
     * Writes one object; close ends the sequence and closes the stream.
     */
    void write(T object) throws IOException;
}
