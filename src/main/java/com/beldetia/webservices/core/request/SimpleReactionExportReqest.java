/*
 * Request body pairing a structure with the target format for reaction export. When omitted, the
 * format defaults to "mrv" and the structure to empty text.
 */
package com.beldetia.webservices.core.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "A request of molecule to convert to reaction")
public class SimpleReactionExportReqest {

    @ApiModelProperty(value = "format to convert to (default: mrv)")
    private String parameters = "mrv";

    @ApiModelProperty(value = "The structure that is to be converted")
    private String structure = "";

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
    }
}
