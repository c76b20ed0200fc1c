package beldetia.formats;

/**
 * Marker of the typed import option classes.
 */
public interface ImportOptions {
}
