package com.epson.documentscan;

/**
 * Build constants. FC is the production flavor.
 */
public final class BuildConfig {
    public static final String FLAVOR = "FC";
}
