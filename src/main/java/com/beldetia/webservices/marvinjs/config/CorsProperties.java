/*
 * Spring Boot binds the cors.* properties to these fields through the setters, for example
 * cors.allowed-origins or cors.max-age. Fields keep their defaults for properties not given. The
 * getters expose the stored lists themselves, typed as collections.
 */
package com.beldetia.webservices.marvinjs.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * CORS settings of the web service, set by the {@code cors.*} properties.
 * By default any origin may call it, without credentials.
 */
@ConfigurationProperties(prefix = "cors")
public class CorsProperties {

    /**
     * The default lists start as mutable copies. Only GET, POST and OPTIONS are allowed by
     * default, and no headers are exposed.
     */
    private List<String> allowedOrigins = new ArrayList<>(List.of("*"));
    private List<String> allowedMethods = new ArrayList<>(List.of("GET", "POST", "OPTIONS"));
    private List<String> allowedHeaders = new ArrayList<>(List.of("*"));
    private List<String> exposedHeaders = new ArrayList<>();
    /**
     * Boxed types let a caller set null, which differs from the false default.
     */
    private Boolean allowCredentials = Boolean.FALSE;
    private Long maxAge = 1800L;

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter the settings.
     */
    public Collection<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    /**
     * Setting a list replaces the default, so cors.allowed-methods=GET allows only GET rather than
     * adding it to the defaults.
     */
    public void setAllowedOrigins(List<String> allowedOrigins) {
        this.allowedOrigins = allowedOrigins;
    }

    public Collection<String> getAllowedMethods() {
        return allowedMethods;
    }

    public void setAllowedMethods(List<String> allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

    public Collection<String> getAllowedHeaders() {
        return allowedHeaders;
    }

    public void setAllowedHeaders(List<String> allowedHeaders) {
        this.allowedHeaders = allowedHeaders;
    }

    public Collection<String> getExposedHeaders() {
        return exposedHeaders;
    }

    public void setExposedHeaders(List<String> exposedHeaders) {
        this.exposedHeaders = exposedHeaders;
    }

    public Boolean getAllowCredentials() {
        return allowCredentials;
    }

    public void setAllowCredentials(Boolean allowCredentials) {
        this.allowCredentials = allowCredentials;
    }

    public Long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Long maxAge) {
        this.maxAge = maxAge;
    }
}
