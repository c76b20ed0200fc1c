/*
 * Derives a hex SHA-256 string from any number of strings. The strings are concatenated in order,
 * that text is followed by its own reversal, and the whole is hashed as UTF-8. One digest instance
 * is shared by every caller and guarded by a lock. The class cannot be instantiated.
 */
package com.beldetia.webservices.core.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SHA256 signature utility.
 */
public class LicenseMessageSignUtil {
    private static final MessageDigest SHA256;

    private static final Logger LOG = LoggerFactory.getLogger(LicenseMessageSignUtil.class);

    static {
        try {
            // Fails class initialisation if the runtime lacks SHA-256, so no call can run without
            // a digest.
            SHA256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Built in SHA-256 message digest can not be found", e);
        }
    }

    /**
     * Throws even when reached through reflection, keeping the class static-only.
     */
    private LicenseMessageSignUtil() {
        throw new IllegalAccessError("No LicenseMessageSignUtil insatnce for you!");
    }

    public static String calculateHashFor(String... data) {

        // For inputs "ab" and "cd", the joined text is "abcd" and the hashed text is "abcddcba".
        // With no arguments, the empty string is hashed.
        String hashString = calculateHashString(
                createHashInput(
                        joinStrings(
                                Arrays.asList(data)
                        )
                ));

        LOG.trace("calculated hash is: {}", hashString);

        return hashString;
    }

    private static String calculateHashString(String input) {
        byte[] hashBytes;
        // MessageDigest is not thread safe
        synchronized (SHA256) {
            // digest also resets the shared instance, so each call starts from a clean state.
            hashBytes = SHA256.digest(input.getBytes(StandardCharsets.UTF_8));
        }
        return new String(Hex.encode(hashBytes), StandardCharsets.UTF_8);
    }

    private static String createHashInput(StringBuilder processedStrings) {
        StringJoiner sj = new StringJoiner("");
        sj.add(processedStrings.toString());
        // The forward text must be taken first, because reverse changes the builder in place.
        // Swapping these calls would put the reversed text first.
        sj.add(processedStrings.reverse().toString());
        return sj.toString();
    }

    private static StringBuilder joinStrings(List<String> list) {
        LOG.trace("joining for: {}", list);
        StringBuilder sb = new StringBuilder();
        list.forEach(sb::append);
        return sb;
    }
}
