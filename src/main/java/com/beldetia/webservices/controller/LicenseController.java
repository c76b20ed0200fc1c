/*
 * Serves license data from the injected LicenseCache over two endpoints. The GET returns the
 * cached license text for the Marvin for JavaScript product as a plain string. The grant POST
 * checks the request's timestamp window first and then its signature, answering 400 with a message
 * at the first failure. It then asks the LicenseHandler singleton to check the requested product
 * and returns a signed response naming the licensees.
 */
package com.beldetia.webservices.controller;

import beldetia.license.LicenseHandler;

import com.beldetia.webservices.core.license.LicenseCache;
import com.beldetia.webservices.core.request.LicenseGrantRequest;
import com.beldetia.webservices.core.response.LicenseGrantResponse;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LicenseController {

    private final LicenseCache licenseCache;

    public LicenseController(LicenseCache licenseCache) {
        this.licenseCache = licenseCache;
    }

    @GetMapping(value = "/marvin4js-license.cxl")
    public String getLicense() {
        return licenseCache.getLicense("Marvin for JavaScript");
    }

    @PostMapping(value = "/rest-v1/license/grant", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<LicenseGrantResponse> grantLicense(@RequestBody LicenseGrantRequest grantRequest) {
        if (!grantRequest.withinTimeWindow()) {
            return buildBadRequestWithMessage("Timestamp: " + grantRequest.getTimestamp() + " is not in acceptable window");
        }
        if (!grantRequest.hasValidSignature()) {
            return buildBadRequestWithMessage("Signature is invalid");
        }

        LicenseHandler.getInstance().checkLicense(grantRequest.getProduct());

        LicenseGrantResponse response = new LicenseGrantResponse();
        // Licensees are joined with commas and no spaces, so two licensees A and B give A,B.
        response.setLicensedTo(String.join(",", licenseCache.getLicensees(grantRequest.getProduct())));
        response.setProudct(grantRequest.getProduct());
        response.setRequestedTimeStamp(grantRequest.getTimestamp());
        // The grant is valid for one hour from the server's current time, written in ISO-8601 UTC
        // form by Instant.toString.
        response.setValidUntil(Instant.now().plus(1, ChronoUnit.HOURS).toString());
        response.sign();
        return ResponseEntity.ok(response);
    }

    /**
     * Error responses carry only the message. The other fields keep whatever the default
     * constructor sets, and sign is not called on them.
     */
    private ResponseEntity<LicenseGrantResponse> buildBadRequestWithMessage(String message) {
        LicenseGrantResponse response = new LicenseGrantResponse();
        response.setMessage(message);
        return ResponseEntity.badRequest().body(response);
    }

}
