package beldetia.core.calculations.valencecheck;

/**
 * How a molecule's valences are checked: whether the traditional five-valent nitrogen (nitro as N(=O)=O) is
 * accepted. Aromatic rings are not checked locally by the structure model, so that option has no effect.
 */
public final class ValenceCheckOptions {

    /**
     * This is false unless the builder sets it.
     */
    private final boolean traditionalNitrogenAllowed;

    private ValenceCheckOptions(Builder b) {
        traditionalNitrogenAllowed = b.traditionalNitrogenAllowed;
    }

    public boolean isTraditionalNitrogenAllowed() {
        return traditionalNitrogenAllowed;
    }

    public static class Builder {
        private boolean traditionalNitrogenAllowed;

        public Builder setLocalAromaticChecking(boolean b) {
            return this;
        }

        /**
         * When true, nitro drawn as N(=O)=O passes the check.
         */
        public Builder setTraditionalNitrogenAllowed(boolean b) {
            traditionalNitrogenAllowed = b;
            return this;
        }

        public ValenceCheckOptions build() {
            return new ValenceCheckOptions(this);
        }
    }
}
