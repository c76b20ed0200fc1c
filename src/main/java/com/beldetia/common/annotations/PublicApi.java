package com.beldetia.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member as part of the public API.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PublicApi {
}
