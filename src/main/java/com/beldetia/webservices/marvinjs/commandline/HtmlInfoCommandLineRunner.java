/*
 * At startup, logs where a static-files folder is expected and whether it exists, without creating
 * it.
 */
package com.beldetia.webservices.marvinjs.commandline;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;

public class HtmlInfoCommandLineRunner implements CommandLineRunner {

    private static final Logger LOG = LoggerFactory.getLogger(HtmlInfoCommandLineRunner.class);

    @Override
    public void run(String... args) throws Exception {
        // The relative name resolves against the process's working directory, so the logged path
        // changes with where the application is launched.
        File staticFolder = new File("static");
        LOG.info("folder for static files: {}", staticFolder.getAbsolutePath());
        LOG.info("static folder exists: {}", staticFolder.exists());

        LOG.info("you can use this folder to serve all your static files");
    }

}
