package beldetia.license;

import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reads the licence files found where {@link UserData} looks for them and
 * hands out the licences that are valid for a product.
 */
public final class LicenseProvider {

    private static final Logger verifyLogger = LoggingUtil.getLogger("cxl.license.verify");

    private LicenseProvider() {}

    /** @return the valid licences whose "Software" field names the product */
    public static Collection<License> getAvailableLicenses(String product) {
        List<License> valid = new ArrayList<>();
        for (License license : readLicenses()) {
            // The product is matched exactly and case-sensitively. verify runs only for matching
            // licences, so only they are logged.
            if (product.equals(license.getFieldValue("Software")) && verify(license)) {
                valid.add(license);
            }
        }
        return valid;
    }

    /** @return the licence file XML holding the valid licences of the product */
    public static String createLicenseXML(String product) throws Exception {
        return new XMLWriter().writeXML(getAvailableLicenses(product));
    }

    private static List<License> readLicenses() {
        LicenseExceptionHandler handler = LicenseExceptionHandler.getInstance();
        // Reset first, so the problem message describes this lookup and not an earlier one.
        handler.setLicenseVerificationHasTimeouted(false);
        handler.setProblem(LicenseExceptionHandler.NO_LICENSE);
        List<License> licenses = new ArrayList<>();
        for (String location : UserData.collect().getLicenseFiles()) {
            File file = new File(location);
            // A location naming an existing file is read as a file. Anything else is opened as a
            // URL, and a malformed one lands in the catch below.
            try (InputStream in = file.isFile() ? new FileInputStream(file) : new URL(location).openStream()) {
                List<License> read = new XMLReader().readXML(in);
                if (read != null) {
                    licenses.addAll(read);
                }
            } catch (LicenseException e) {
                // Licence check errors reach the caller. Any other failure only skips this file.
                throw e;
            } catch (Exception e) {
                verifyLogger.warning("Cannot read license file " + location + ": " + e.getMessage());
                // The last failing file sets the problem, and a later refusal in verify overwrites
                // it.
                handler.setProblem("Invalid license file");
            }
        }
        return licenses;
    }

    /*
     * A licence counts only when its signature verifies against the vendor's key.
     * No verification key ships with this build, so every licence is refused.
     */
    private static boolean verify(License license) {
        verifyLogger.warning("License of " + license.getLicensee() + " for " + license.getFieldValue("Software")
                + " refused: its signature cannot be verified.");
        LicenseExceptionHandler.getInstance().setProblem("License signature cannot be verified");
        return false;
    }
}
