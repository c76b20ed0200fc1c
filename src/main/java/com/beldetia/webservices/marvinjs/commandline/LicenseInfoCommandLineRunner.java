/*
 * At startup, prints the license lookup report, which LicenseChecker also logs when its class is
 * first loaded.
 */
package com.beldetia.webservices.marvinjs.commandline;

import com.beldetia.webservices.aspetcs.LicenseChecker;

import org.springframework.boot.CommandLineRunner;

public class LicenseInfoCommandLineRunner implements CommandLineRunner {

    @Override
    public void run(String... args) throws Exception {
        LicenseChecker.printLicenceFileInfo();
    }
}
