/*
 * Chooses whether explicit hydrogens are removed or added.
 */
package com.beldetia.webservices.core.request;

public enum HydrogenizerMethod {
    DEHYDROGENIZE, HYDROGENIZE;
}
