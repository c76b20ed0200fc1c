/*
 * Collects the result of a CIP stereo calculation for JSON output: header metadata, per-atom
 * chirality entries, per-double-bond cis/trans entries and the annotated molecule text. Callers
 * fill it through the add methods, which append to the collections created with the object, and
 * unknown properties are ignored when it is read back from JSON.
 */
package com.beldetia.webservices.core.response;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reppresents the cip calculation result
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@ApiModel(description = "Object taht represents a CIP stereo calculation result")
public class CipStereoResponse {
    @ApiModelProperty(value = "Information about the CIP stereo type")
    private Map<String, ResponseObjectHeaderInfo> headers = new LinkedHashMap<>();

    @ApiModelProperty(value = "Information about the CIP stereo of double bonds in molecule")
    private List<DoubleBondStereoInfo> doubleBond = new ArrayList<>();

    @ApiModelProperty(value = "Information about the CIP stereo of the atoms of the molecule")
    private List<AtomStereoInfo> tetraHedral = new ArrayList<>();

    @ApiModelProperty(value = "The molecule in BeldeTia MRV format annotated with stereo information.")
    private String result = "";

    // getters and setters
    public Map<String, ResponseObjectHeaderInfo> getHeaders() {
        // Getters hand out the live collections, so changes made by the caller alter this
        // response.
        return headers;
    }

    public void setHeaders(Map<String, ResponseObjectHeaderInfo> headers) {
        this.headers = headers;
    }

    public List<DoubleBondStereoInfo> getDoubleBond() {
        return doubleBond;
    }

    public void setDoubleBond(List<DoubleBondStereoInfo> doubleBond) {
        this.doubleBond = doubleBond;
    }

    public List<AtomStereoInfo> getTetraHedral() {
        return tetraHedral;
    }

    public void setTetraHedral(List<AtomStereoInfo> tetraHedral) {
        this.tetraHedral = tetraHedral;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }


    public void addHeaderIfNotPresent(final String key, final String name, final String type, final String source) {
        // The first header stored under a key wins; later calls with the same key are ignored even
        // if name, type or source differ.
        if (!headers.containsKey(key)) {
            headers.put(key, new ResponseObjectHeaderInfo(name, type, source));
        }
    }

    public void addTetraHedralElement(ChiralityEnum chirality, int i) {
        this.tetraHedral.add(new AtomStereoInfo(chirality, i));
    }

    public void addDoubleBond(DoubleBondStereoEnum doubleBondStereoEnum, Molecule parent, MolBond bond) {
        // Atom and bond indices are resolved against parent at the time of this call.
        this.doubleBond.add(new DoubleBondStereoInfo(bond, parent, doubleBondStereoEnum));
    }

}
