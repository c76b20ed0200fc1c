/*
 * Describes a converted molecule for JSON output: text or base64 binary content, its format and
 * URLs for fetching the generated content. Callers set the fields, and any left null are omitted
 * from the JSON, so a response carries only the values that were set.
 */
package com.beldetia.webservices.core.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Represents a response to a molecule conversion
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@ApiModel("Result of a molecule conversion")
public class MolConvertResponse {
    @ApiModelProperty(value = "The result structure if the result is not binary", example = "c1ccccc1")
    private String structure;

    @ApiModelProperty(value = "The base64 encoded result if it is a binary structure")
    private String binaryStructure;

    @ApiModelProperty(value = "The format of the result", example = "smiles")
    private String format;

    @ApiModelProperty(value = "The generation url"
        , example = "http://localhost:8080/rest-v1/util/export/struc_8fea76f2df97cc6099710c9f832b6e0d6edc6fad?format=cxsmarts:+c&contentName=structure",
        dataType = "String")
    private String contentUrl;

    @ApiModelProperty(example = "http://localhost:8080/rest-v1/util/export/struc_8fea76f2df97cc6099710c9f832b6e0d6edc6fad",
        dataType = "string")
    private String contentBaseUrl;


    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }

    public String getBinaryStructure() {
        return binaryStructure;
    }

    public void setBinaryStructure(String binaryStructure) {
        this.binaryStructure = binaryStructure;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContentBaseUrl() {
        return contentBaseUrl;
    }

    public void setContentBaseUrl(String contentBaseUrl) {
        this.contentBaseUrl = contentBaseUrl;
    }
}
