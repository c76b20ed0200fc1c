/*
 * Boots the Spring application with the backend and Swagger 2 documentation enabled. Component
 * scanning from this package picks up AppConfig, the runner configuration and the controller.
 */
package com.beldetia.webservices.marvinjs;

import com.beldetia.boot.autoconfigure.EnableMarvinJsBackend;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication
@EnableMarvinJsBackend
@EnableSwagger2
@ComponentScan
public class MarvinJSWebserviceApp implements CommandLineRunner {


    public static void main(String[] args) {
        SpringApplication.run(MarvinJSWebserviceApp.class, args);
    }

    /**
     * Does nothing; startup logging is left to the other CommandLineRunner beans, which Spring
     * Boot calls after the context is ready.
     */
    @Override
    public void run(String... args) throws Exception {
    }
}
