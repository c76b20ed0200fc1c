/*
 * Immutable value of three strings, fixed in the constructor and exposed only by getters, which
 * Jackson writes as name, type and source.
 */
package com.beldetia.webservices.core.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Describes one kind of information in a response: its name, type and source.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseObjectHeaderInfo {

    private final String name;
    private final String type;
    private final String source;

    /**
     * There are no setters and no default constructor, so every value must be given here.
     */
    public ResponseObjectHeaderInfo(String name, String type, String source) {
        this.name = name;
        this.type = type;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }
}
