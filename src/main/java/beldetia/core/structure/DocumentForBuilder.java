package beldetia.core.structure;

/**
 * A whole drawing (structure and graphical objects) made by a document builder.
 */
public interface DocumentForBuilder {
}
