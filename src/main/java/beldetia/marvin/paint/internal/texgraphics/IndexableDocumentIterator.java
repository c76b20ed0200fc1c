/*
 * Wraps a Swing ElementIterator with a step counter so per-element results can be keyed by
 * traversal position: reset returns the first element at index 0, and each next call adds one.
 */
package beldetia.marvin.paint.internal.texgraphics;

import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyledDocument;

class IndexableDocumentIterator {
    private int index = -1;
    private ElementIterator iterator;

    public IndexableDocumentIterator(StyledDocument sd) {
        iterator = new ElementIterator(sd);
    }

    public Element next() {
        index++;
        return iterator.next();
    }

    public int getCurrentIndex() {
        return index;
    }

    public Element reset() {
        index = 0;
        return iterator.first();
    }
}
