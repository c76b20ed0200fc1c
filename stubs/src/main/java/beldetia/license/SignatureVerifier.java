// STAND-IN: replaces the verifier of the vendor's licence server answers.
// No server key ships with this build, so no answer ever verifies.
package beldetia.license;

import java.util.UUID;

final class SignatureVerifier {

    private SignatureVerifier() {}

    /** @return a fresh random request id */
    static String generateID() {
        return UUID.randomUUID().toString();
    }

    /** @return always false: without the server's key no response can be verified */
    static boolean verify(String id, String response) {
        return false;
    }
}
