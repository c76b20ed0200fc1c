/*
 * Maps double-bond stereo descriptors to short text labels and back, for JSON and for CIP
 * cis/trans values. The nested serializer writes each constant's label through toString, and the
 * deserializer resolves that label with forName, so JSON round-trips through the labels rather
 * than the constant names. forCisTransValue returns null when it has no matching constant.
 */
package com.beldetia.webservices.core.response;

import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue;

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

@JsonDeserialize(using = DoubleBondStereoEnum.DoubleBondStereoEnumDeserializer.class)
@JsonSerialize(using = DoubleBondStereoEnum.DoubleBondStereoEnumSerializer.class)
public enum DoubleBondStereoEnum {
    /**
     * Labels must stay distinct, because forName returns the first constant whose label matches.
     */
    E("E"), Z("Z"), E_OR_Z("E/Z"), E_OR_UNSPEC("E/?"), Z_OR_UNSPEC("?/Z");

    private final String value;

    private DoubleBondStereoEnum(String value) {
        this.value = value;
    }

    /**
     * Compares labels exactly and case-sensitively, so "E/Z" gives E_OR_Z, while "e" or null
     * throws IllegalArgumentException.
     */
    public static DoubleBondStereoEnum forName(String name) {
        for (DoubleBondStereoEnum element : DoubleBondStereoEnum.values()) {
            if (element.value.equals(name)) {
                return element;
            }
        }
        throw new IllegalArgumentException("there is no double stereo value for: " + name);
    }

    /**
     * Any input that is not a CisTransStereoIUPACValue, including null, yields null.
     */
    public static DoubleBondStereoEnum forCisTransValue(CIPValue cipValue) {
        if (cipValue instanceof CisTransStereoIUPACValue) {
            final CisTransStereoIUPACValue cisTrans = (CisTransStereoIUPACValue) cipValue;
            switch (cisTrans) {
                case E:
                    return E;
                case Z:
                    return Z;
                // A seqCis value keeps the Z side and marks the other as unspecified, giving
                // "?/Z".
                case seqCis:
                    return Z_OR_UNSPEC;
                case seqTrans:
                    return E_OR_UNSPEC;
                case WIGGLY:
                    return E_OR_Z;
                case UNKNOWN:
                default:
                    return null;
            }
        } else {
            return null;
        }
    }

    public static class DoubleBondStereoEnumDeserializer extends JsonDeserializer<DoubleBondStereoEnum> {

        @Override
        public DoubleBondStereoEnum deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
            // Non-text nodes go through asText as well, so a number such as 1 becomes "1" and then
            // fails in forName.
            final JsonNode node = jp.getCodec().readTree(jp);
            return forName(node.asText());
        }
    }

    public static class DoubleBondStereoEnumSerializer extends JsonSerializer<DoubleBondStereoEnum> {

        @Override
        public void serialize(DoubleBondStereoEnum value, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
            // Writes the label, for example "?/Z" instead of "Z_OR_UNSPEC".
            jg.writeString(value.toString());
        }
    }

    @Override
    public String toString() {
        // Returns the label; name() still gives the constant name.
        return value;
    }
}
