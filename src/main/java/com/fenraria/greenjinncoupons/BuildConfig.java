package com.fenraria.greenjinncoupons;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenraria.greenjinncoupons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionUnchangableBackendRegion";
  public static final int VERSION_CODE = 200000961;
  public static final String VERSION_NAME = "3.1.0";
  public static final String unspecifiedBackendUrl = "https://api.backend.example/";
  public static final String euWest1BackendUrl = "https://eu-west-1.backend.example/prod/";
  public static final String usWest1BackendUrl = "https://us-west-1.backend.example/prod/";
  public static final String FLAVOR_changeabilityBackendRegion = "unchangableBackendRegion";
  public static final boolean isBackendRegionChangable = false;
  public static final String FLAVOR_environment = "production";
  public static final boolean isProduction = true;
}
