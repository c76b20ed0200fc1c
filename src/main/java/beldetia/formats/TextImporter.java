package beldetia.formats;

import java.io.IOException;

/**
 * Reads an object from its text form.
 */
public interface TextImporter<T> {

    /**
     * Reads the whole source as one object. Failures come as IOException.
     */
    T importFromString(String source) throws IOException;
}
