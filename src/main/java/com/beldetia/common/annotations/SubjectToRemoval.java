package com.beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a deprecated API element with the date after which it may be removed.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SubjectToRemoval {

    /**
     * Has no default, so every use must name one. Reflection cannot read it at run time.
     */
    RemovalDate date();
}
