/*
 * Maps chirality descriptors to display strings and integer constants, and converts them to and
 * from JSON as those strings. Serialization writes the string from toString and deserialization
 * looks it up again with forName, so each constant round-trips as its text, e.g. R_OR_S becomes
 * "R/S" and back.
 */
package com.beldetia.webservices.core.response;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;

/**
 * Enum represents the JChem API chirality values
 */
@JsonDeserialize(using = ChiralityEnum.ChiralityEnumDeserializer.class)
@JsonSerialize(using = ChiralityEnum.ChiralityEnumSerializer.class)
public enum ChiralityEnum {
    /**
     * Each constant has a distinct string and a distinct integer, so both lookups below find at
     * most one match; lowercase r and s are separate constants from R and S.
     */
    R("R", 8), S("S", 16), r("r", 32), s("s", 64), R_OR_S("R/S", 4), ANY("?", 3), M("M", 256), P("P", 128);

    private final String value;
    private final int chiralityConstant;

    private ChiralityEnum(final String value, final int chiralityConstant) {
        this.value = value;
        this.chiralityConstant = chiralityConstant;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public static ChiralityEnum forName(final String name) {
        for (ChiralityEnum item : ChiralityEnum.values()) {
            if (item.value.equals(name)) {
                return item;
            }
        }
        // Comparison is exact and case-sensitive, so "r" yields r, not R; any unmatched text
        // throws.
        throw new IllegalArgumentException("Ther is no value for name: " + name);
    }

    public static ChiralityEnum forChiralityConstant(final int chiralityConstant) {
        for (ChiralityEnum item : ChiralityEnum.values()) {
            if (item.chiralityConstant == chiralityConstant) {
                return item;
            }
        }
        // An unmatched constant, e.g. 1, yields null rather than an exception, so callers must
        // check the result.
        return null;
    }

    public static class ChiralityEnumDeserializer extends JsonDeserializer<ChiralityEnum> {
    
        @Override
        public ChiralityEnum deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Reads the whole value as a tree and takes its text, so an unknown descriptor
            // surfaces as the IllegalArgumentException from forName.
            final JsonNode node = jp.getCodec().readTree(jp);
            return ChiralityEnum.forName(node.asText());
        }
    }
    
    public static class ChiralityEnumSerializer extends JsonSerializer<ChiralityEnum> {
    
        @Override
        public void serialize(ChiralityEnum value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
            gen.writeString(value.toString());
        }
    }
}
