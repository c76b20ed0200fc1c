/*
 * JSON body with a structure containing a graphical arrow and optional conversion options, with
 * unknown fields ignored.
 */
package com.beldetia.webservices.core.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReactionConvertRequest {

    @ApiModelProperty(allowEmptyValue = false, required = true,
            value = "any BeldeTia importable molecule source with graphical arrow")
    private String structure;
    /**
     * Unlike the other request types, it stays null when the JSON omits it, so readers must handle
     * null. The structure is also null if it is absent.
     */
    private ReactionConvertParameter parameters = null;

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public ReactionConvertParameter getParameters() {
        return parameters;
    }

    public void setParameters(ReactionConvertParameter parameters) {
        this.parameters = parameters;
    }
}
