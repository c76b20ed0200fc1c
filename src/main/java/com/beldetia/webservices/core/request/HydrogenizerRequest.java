/*
 * JSON body pairing a structure source with hydrogen options, with unknown fields ignored. Both
 * fields start non-null, so omitting either leaves an empty structure or default parameters.
 */
package com.beldetia.webservices.core.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HydrogenizerRequest {

    @ApiModelProperty(example = "c1ccccc1", required = true, allowEmptyValue = false,
            value = "any BeldeTia importable molecule source")
    private String structure = "";
    /**
     * An explicit JSON null replaces the default object with null.
     */
    private HydrogenizerParameter parameters = new HydrogenizerParameter();

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public HydrogenizerParameter getParameters() {
        return parameters;
    }

    public void setParameters(HydrogenizerParameter parameters) {
        this.parameters = parameters;
    }
}
