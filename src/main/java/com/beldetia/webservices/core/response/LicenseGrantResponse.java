/*
 * Carries a license grant plus a signature over its product, holder, expiry and request-time
 * fields. Callers set those fields and then call sign; fields left null are omitted from the JSON.
 */
package com.beldetia.webservices.core.response;

import com.beldetia.webservices.core.license.LicenseMessageSignUtil;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Object represents a license grant response
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LicenseGrantResponse {
    private String proudct;
    private String licensedTo;
    private String validUntil;
    private String requestedTimeStamp;
    private String signature;
    /**
     * Not part of the signature, so it can change after signing without affecting it.
     */
    private String message;

    public LicenseGrantResponse() {
    }

    public String getProudct() {
        return proudct;
    }

    public void setProudct(String proudct) {
        this.proudct = proudct;
    }

    public String getLicensedTo() {
        return licensedTo;
    }

    public void setLicensedTo(String licensedTo) {
        this.licensedTo = licensedTo;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public String getRequestedTimeStamp() {
        return requestedTimeStamp;
    }

    public void setRequestedTimeStamp(String requestedTimeStamp) {
        this.requestedTimeStamp = requestedTimeStamp;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * Recomputes the signature from the current four fields, so changing any of them afterwards
     * leaves a stale signature until sign is called again.
     */
    public void sign() {
        this.signature = LicenseMessageSignUtil.calculateHashFor(proudct, licensedTo, validUntil, requestedTimeStamp);
    }
}
