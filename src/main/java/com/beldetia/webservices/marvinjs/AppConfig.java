/*
 * Turns on annotation-driven AspectJ proxying and registers LicenseChecker, so its before-advice
 * wraps matching bean methods.
 */
package com.beldetia.webservices.marvinjs;

import com.beldetia.webservices.aspetcs.LicenseChecker;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

@Configuration
@EnableAspectJAutoProxy
@Import(LicenseChecker.class)
public class AppConfig {
}
