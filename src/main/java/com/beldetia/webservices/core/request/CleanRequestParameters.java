/*
 * Cleaning options bound from JSON: output dimension, atoms whose coordinates must not change, and
 * an option string. Unknown fields are skipped and omitted ones keep the defaults below.
 */
package com.beldetia.webservices.core.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CleanRequestParameters {

    @ApiModelProperty(example = "2", allowEmptyValue = true, required = false,
            value = "dimension of the output molecule (2 or 3)")
    private int dim = 2;

    @ApiModelProperty(allowEmptyValue = true, required = false,
            value = "the fixed atom indexes (these atoms coordinates won't change)")
    private int[] fixed = null;

    @ApiModelProperty(example = "t3000", allowEmptyValue = true, required = false,
            value = "clean options. See https://docs.beldetia.com/display/docs/Cleaning+options")
    private String opts = "";

    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public int[] getFixed() {
        return fixed;
    }

    public void setFixed(int[] fixed) {
        this.fixed = fixed;
    }

    public String getOpts() {
        return opts;
    }

    public void setOpts(String opts) {
        this.opts = opts;
    }
}
