/*
 * Declares the two startup runners as beans. Spring Boot calls every CommandLineRunner bean once
 * the context has started, with no order set between these two.
 */
package com.beldetia.webservices.marvinjs.commandline;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommandLineRunnerConfig {

    @Bean
    public LicenseInfoCommandLineRunner licenseInfoCR() {
        return new LicenseInfoCommandLineRunner();
    }

    @Bean
    public HtmlInfoCommandLineRunner htmlInfoRunner() {
        return new HtmlInfoCommandLineRunner();
    }
}
