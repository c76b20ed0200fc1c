/*
 * Reaction conversion options from JSON, currently only the atom-mapping style, with unknown
 * fields ignored.
 */
package com.beldetia.webservices.core.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReactionConvertParameter {

    /**
     * Also serves as the field's default and its documented example, so omitting the field selects
     * complete mapping.
     */
    public static final String COMPLETE_MAPPING_STYLE = "COMPLETE";

    @ApiModelProperty(example = COMPLETE_MAPPING_STYLE, allowEmptyValue = true, required = false,
            value = "reaction converter mapping style (only COMPLETE style is implemented)")
    private String autoMappingStyle = COMPLETE_MAPPING_STYLE;

    public String getAutoMappingStyle() {
        return autoMappingStyle;
    }

    public void setAutoMappingStyle(String autoMappingStyle) {
        this.autoMappingStyle = autoMappingStyle;
    }
}
