/*
 * Shared singleton holding the reason text from the last licence lookup; volatile fields let
 * threads see the latest values without locking.
 */
package beldetia.license;

/**
 * Keeps why the last licence lookup found no valid licence, for display.
 */
public final class LicenseExceptionHandler {

    static final String NO_LICENSE = "No license found";

    private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();

    private volatile boolean timeouted;
    private volatile String problem = NO_LICENSE;

    private LicenseExceptionHandler() {}

    public static LicenseExceptionHandler getInstance() {
        return INSTANCE;
    }

    public void setLicenseVerificationHasTimeouted(boolean timeouted) {
        this.timeouted = timeouted;
    }

    void setProblem(String problem) {
        this.problem = problem;
    }

    public String getProblemMessage() {
        // The timeout flag hides the stored problem until it is cleared.
        return timeouted ? "License verification has timed out" : problem;
    }
}
