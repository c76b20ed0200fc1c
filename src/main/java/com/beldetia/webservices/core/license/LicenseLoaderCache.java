/*
 * Serves license text and licensee lists per product from two independent Guava loading caches. On
 * a miss or after expiry, Guava runs the matching loader, which calls the license provider. The
 * getters only read through the caches. A checked failure inside a loader reaches the caller as an
 * IllegalStateException.
 */
package com.beldetia.webservices.core.license;

import beldetia.license.LicenseHandler;
import beldetia.license.LicenseProvider;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * License cache. Cached values expire 10 minutes after being loaded.
 */
public class LicenseLoaderCache implements LicenseCache {

    private final LoadingCache<String, String> licenseTextCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String key) throws Exception {
                    // Runs the handler's check for the product before the XML is built. Every
                    // load, whether first use or after expiry, repeats that check.
                    refreshLicensesIfNeeded(key);
                    return LicenseProvider.createLicenseXML(key);
                }

                private void refreshLicensesIfNeeded(String key) {
                    LicenseHandler.getInstance().checkLicense(key);
                }
            });

    private final LoadingCache<String, List<String>> licenseeCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(new CacheLoader<String, List<String>>() {

                @Override
                public List<String> load(String key) throws Exception {
                    // Collecting into a set drops duplicate licensees before the copy into a list.
                    // The list order follows set iteration, not the provider's order. Callers
                    // share this cached instance until it expires.
                    return Lists.newArrayList(LicenseProvider.getAvailableLicenses(key).stream()
                            .map(license -> license.getLicensee())
                            .collect(Collectors.toSet()));
                }
            });

    @Override
    public String getLicense(String product) {
        try {
            // Guava wraps checked loader exceptions in ExecutionException. Runtime exceptions
            // arrive as UncheckedExecutionException and pass through uncaught.
            return licenseTextCache.get(product);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Could not generate license XML", e);
        }
    }

    @Override
    public List<String> getLicensees(String product) {
        try {
            return licenseeCache.get(product);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Could not find licensee", e);
        }
    }
}
