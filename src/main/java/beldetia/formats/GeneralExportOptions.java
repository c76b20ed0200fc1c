package beldetia.formats;

/**
 * Base of the typed export option classes. {@link #toString()} gives the
 * format string, e.g. {@code inchikey:SAbs,Woff}, that the string based
 * export path takes.
 */
public abstract class GeneralExportOptions {

    protected GeneralExportOptions(Builder<?> builder) {
    }

    @Override
    public String toString() {
        // Uses the same rendering as the importers, so both directions build format strings alike.
        return AbstractTextImporter.formatString(this);
    }

    /**
     * Builder of the option classes.
     *
     * @param <T> the type of the builder itself
     */
    public abstract static class Builder<T extends Builder<T>> {

        /**
         * Returns this as T, so chained setters keep the subclass type.
         */
        protected abstract T self();

        public abstract GeneralExportOptions build();
    }
}
