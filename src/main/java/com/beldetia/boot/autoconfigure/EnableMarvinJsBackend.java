/*
 * Annotation for a configuration type that pulls MarvinJsBackendConfiguration into the Spring
 * context through @Import, registering every bean it declares at once.
 */
package com.beldetia.boot.autoconfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(MarvinJsBackendConfiguration.class)
public @interface EnableMarvinJsBackend {
}
