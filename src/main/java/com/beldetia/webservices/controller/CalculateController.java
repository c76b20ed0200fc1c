/*
 * Exposes three POST endpoints under rest-v1/util/calculate, each taking a request body and
 * returning JSON. The CIP stereo endpoint goes straight to a static calculator and uses neither
 * injected service. The molecule export delegates to MolConvertService, and the reaction export to
 * ReactionConverterService, and both also pass on the servlet request. The two services arrive
 * through the constructor from the configuration class and are kept in final fields.
 */
package com.beldetia.webservices.controller;

import com.beldetia.webservices.core.implementation.CipStereoCalculatorImplementation;
import com.beldetia.webservices.core.implementation.MolConvertService;
import com.beldetia.webservices.core.implementation.ReactionConverterService;
import com.beldetia.webservices.core.request.SimpleMolConvertRequest;
import com.beldetia.webservices.core.request.SimpleReactionExportReqest;
import com.beldetia.webservices.core.request.SimpleStructureRequest;
import com.beldetia.webservices.core.response.CipStereoResponse;
import com.beldetia.webservices.core.response.MolConvertResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("rest-v1/util/calculate")
@Api(description = "Minimal calculations.")
public class CalculateController {

    private final MolConvertService molConvertService;
    private final ReactionConverterService reactionConverterService;

    public CalculateController(MolConvertService molConvertService, ReactionConverterService reactionConverterService) {
        this.molConvertService = molConvertService;
        this.reactionConverterService = reactionConverterService;
    }

    /**
     * Only this endpoint restricts the incoming content type to JSON; the two export endpoints
     * declare only what they produce.
     */
    @ApiOperation("Calculates CIP stereo value to molecules.")
    @PostMapping(value = "/cipStereoInfo", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public CipStereoResponse getCipStereoInfo(@RequestBody SimpleStructureRequest structureRequest) throws IOException {
        return CipStereoCalculatorImplementation.calculateCipStereo(structureRequest);
    }

    /**
     * The raw servlet request is handed to the service together with the parsed body, and any
     * exception the service throws is left to Spring's error handling.
     */
    @ApiOperation("Converts a molecule")
    @PostMapping(value = "/molExport", produces = MediaType.APPLICATION_JSON_VALUE)
    public MolConvertResponse convertMolecule(@RequestBody SimpleMolConvertRequest request, HttpServletRequest servletRequest) throws Exception {
        return molConvertService.convert(request, servletRequest);
    }

    /**
     * Both export handlers share the Java name convertMolecule. Spring routes between them by
     * path, and Java keeps them apart by the type of the request-body parameter.
     */
    @ApiOperation("Converts a simple molecule witha  graphical arrow to a reaction molecule")
    @PostMapping(value = "/reactionExport", produces = MediaType.APPLICATION_JSON_VALUE)
    public MolConvertResponse convertMolecule(@RequestBody SimpleReactionExportReqest request, HttpServletRequest servletRequest) throws Exception {
        return reactionConverterService.convertAndExport(request, servletRequest);
    }

}
