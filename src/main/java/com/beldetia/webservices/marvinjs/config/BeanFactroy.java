/*
 * Exposes one CorsProperties instance as a Spring bean for injection into other configuration.
 */
package com.beldetia.webservices.marvinjs.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BeanFactroy {
  @Bean
  public CorsProperties corsProperties() {
    return new CorsProperties();
  }
}
