package beldetia.core.builders.graphical;

import beldetia.core.builders.StructureBuilderFactory;

/**
 * A structure builder factory that also builds whole drawings.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface GraphicalStructureBuilderFactory<A, B> extends StructureBuilderFactory<A, B> {

    /**
     * Returns a new builder of a whole drawing with graphical objects.
     */
    DocumentBuilder<A, B> createDocumentBuilder();
}
