package br.gov.ba.salvador.falasalvadorcidadaov3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "br.gov.ba.salvador.falasalvadorcidadaov3";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 20373;
    public static final String VERSION_NAME = "2.0.373";
}
