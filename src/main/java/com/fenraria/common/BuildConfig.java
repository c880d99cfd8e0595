package com.fenraria.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.fenraria.common";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionUnchangableBackendRegion";
  public static final String FLAVOR_changeabilityBackendRegion = "unchangableBackendRegion";
  public static final String FLAVOR_environment = "production";
}
