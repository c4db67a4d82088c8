/*
 * JSON model of a packaged workbook or page: a format version, a package type and a map of named
 * PackageResult entries. Null fields are left out on write and unknown properties are ignored on
 * read. The constructor taking an int version binds its parameters to JSON property names. It maps
 * the number through Version.from, which rejects any value that no constant carries.
 */
package com.esri.insights;

import com.esri.insights.api.Errors;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InsightsPackage {

  private final Version version;
  private final PackageType type;

  private final Map<String, PackageResult> packagedResults;

  public InsightsPackage(Version version, PackageType type, Map<String, PackageResult> packagedResults) {
    this.version = version;
    this.type = type;
    this.packagedResults = packagedResults;
  }

  public InsightsPackage(@JsonProperty("version") int version, @JsonProperty("type") PackageType type, @JsonProperty("packagedResults") Map<String, PackageResult> packagedResults) {
    this.version = Version.from(version);
    this.type = type;
    this.packagedResults = packagedResults;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("version")
  public Version getVersion() {
    return version;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("type")
  public PackageType getType() {
    return type;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("packagedResults")
  public Map<String, PackageResult> getPackagedResults() {
    return packagedResults;
  }

  public enum PackageType {
    @JsonProperty("WORKBOOK")
    WORKBOOK,
    @JsonProperty("PAGE")
    PAGE;

    /**
     * Maps each type to its download format; ZIP is the fallback for any constant without a case.
     */
    public DownloadFileFormat toFileFormat() {
      switch (this) {
        case WORKBOOK:
          return DownloadFileFormat.INSIGHTSWBK;
        case PAGE:
          return DownloadFileFormat.INSIGHTSPAGE;
        default:
          return DownloadFileFormat.ZIP;
      }
    }
  }

  public enum Version {
    /**
     * 2 is the only known value, so from(2) returns CURRENT and from(1) throws
     * PACKAGE_IMPORTER_UNSUPPORTED_VERSION.
     */
    CURRENT(2);

    private final int value;

    Version(int value) {
      this.value = value;
    }

    /**
     * Serialized as the bare number, so CURRENT is written as 2.
     */
    @JsonValue
    public int toValue() {
      return value;
    }

    @JsonCreator
    public static Version from(int value) {
      for (Version version : Version.values()) {
        if (version.value == value) {
          return version;
        }
      }
      throw Errors.PACKAGE_IMPORTER_UNSUPPORTED_VERSION.exception();
    }
  }
}
