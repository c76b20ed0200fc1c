/*
 * JSON body holding a structure source and cleaning options, with unknown JSON fields ignored.
 * Both fields start non-null, so an omitted field leaves an empty structure or default parameters.
 */
package com.beldetia.webservices.core.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CleanRequest {

    @ApiModelProperty(example = "c1ccccc1", required = true, allowEmptyValue = false,
            value = "any BeldeTia importable molecule source")
    private String structure = "";
    /**
     * Replaced whole when the JSON supplies parameters. An explicit JSON null sets it to null.
     */
    private CleanRequestParameters parameters = new CleanRequestParameters();

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public CleanRequestParameters getParameters() {
        return parameters;
    }

    public void setParameters(CleanRequestParameters parameters) {
        this.parameters = parameters;
    }
}
