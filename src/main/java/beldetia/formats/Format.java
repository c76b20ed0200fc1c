package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the file format of a typed import or export option class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Format {

    /**
     * This is the part of the format string before the colon.
     */
    String name();

    /** Separator of the options in the format string. */
    String separator() default ",";
}
