/*
 * Provides the license text and the licensee names for each product.
 */
package com.beldetia.webservices.core.license;

import java.util.List;

public interface LicenseCache {
    String getLicense(String product);

    List<String> getLicensees(String product);
}
