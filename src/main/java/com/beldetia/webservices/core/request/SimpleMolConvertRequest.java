/*
 * Request body for converting one structure into a target format named by parameters, with an
 * optional explicit input format. Equality depends only on structure and target format.
 */
package com.beldetia.webservices.core.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Simple molecule conversion request.
 */
@ApiModel("A simple molecule conversion request")
public class SimpleMolConvertRequest {

    @ApiModelProperty(
            value = "Any BeldeTia importable structure source",
            example = "C1=CC=CC=C1",
            allowEmptyValue = false,
            required = true)
    private String structure = "";

    @ApiModelProperty(
            value = "The target format",
            example = "cxsmarts:+c")
    private String parameters = "";

    @ApiModelProperty(
            value = "Optional input format. If set no autorecognition is executed.",
            required = false,
            example = "smiles")
    private String inputFormat = null;

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    @Override
    public boolean equals(Object obj) {
        // Rejects null and other types. A subclass instance can still compare equal.
        if (!(obj instanceof SimpleMolConvertRequest)) {
            return false;
        }
        SimpleMolConvertRequest req = (SimpleMolConvertRequest) obj;
        // inputFormat is ignored, so two requests differing only in input format are equal.
        return structure.equals(req.structure) && parameters.equals(req.parameters);
    }

    @Override
    public int hashCode() {
        // Hashes structure alone. This stays consistent with equals, because equal requests share
        // a structure.
        return structure.hashCode();
    }
}
