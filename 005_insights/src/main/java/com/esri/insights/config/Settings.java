/*
 * Declares the application's settings as static constants, each with a default. Code reads one
 * with ConfigManager.getSetting(Settings.X), which returns the provider's value when it is present
 * and non-empty and otherwise the default given here. Each name string equals its constant name,
 * so provider keys must match these identifiers exactly.
 */
package com.esri.insights.config;

/**
 * Application settings
 */
public final class Settings {

  /**
   * Integer values come from Setting.Integer and are parsed with parseInt, so a configured value
   * must be plain decimal text within int range.
   */
  public static final Setting<Integer> IMPORT_CONCURRENCY = new Setting.Integer("IMPORT_CONCURRENCY", 2);
  /**
   * The four divider settings are kept per geometry type, defaulting to 4 for polygon, 2 for
   * polyline and 1 for both multipoint and point.
   */
  public static final Setting<Integer> POLYGON_IMPORT_BATCH_SIZE_DIVIDER = new Setting.Integer("POLYGON_IMPORT_BATCH_SIZE_DIVIDER", 4);
  public static final Setting<Integer> POLYLINE_IMPORT_BATCH_SIZE_DIVIDER = new Setting.Integer("POLYLINE_IMPORT_BATCH_SIZE_DIVIDER", 2);
  public static final Setting<Integer> MULTIPOINT_IMPORT_BATCH_SIZE_DIVIDER = new Setting.Integer("MULTIPOINT_IMPORT_BATCH_SIZE_DIVIDER", 1);
  public static final Setting<Integer> POINT_IMPORT_BATCH_SIZE_DIVIDER = new Setting.Integer("POINT_IMPORT_BATCH_SIZE_DIVIDER", 1);
  public static final Setting<Integer> MAX_DISPLAY_FEATURES = new Setting.Integer("MAX_DISPLAY_FEATURES", 50000);
  public static final Setting<Integer> INSERT_BATCH_SIZE = new Setting.Integer("INSERT_BATCH_SIZE", 1000);
  public static final Setting<Integer> MAX_UPLOAD_SIZE = new Setting.Integer("MAX_UPLOAD_SIZE", 104857600);
  public static final Setting<Integer> EXCEL_TIMEOUT = new Setting.Integer("EXCEL_TIMEOUT", 120);
  public static final Setting<Integer> EXCEL_MAX_THREADS = new Setting.Integer("EXCEL_MAX_THREADS", 4);
  public static final Setting<Integer> EXCEL_QUEUE_SIZE = new Setting.Integer("EXCEL_QUEUE_SIZE", 100);
  public static final Setting<Integer> DATABASE_TIMEOUT = new Setting.Integer("DATABASE_TIMEOUT", 60);
  public static final Setting<Integer> DATABASE_LONG_MAX_THREADS = new Setting.Integer("DATABASE_LONG_MAX_THREADS", 8);

  /**
   * Record count limits come in pairs, and each POLY variant defaults to half the general one:
   * 4000 against 8000.
   */
  public static final Setting<Integer> MAX_SDS_RECORD_COUNT = new Setting.Integer("MAX_SDS_RECORD_COUNT", 8000);
  public static final Setting<Integer> MAX_SDS_RECORD_COUNT_POLY = new Setting.Integer("MAX_SDS_RECORD_COUNT_POLY", 4000);

  public static final Setting<Integer> MAX_ADS_RECORD_COUNT = new Setting.Integer("MAX_ADS_RECORD_COUNT", 8000);
  public static final Setting<Integer> MAX_ADS_RECORD_COUNT_POLY = new Setting.Integer("MAX_ADS_RECORD_COUNT_POLY", 4000);

  /**
   * The underscore in 10_000 is only a Java digit separator; configured text must not contain
   * underscores, because parseInt rejects them.
   */
  public static final Setting<Integer> ENRICH_MAX_FEATURES = new Setting.Integer("ENRICH_MAX_FEATURES",10_000);
  public static final Setting<Integer> ENRICH_MAX_DISTANCE = new Setting.Integer("ENRICH_MAX_DISTANCE",300);

  public static final Setting<Integer> LOCATE_GEOCODE_MAX_FEATURES = new Setting.Integer("LOCATE_GEOCODE_MAX_FEATURES", 100_000);

  public static final Setting<Integer> BUFFER_NETWORK_MAX_FEATURES = new Setting.Integer("BUFFER_NETWORK_MAX_FEATURES", 1000);

  public static final Setting<Integer> MAX_FEATURE_COPY_LIMIT = new Setting.Integer("MAX_FEATURE_COPY_LIMIT", 100_000);

  public static final Setting<Integer> MAX_FEATURES_GENERATE_BINS = new Setting.Integer("MAX_FEATURES_GENERATE_BINS", 16000);

  public static final Setting<Integer> REQUEST_TIMEOUT = new Setting.Integer("REQUEST_TIMEOUT", 60);

  /**
   * The six ADS extent field settings default to empty, and because ConfigManager treats an empty
   * configured value as unset, configuring an empty string leaves them at that default.
   */
  public static final Setting<String> ADS_EXTENT_XMIN_FIELDS = new Setting.String("ADS_EXTENT_XMIN_FIELDS", "");
  public static final Setting<String> ADS_EXTENT_YMIN_FIELDS = new Setting.String("ADS_EXTENT_YMIN_FIELDS", "");
  public static final Setting<String> ADS_EXTENT_XMAX_FIELDS = new Setting.String("ADS_EXTENT_XMAX_FIELDS", "");
  public static final Setting<String> ADS_EXTENT_YMAX_FIELDS = new Setting.String("ADS_EXTENT_YMAX_FIELDS", "");
  public static final Setting<String> ADS_EXTENT_X_FIELDS = new Setting.String("ADS_EXTENT_X_FIELDS", "");
  public static final Setting<String> ADS_EXTENT_Y_FIELDS = new Setting.String("ADS_EXTENT_Y_FIELDS", "");

  public static final Setting<Integer> ADS_EXTENT_PROBE_NUM = new Setting.Integer("ADS_EXTENT_PROBE_NUM", 500);
  public static final Setting<Integer> ADS_EXTENT_PROBE_THRESHOLD = new Setting.Integer("ADS_EXTENT_PROBE_THRESHOLD", 100_000);

  /**
   * Throwing here means the class cannot be instantiated, even through reflection that bypasses
   * the private modifier.
   */
  private Settings() {
    throw new IllegalAccessError();
  }

}
