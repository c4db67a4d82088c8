/*
 * Describes the server to clients: its version, its default connector and its capability lists for
 * download, upload, package import and scheduling, all exposed to Jackson under the Visible view.
 * The version is read once at class load from the Implementation-Version attribute of the manifest
 * in the jar holding this class, else it stays "unknown". Each capability wraps a list of formats,
 * and the nested enums serialise as their display value through @JsonValue.
 */
package com.esri.insights;

import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.json.RestApi.Visible;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.annotation.JsonView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Self
{
  /**
   * Set once in the static block below; "unknown" when not loaded from a jar or when the manifest
   * lacks the attribute or cannot be read.
   */
  public static final String VERSION;

  static
  {
    String v = "unknown";
    try
    {
      Class clazz = Self.class;
      String className = clazz.getSimpleName() + ".class";
      // From a jar the resource URL looks like "jar:file:app.jar!/com/esri/insights/Self.class";
      // from a class directory it starts with "file" and the manifest step is skipped.
      String classPath = clazz.getResource(className).toString();
      if (classPath.startsWith("jar"))
      {
        // Keeps everything up to and including '!', giving
        // "jar:file:app.jar!/META-INF/MANIFEST.MF" for the example above.
        String manifestPath = classPath.substring(0,
            classPath.lastIndexOf('!') + 1)
            + "/META-INF/MANIFEST.MF";
        Manifest manifest;
        try (InputStream in = new URL(manifestPath).openStream())
        {
          manifest = new Manifest(in);
        }
        Attributes attr = manifest.getMainAttributes();
        Object version = attr.getValue("Implementation-Version");
        if (version != null)
        {
          v = version.toString();
        }
      }
    }
    catch (IOException e)
    {
      // ignore
    }

    // Assigned once after the try, so the final field is set on every path, including an
    // IOException.
    VERSION = v;
  }

  private final Capabilities capabilities;
  private final String defaultConnector;

  public Self(Capabilities capabilities, String defaultConnector)
  {
    this.capabilities = capabilities;
    this.defaultConnector = defaultConnector;
  }

  @JsonView(Visible.class)
  public Capabilities getCapabilities()
  {
    return capabilities;
  }

  @JsonView(Visible.class)
  public String getDefaultConnector()
  {
    return defaultConnector;
  }

  @JsonView(Visible.class)
  public String getVersion()
  {
    return VERSION;
  }

  public static class Capabilities
  {
    private final DownloadCapability downloadCapability;
    private final UploadCapability uploadCapability;
    private final ImportPackageCapability importPackageCapability;
    private final SchedulerCapability schedulerCapability;

    /**
     * Parameter order (download, importPackage, scheduler, upload) differs from the field order,
     * so callers must pass arguments in this order.
     */
    public Capabilities(
        DownloadCapability downloadCapability,
        ImportPackageCapability importPackageCapability,
        SchedulerCapability schedulerCapability,
        UploadCapability uploadCapability)
    {
      this.downloadCapability = downloadCapability;
      this.importPackageCapability = importPackageCapability;
      this.schedulerCapability = schedulerCapability;
      this.uploadCapability = uploadCapability;
    }

    @JsonView(Visible.class)
    public DownloadCapability download()
    {
      return downloadCapability;
    }

    @JsonView(Visible.class)
    public ImportPackageCapability importPackage()
    {
      return importPackageCapability;
    }

    @JsonView(Visible.class)
    public SchedulerCapability scheduler()
    {
      return schedulerCapability;
    }

    @JsonView(Visible.class)
    public UploadCapability upload()
    {
      return uploadCapability;
    }
  }

  public static class DownloadCapability
  {
    private final List<ExportFormat> formats;

    /**
     * Passing no formats gives an empty capability.
     */
    public DownloadCapability(ExportFormat... formats)
    {
      this.formats = ListUtils.newList(formats);
    }

    @JsonView(Visible.class)
    public List<ExportFormat> formats()
    {
      return ListUtils.newList(formats);
    }
  }

  public static class UploadCapability
  {
    private final List<ImportFileFormat> formats;

    public UploadCapability(ImportFileFormat... formats)
    {
      this.formats = ListUtils.newList(formats);
    }

    @JsonView(Visible.class)
    public List<ImportFileFormat> formats()
    {
      return ListUtils.newList(formats);
    }
  }

  public static class ImportPackageCapability
  {
    private final List<ImportPackageFormat> formats;

    public ImportPackageCapability(ImportPackageFormat... formats)
    {
      this.formats = ListUtils.newList(formats);
    }

    @JsonView(Visible.class)
    public List<Self.ImportPackageCapability.ImportPackageFormat> formats()
    {
      return ListUtils.newList(formats);
    }

    /**
     * Serialises as "Page" or "Workbook" rather than the constant name.
     */
    public enum ImportPackageFormat
    {
      PAGE("Page"),
      WORKBOOK("Workbook");

      private final String value;

      ImportPackageFormat(String name)
      {
        this.value = name;
      }

      @JsonValue
      public String getValue()
      {
        return value;
      }
    } // ImportPackageFormat
  }

  public static class SchedulerCapability
  {
    private final List<SchedulerFormat> formats;

    public SchedulerCapability(SchedulerFormat... formats)
    {
      this.formats = ListUtils.newList(formats);
    }

    /**
     * This capability's accessor is named types rather than formats.
     */
    @JsonView(Visible.class)
    public List<SchedulerCapability.SchedulerFormat> types()
    {
      return ListUtils.newList(formats);
    }

    public enum SchedulerFormat
    {
      UPDATE_PAGE("UpdatePage");

      private final String value;

      SchedulerFormat(String name)
      {
        this.value = name;
      }

      @JsonValue
      public String getValue()
      {
        return value;
      }
    } // SchedulerFormat
  }
}
