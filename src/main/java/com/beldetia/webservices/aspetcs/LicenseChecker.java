/*
 * Logs where license files are looked for, once when the class is initialised and again on each
 * call to printLicenceFileInfo: the environment variable, the system property, license.cxl in the
 * home directory from DotfileUtil, and .cxl files in its licenses subfolder. These checks only
 * report whether things exist and what values are set, without reading any license content.
 * Separately, as a Spring aspect, it asks the LicenseHandler singleton to check the license before
 * each matched service call.
 */
package com.beldetia.webservices.aspetcs;

import beldetia.license.LicenseHandler;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.IOException;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

//This class is loaded when the application starts
//The checker runs before each public method in the service packages.
@Aspect
@Component
public class LicenseChecker {


    private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);

    private static final String BELDETIA_LICENSE_URL_ENV = "BELDETIA_LICENSE_URL";
    private static final String BELDETIA_LICENSE_URL_PROP = "beldetia.license.url";
    private static final String DOC_URL = "https://docs.vendor.example/display/docs/Installing+to+servers+LIC";
    private static final String LICENSE = "license";
    private static final String LICENSES = "licenses";

    private static final String DOT_CXL = ".cxl";

    static {
        // Failures are only logged, so a path or I/O error here cannot make class loading fail
        // with an initializer error.
        try {
            printLicenceFileInfo();
        } catch (Exception e) {
            LOG.error("Exception during LicenceCheck initialisation", e);
        }
    }

    public static void printLicenceFileInfo() throws IOException {

        LOG.info("############################################# Licence file information #############################################");
        checkEnvironmentVariable();
        checkProperty();
        checkUserLicence();
        LOG.info("You can read more about Licence installation at: {}", DOC_URL);
        LOG.info("######################################### End of licence file information #########################################");
    }

    private static void checkUserLicence() throws IOException {
        LOG.info("Running user is: {}", System.getProperty("user.name"));
        LOG.info("Running user's home: {}", System.getProperty("user.home"));
        File cxnHome = DotfileUtil.getDotDir();
        LOG.info("Beldetia home is: {}", cxnHome.getCanonicalPath());

        checkLicenceCxl(cxnHome);

        checkLicencecsDir(cxnHome);
    }

    /**
     * Reports whether cxnHome/licenses exists and logs each .cxl file directly inside it;
     * subfolders are not searched.
     */
    private static void checkLicencecsDir(File cxnHome) throws IOException {
        File licensesDir = new File(cxnHome, LICENSES);
        LOG.info("Licenses can also be installed in: {}", licensesDir.getCanonicalPath());
        if (licensesDir.exists()) {
            LOG.info("{} does exist", licensesDir.getCanonicalPath());
        } else {
            LOG.info("{} does not exist", licensesDir.getCanonicalPath());
        }

        if (licensesDir.exists()) {
            boolean cxlFileFound = false;
            String[] licFiles = licensesDir.list();
            // list() returns null when the path is not a directory or cannot be read, and that
            // case is treated like an empty folder.
            if (licFiles != null) {
                for (String licFile : licFiles) {
                    File additionLicence = new File(licensesDir, licFile);
                    // The suffix test is case-sensitive, so a file named license.CXL would not be
                    // listed.
                    if (additionLicence.getName().endsWith(DOT_CXL)) {
                        LOG.info("Additional licence: {}", additionLicence.getCanonicalPath());
                        cxlFileFound = true;
                    }
                }
            }
            // The flag is still false here when the folder is empty, unreadable or holds no .cxl
            // files.
            if (!cxlFileFound) {
                LOG.info("No additional licence found in {} directory", licensesDir.getCanonicalPath());
            }
        }
    }

    private static void checkLicenceCxl(File cxnHome) throws IOException {
        File licenseCxl = new File(cxnHome, LICENSE + DOT_CXL);
        if (licenseCxl.exists()) {
            LOG.info("{} can be found at: {}", LICENSE + DOT_CXL, licenseCxl.getCanonicalPath());
        } else {
            LOG.info("{} can not be found at: {}", LICENSE + DOT_CXL, licenseCxl.getCanonicalPath());
        }
    }

    private static void checkProperty() {
        String prop = System.getProperty(BELDETIA_LICENSE_URL_PROP);
        // An empty value is reported as not set, the same as a missing property.
        if (prop != null && !prop.isEmpty()) {
            LOG.info("{} runtime property is set to: {}", BELDETIA_LICENSE_URL_PROP, prop);
        } else {
            LOG.info("{} runtime property is not set", BELDETIA_LICENSE_URL_PROP);
            LOG.info("You can set it to java like -D{}=path/to/license.cxl", BELDETIA_LICENSE_URL_PROP);
        }
    }

    /**
     * Matches public methods of any class in the implementation package or its subpackages. Spring
     * applies it through proxies, so only calls that come into a bean from outside are checked. If
     * checkLicense throws, the intercepted method does not run.
     */
    @Before("execution(public * com.beldetia.webservices.core.implementation..*.*(..))")
    public void checkLicense() {
        LicenseHandler.getInstance().checkLicense("Marvin for JavaScript");
    }

    private static void checkEnvironmentVariable() {
        String env = System.getenv(BELDETIA_LICENSE_URL_ENV);
        // Same rule as checkProperty: an empty value counts as unset.
        if (env != null && !env.isEmpty()) {
            LOG.info("{} environment variable is set to: {}", BELDETIA_LICENSE_URL_ENV, env);
        } else {
            LOG.info("{} environment variable is not set", BELDETIA_LICENSE_URL_ENV);
        }
    }
}
