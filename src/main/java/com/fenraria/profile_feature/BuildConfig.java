package com.fenraria.profile_feature;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenraria.greenjinncoupons";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionUnchangableBackendRegion";
  public static final String FLAVOR_changeabilityBackendRegion = "unchangableBackendRegion";
  public static final boolean isBackendRegionChangable = false;
  public static final String FLAVOR_environment = "production";
}
