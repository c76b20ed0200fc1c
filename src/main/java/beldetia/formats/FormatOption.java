package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a typed option class that becomes an option of the format string.
 * A boolean field adds {@link #string()} when true; any other field adds
 * {@code String.format(string(), value)} when that is not empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FormatOption {

    String name();

    String description();

    /**
     * For a true boolean this is added as is; for other values it is a String.format pattern.
     */
    String string();

    /**
     * Sort key among the options of the same class.
     */
    int order();
}
