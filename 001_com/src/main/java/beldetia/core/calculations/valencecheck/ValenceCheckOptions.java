package beldetia.core.calculations.valencecheck;

/**
 * How a molecule's valences are checked: whether aromatic rings are checked locally, and whether the traditional
 * five-valent nitrogen (nitro as N(=O)=O) is accepted.
 */
public final class ValenceCheckOptions {

    private final boolean localAromaticChecking;
    private final boolean traditionalNitrogenAllowed;

    private ValenceCheckOptions(Builder b) {
        localAromaticChecking = b.localAromaticChecking;
        traditionalNitrogenAllowed = b.traditionalNitrogenAllowed;
    }

    public boolean isLocalAromaticChecking() {
        return localAromaticChecking;
    }

    public boolean isTraditionalNitrogenAllowed() {
        return traditionalNitrogenAllowed;
    }

    public static class Builder {
        private boolean localAromaticChecking = true;
        private boolean traditionalNitrogenAllowed;

        public Builder setLocalAromaticChecking(boolean b) {
            localAromaticChecking = b;
            return this;
        }

        public Builder setTraditionalNitrogenAllowed(boolean b) {
            traditionalNitrogenAllowed = b;
            return this;
        }

        public ValenceCheckOptions build() {
            return new ValenceCheckOptions(this);
        }
    }
}
