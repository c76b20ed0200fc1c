/*
 * Applies the injected CorsProperties to every request path as a single CORS mapping, and
 * redirects the root path to the static index page. Spring MVC calls both callbacks while it
 * builds its configuration.
 */
package com.beldetia.webservices.marvinjs.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MjsWebMvcConfig implements WebMvcConfigurer {

  private final CorsProperties corsProperties;

  public MjsWebMvcConfig(CorsProperties corsProperties) {
    this.corsProperties = corsProperties;
  }

  @Override
  public void addCorsMappings(CorsRegistry registry) {
    CorsRegistration mapping = registry.addMapping("/**");

    // Each list is turned into an array because the registration setters take String varargs.
    mapping.allowedHeaders(corsProperties.getAllowedHeaders().toArray(new String[0]));
    mapping.allowedMethods(corsProperties.getAllowedMethods().toArray(new String[0]));
    mapping.allowedOrigins(corsProperties.getAllowedOrigins().toArray(new String[0]));
    mapping.exposedHeaders(corsProperties.getExposedHeaders().toArray(new String[0]));
    // Credentials are allowed unless the properties say otherwise
    mapping.allowCredentials(true);

    if (corsProperties.getAllowCredentials() != null) {
      mapping.allowCredentials(corsProperties.getAllowCredentials());
    }

    // Max age is set only when configured; otherwise Spring's default preflight cache duration
    // stays in effect.
    if (corsProperties.getMaxAge() != null) {
      mapping.maxAge(corsProperties.getMaxAge());
    }
  }

  @Override
  public void addViewControllers(ViewControllerRegistry registry) {
    registry.addRedirectViewController("/", "/index.html");
    // The empty path is mapped as well as the slash, so the root is redirected with or without a
    // trailing slash.
    registry.addRedirectViewController("", "/index.html");
  }
}
