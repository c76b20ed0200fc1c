/*
 * Hydrogen handling options from JSON: which atoms to affect and whether explicit hydrogens are
 * added or removed. Unknown fields are ignored.
 */
package com.beldetia.webservices.core.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModelProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HydrogenizerParameter {

    @ApiModelProperty(allowEmptyValue = true, required = false,
            value = "Atom indexes. Null value means all atoms.")
    private int[] atoms = null;

    @ApiModelProperty(example = "HYDROGENIZE", allowEmptyValue = true, required = false,
            value = "Add or remove explicit hydrogens (HYDROGENIZE OR DEHYDROGENIZE)")
    private HydrogenizerMethod method = HydrogenizerMethod.DEHYDROGENIZE;

    public int[] getAtoms() {
        return atoms;
    }

    public void setAtoms(int[] atoms) {
        this.atoms = atoms;
    }

    public HydrogenizerMethod getMethod() {
        return method;
    }

    public void setMethod(HydrogenizerMethod method) {
        this.method = method;
    }
}
