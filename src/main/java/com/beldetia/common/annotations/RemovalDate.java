package com.beldetia.common.annotations;

/**
 * Dates after which elements marked {@link SubjectToRemoval} may be removed.
 */
public enum RemovalDate {
    /**
     * Each constant is a date that SubjectToRemoval can name.
     */
    JUL_01_2025
}
