package com.beldetia.webservices.controller;

import com.beldetia.webservices.core.implementation.CleanerImplementation;
import com.beldetia.webservices.core.implementation.HydrogenizerImplementation;
import com.beldetia.webservices.core.implementation.ReactionConverterService;
import com.beldetia.webservices.core.request.CleanRequest;
import com.beldetia.webservices.core.request.HydrogenizerRequest;
import com.beldetia.webservices.core.request.ReactionConvertRequest;

import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints under rest-v1/util/convert take JSON and return MRV text with an XML content type.
 */
@RestController
@RequestMapping("rest-v1/util/convert")
public class ConvertController {

    private final ReactionConverterService reactionConverterService;

    public ConvertController(ReactionConverterService reactionConverterService) {
        this.reactionConverterService = reactionConverterService;
    }

    @ApiOperation(value = "Calculates the atom coordinates in the molecule.", response = String.class, responseReference = "MRV file")
    @PostMapping(value = "/clean", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_XML_VALUE)
    public String clean(@RequestBody CleanRequest cleanRequest) throws IOException {
        return CleanerImplementation.clean(cleanRequest);
    }

    @ApiOperation(value = "Add or remove explicit hydroges to the molecule.", response = String.class, responseReference = "MRV file")
    @PostMapping(value = "/hydrogenizer", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_XML_VALUE)
    public String hydrogenyze(@RequestBody HydrogenizerRequest hydrogenizerReq) throws IOException {
        return HydrogenizerImplementation.executeHydrogenization(hydrogenizerReq);
    }

    @ApiOperation(value = "Converts a molecule with graphical arrow to reaction.", response = String.class, responseReference = "MRV file")
    @PostMapping(value = "/reactionConverter", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_XML_VALUE)
    public String automapper(@RequestBody ReactionConvertRequest reactionConvertReq) throws IOException {
        return reactionConverterService.convert(reactionConvertReq);
    }
}
