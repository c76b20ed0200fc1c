/*
 * Holds the settings an annotator reads while it runs: the progress listener, the structure format
 * written to link titles and the list, the popup image format, and a page range. The defaults give
 * SMILES, PNG and every page. build() hands out the Builder's own instance, so later Builder calls
 * still change options already built.
 */
package beldetia.naming.document.annotate;

/** Settings of a {@link DocumentAnnotator}: progress listener, formats of the structures and images, page range. */
public class DocumentAnnotatorOptions {

    public enum ImageFormat { PNG, SVG }

    DocumentAnnotator.Listener listener;
    String structureFormat = "smiles";
    ImageFormat imageFormat = ImageFormat.PNG;
    /**
     * Pages are counted from 1, one per form feed in the text; the default last page leaves the
     * range open-ended.
     */
    int firstPage = 1;
    int lastPage = Integer.MAX_VALUE;

    public static class Builder {
        private final DocumentAnnotatorOptions options = new DocumentAnnotatorOptions();

        public Builder setListener(DocumentAnnotator.Listener listener) {
            options.listener = listener;
            return this;
        }

        public Builder structureFormat(String format) {
            options.structureFormat = format;
            return this;
        }

        public Builder popupImageFormat(ImageFormat format) {
            options.imageFormat = format;
            return this;
        }

        public Builder firstPage(int page) {
            options.firstPage = page;
            return this;
        }

        public Builder lastPage(int page) {
            options.lastPage = page;
            return this;
        }

        public DocumentAnnotatorOptions build() {
            return options;
        }
    }
}
