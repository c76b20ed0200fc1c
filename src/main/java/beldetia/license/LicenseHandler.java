package beldetia.license;

import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

/**
 * Answers whether a product may run with full functionality.
 */
public final class LicenseHandler {

    private static final Logger verifyLogger = LoggingUtil.getLogger("cxl.license.verify");
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private volatile String environment;

    private LicenseHandler() {}

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** @return whether a valid licence for the product is installed */
    public boolean checkLicense(String product) {
        // Each call reads the licence files again, so no result is cached.
        boolean licensed = !LicenseProvider.getAvailableLicenses(product).isEmpty();
        if (!licensed) {
            // The reason is the one the handler recorded during this same lookup.
            verifyLogger.info(LicenseExceptionHandler.getInstance().getProblemMessage() + " for " + product
                    + (environment != null ? " in " + environment : ""));
        }
        return licensed;
    }

    /** @return true when the product runs in demo mode, i.e. it has no valid licence */
    public boolean isDemoModePluginOnly(String product) {
        // Runs the full check every time, so it may log again on each call.
        return !checkLicense(product);
    }

    /** Names the environment (e.g. the GUI) the licences are checked in. */
    public void setGlobalLicenseEnvironment(String environment) {
        this.environment = environment;
    }
}
