/*
 * JSON request body carrying one structure text; unknown JSON properties are ignored.
 */
package com.beldetia.webservices.core.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleStructureRequest {

    @ApiModelProperty(example = "c1ccccc1", required = true, allowEmptyValue = false,
            value = "any BeldeTia importable molecule source")
    private String structure = "";

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }
}
