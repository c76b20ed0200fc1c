/*
 * Client license request carrying a product, timestamp text and signature, with freshness and
 * signature checks. The timestamp is parsed lazily into an Instant and cached until setTimestamp
 * replaces the text. withinTimeWindow accepts only timestamps from the past hour up to now.
 * hasValidSignature recomputes the hash of product then timestamp and compares it with the sent
 * signature.
 */
package com.beldetia.webservices.core.request;

import com.beldetia.webservices.core.license.LicenseMessageSignUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.springframework.beans.BeanUtils;
import org.springframework.core.style.ToStringCreator;

/**
 * This is the license request's data, sent by the client.
 *
 */
public class LicenseGrantRequest {

    private String product;
    private String timestamp;
    private String signature;
    private Instant parsedTimestamp;

    public LicenseGrantRequest() { }

    public LicenseGrantRequest(String json) throws IOException {
        ObjectMapper om = new ObjectMapper();
        // Parses into a temporary object, then copies its bean properties into this one. Invalid
        // JSON throws an IOException.
        LicenseGrantRequest parsed = om.readValue(json, LicenseGrantRequest.class);
        BeanUtils.copyProperties(parsed, this);
    }

    public LicenseGrantRequest(LicenseGrantRequest toCopy) {
        // Copies product, timestamp and signature through their accessors. The parsed instant has
        // no bean accessor and is not copied.
        BeanUtils.copyProperties(toCopy, this);
    }

    public LicenseGrantRequest(String product, String timestamp, String signature) {
        this.product = product;
        this.timestamp = timestamp;
        this.signature = signature;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        // Drops the cached instant so the next check parses the new text.
        this.parsedTimestamp = null;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Instant parsedTimeStamp() {
        if (parsedTimestamp == null) {
            // ISO-8601 instant text is expected. Malformed text throws DateTimeParseException on
            // first use.
            parsedTimestamp = Instant.parse(timestamp);
        }

        return parsedTimestamp;
    }

    public boolean withinTimeWindow() {
        Instant now = Instant.now();
        Instant parsedTimeStamp = parsedTimeStamp();
        // Accepts now itself but not a time exactly one hour back. A timestamp 30 minutes old
        // passes, while one 61 minutes old or one second in the future fails.
        return (parsedTimeStamp.isBefore(now) || parsedTimeStamp.equals(now)) && parsedTimeStamp.isAfter(now.minus(1, ChronoUnit.HOURS));
    }

    public boolean hasValidSignature() {
        // The order product then timestamp matters, because the hash input is their concatenation
        // plus its reverse.
        String sha256hex = LicenseMessageSignUtil.calculateHashFor(product, timestamp);

        // Exact string comparison, so a null signature gives false and hex case must match.
        return sha256hex.equals(signature);
    }

    @Override
    public String toString() {
        // The cached instant is left out, so the output shows only the raw request fields.
        ToStringCreator tsc = new ToStringCreator(this);
        tsc.append("product", product);
        tsc.append("timestamp", timestamp);
        tsc.append("signature", signature);
        return tsc.toString();
    }
}
