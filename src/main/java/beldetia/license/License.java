/*
 * Holds one licence as immutable maps of fields and restrictions plus a signature, built through
 * LicenseBuilder. build copies the builder's maps, so later builder calls do not change a built
 * licence, and both maps keep the order in which names were first set.
 */
package beldetia.license;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One licence of a licence file: its named fields ("Software", "Licensee",
 * "Expiration Date", ...), its restrictions and its signature.
 */
public final class License {

    private final Map<String, String> fields;
    private final Map<String, String> restrictions;
    private final String signature;

    private License(LicenseBuilder builder) {
        // The unmodifiable view over a copy keeps insertion order and rejects changes made through
        // the returned key sets.
        fields = Collections.unmodifiableMap(new LinkedHashMap<>(builder.fields));
        restrictions = Collections.unmodifiableMap(new LinkedHashMap<>(builder.restrictions));
        signature = builder.signature;
    }

    public static LicenseBuilder builder() {
        return new LicenseBuilder();
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    /**
     * Field names are case-sensitive; an unknown name gives null.
     */
    public String getFieldValue(String name) {
        return fields.get(name);
    }

    public Set<String> getRestrictionNames() {
        return restrictions.keySet();
    }

    public String getRestriction(String name) {
        return restrictions.get(name);
    }

    public String getSignature() {
        return signature;
    }

    public String getLicensee() {
        // Null when no Licensee field was set.
        return fields.get("Licensee");
    }

    public static final class LicenseBuilder {

        private final Map<String, String> fields = new LinkedHashMap<>();
        private final Map<String, String> restrictions = new LinkedHashMap<>();
        private String signature;

        private LicenseBuilder() {}

        public LicenseBuilder setField(String name, String value) {
            // Setting a name again replaces its value but keeps its first position.
            fields.put(name, value);
            return this;
        }

        public LicenseBuilder setRestriction(String name, String value) {
            restrictions.put(name, value);
            return this;
        }

        public LicenseBuilder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public License build() {
            return new License(this);
        }
    }
}
