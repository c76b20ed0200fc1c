/*
 * Checks license checking with a home directory that has no license, a license with a signature
 * that cannot be verified, and a file that fails the schema. Each test points user.home at a fresh
 * temp directory and sets it back afterwards, so the license folder under home starts empty. The
 * tests compare the handler's yes/no answers and demo-mode flag with the message the exception
 * handler reports and with the XML that the provider and the loader cache produce.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.beldetia.webservices.core.license.LicenseLoaderCache;

class LicenseEngineTest {

    private static final String PRODUCT = "Marvin for JavaScript";

    /**
     * A new directory for each test, so license files written in one test are gone in the next.
     */
    @TempDir
    Path home;
    private String realHome;

    @BeforeEach
    void pointDotDirAtTempHome() {
        // The real home is saved so it can be restored after each test, because the property is
        // shared by the whole JVM.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    @Test
    void withoutLicenseFileTheProductIsUnlicensedAndInDemoMode() throws Exception {
        assertFalse(LicenseHandler.getInstance().checkLicense(PRODUCT));
        assertTrue(LicenseHandler.getInstance().isDemoModePluginOnly(PRODUCT));
        assertTrue(LicenseProvider.getAvailableLicenses(PRODUCT).isEmpty());
        assertEquals("No license found", LicenseExceptionHandler.getInstance().getProblemMessage());
        String xml = new LicenseLoaderCache().getLicense(PRODUCT);
        // Even with no license the cached XML still has the empty root element.
        assertTrue(xml.contains("<BeldeTia/>"), xml);
        assertTrue(new LicenseLoaderCache().getLicensees(PRODUCT).isEmpty());
    }

    @Test
    void licenseWithMadeUpSignatureIsReadAndRefused() throws Exception {
        // The file goes into the licenses folder under the temp home, where the handler looks by
        // default.
        Path cxl = Files.createDirectories(home.resolve(".beldetia/licenses")).resolve("made-up.cxl");
        Files.writeString(cxl, "<BeldeTia><License>"
                + "<Field Name=\"Software\" Value=\"" + PRODUCT + "\"/>"
                + "<Field Name=\"Licensee\" Value=\"ACME\"/>"
                + "<Signature Value=\"MC0CFQCdeadbeef\"/></License></BeldeTia>");
        // The reader parses fields and signature without checking them, so the made-up values come
        // back as written.
        try (InputStream in = new FileInputStream(cxl.toFile())) {
            List<License> read = new XMLReader().readXML(in);
            assertEquals("ACME", read.get(0).getLicensee());
            assertEquals("MC0CFQCdeadbeef", read.get(0).getSignature());
        }
        assertFalse(LicenseHandler.getInstance().checkLicense(PRODUCT));
        // A refused license must not show up in the generated license XML.
        assertFalse(LicenseProvider.createLicenseXML(PRODUCT).contains("ACME"));
        assertEquals("License signature cannot be verified",
                LicenseExceptionHandler.getInstance().getProblemMessage());
    }

    @Test
    void fileFailingTheSchemaIsReportedAsInvalid() throws Exception {
        Path cxl = home.resolve("bad.cxl");
        Files.writeString(cxl, "<BeldeTia><License><Field Name=\"Software\"/></License></BeldeTia>");
        // The property points the handler at a file outside the licenses folder; it is cleared in
        // finally so later tests do not pick it up.
        System.setProperty("beldetia.license.url", cxl.toString());
        try {
            assertTrue(LicenseHandler.getInstance().isDemoModePluginOnly(PRODUCT));
            assertEquals("Invalid license file", LicenseExceptionHandler.getInstance().getProblemMessage());
        } finally {
            System.clearProperty("beldetia.license.url");
        }
    }
}
