/*
 * Describes this server to API clients as a JSON object. Jackson builds it from the getters marked
 * with JsonView(RestApi.Visible.class), each under its JsonProperty name. The top level carries
 * the capability tree, the default connector id, a version string read once from the jar manifest
 * when the class loads, and settings taken from SettingsProvider when the object is built. The
 * capability tree nests one object per feature: download, upload and package import list their
 * formats, the scheduler lists task types, and query, filter and time series report fixed true
 * flags.
 */
package com.esri.insights;

import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.annotation.JsonView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Self {

    /**
     * Set exactly once by the static block below; it is "unknown" unless a manifest value is
     * found.
     */
    public static final String VERSION;

    // Reads Implementation-Version from the manifest of the jar this class was loaded from
    static {
        // Stays "unknown" when the class is not loaded from a jar, when the manifest has no
        // Implementation-Version entry, or when reading it fails with an IOException.
        String version = "unknown";
        try {
            String className = Self.class.getSimpleName() + ".class";
            // getResource with the bare simple name resolves next to this class, so the URL points
            // at the class file itself. Inside a jar it is a jar: URL made of the archive, '!',
            // and the entry path, while a classes directory gives a file: URL and skips the
            // manifest lookup.
            String classPath = Self.class.getResource(className).toString();
            if (classPath.startsWith("jar")) {
                // Keeps everything up to and including the last '!', which ends the archive part,
                // then appends the manifest entry, so the entry path /com/esri/insights/Self.class
                // becomes /META-INF/MANIFEST.MF in the same archive.
                String manifestPath = classPath.substring(0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
                Manifest manifest;
                try (InputStream in = new URL(manifestPath).openStream()) {
                    manifest = new Manifest(in);
                }
                Attributes attr = manifest.getMainAttributes();
                Object value = attr.getValue("Implementation-Version");
                if (value != null) {
                    version = value.toString();
                }
            }
        } catch (IOException ignore) {
        }
        VERSION = version;
    }

    private final Capabilities capabilities;
    private final String defaultConnector;
    private final Map<String, Object> settings;

    /**
     * The settings are fetched from SettingsProvider.INSTANCE here, at construction, not on each
     * serialization.
     */
    public Self(Capabilities capabilities, String defaultConnector) {
        this.capabilities = capabilities;
        this.defaultConnector = defaultConnector;
        this.settings = SettingsProvider.INSTANCE.getAllWithLowerCaseKeys();
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("capabilities")
    public Capabilities getCapabilities() {
        return capabilities;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("defaultConnector")
    public String getDefaultConnector() {
        return defaultConnector;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("version")
    public String getVersion() {
        return VERSION;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("settings")
    public Map<String, Object> getSettings() {
        // Hands out the result of ListUtils.newMap over the field rather than the field itself.
        return ListUtils.newMap(settings);
    }

    /**
     * The four capabilities with state come in through the constructor, while query, filter and
     * timeSeries build a new stateless object on every call.
     */
    public static class Capabilities {

        private final DownloadCapability downloadCapability;
        private final UploadCapability uploadCapability;
        private final ImportPackageCapability importPackageCapability;
        private final SchedulerCapability schedulerCapability;

        /**
         * The parameter order (download, importPackage, scheduler, upload) differs from the field
         * order, so callers must pass upload last.
         */
        public Capabilities(DownloadCapability downloadCapability,
                            ImportPackageCapability importPackageCapability,
                            SchedulerCapability schedulerCapability,
                            UploadCapability uploadCapability) {
            this.downloadCapability = downloadCapability;
            this.importPackageCapability = importPackageCapability;
            this.schedulerCapability = schedulerCapability;
            this.uploadCapability = uploadCapability;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("download")
        public DownloadCapability download() {
            return downloadCapability;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("importPackage")
        public ImportPackageCapability importPackage() {
            return importPackageCapability;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("scheduler")
        public SchedulerCapability scheduler() {
            return schedulerCapability;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("upload")
        public UploadCapability upload() {
            return uploadCapability;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("query")
        public QueryCapability query() {
            return new QueryCapability();
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("filter")
        public Filter filter() {
            return new Filter();
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("timeSeries")
        public TimeSeriesIntervalSteps timeSeries() {
            return new TimeSeriesIntervalSteps();
        }
    }

    /**
     * The formats are fixed from the varargs array when the object is built, and formats() returns
     * ListUtils.newList over the field, not the field.
     */
    public static class DownloadCapability {

        private final List<ExportFormat> formats;

        public DownloadCapability(ExportFormat... formats) {
            this.formats = ListUtils.newList(formats);
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("formats")
        public List<ExportFormat> formats() {
            return ListUtils.newList(formats);
        }
    }

    /**
     * Same shape as DownloadCapability, but holds ImportFileFormat values.
     */
    public static class UploadCapability {

        private final List<ImportFileFormat> formats;

        public UploadCapability(ImportFileFormat... formats) {
            this.formats = ListUtils.newList(formats);
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("formats")
        public List<ImportFileFormat> formats() {
            return ListUtils.newList(formats);
        }
    }

    /**
     * Reports the package version as the int from InsightsPackage.Version.CURRENT.toValue(),
     * alongside the listed package formats.
     */
    public static class ImportPackageCapability {

        private final InsightsPackage.Version version = InsightsPackage.Version.CURRENT;
        private final List<ImportPackageFormat> formats;

        public ImportPackageCapability(ImportPackageFormat... formats) {
            this.formats = ListUtils.newList(formats);
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("version")
        public int version() {
            return version.toValue();
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("formats")
        public List<ImportPackageFormat> formats() {
            return ListUtils.newList(formats);
        }

        /**
         * Serialized through getValue, so JSON shows "Page" and "Workbook" rather than the
         * constant names.
         */
        public enum ImportPackageFormat {
            PAGE("Page"),
            WORKBOOK("Workbook");

            private final String value;

            ImportPackageFormat(String name) {
                this.value = name;
            }

            @JsonValue
            public String getValue() {
                return value;
            }
        }
    }

    /**
     * The formats are serialized under the key "types", and each SchedulerFormat appears as its
     * value string, here "UpdatePage".
     */
    public static class SchedulerCapability {

        private final List<SchedulerFormat> formats;

        public SchedulerCapability(SchedulerFormat... formats) {
            this.formats = ListUtils.newList(formats);
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("types")
        public List<SchedulerFormat> types() {
            return ListUtils.newList(formats);
        }

        public enum SchedulerFormat {
            UPDATE_PAGE("UpdatePage");

            private final String value;

            SchedulerFormat(String name) {
                this.value = name;
            }

            @JsonValue
            public String getValue() {
                return value;
            }
        }
    }

    /**
     * The query, filter and time-series capabilities carry no state, and each getter returns a
     * constant true, so clients always see pagination, limit and intervalSteps enabled.
     */
    public static class QueryCapability {

        @JsonView(RestApi.Visible.class)
        @JsonProperty("msgpack")
        public MessagePack getMessagePack() {
            return new MessagePack();
        }
    }

    public static class MessagePack {

        @JsonView(RestApi.Visible.class)
        @JsonProperty("pagination")
        public boolean isPagination() {
            return true;
        }
    }

    public static class Filter {

        @JsonView(RestApi.Visible.class)
        @JsonProperty("limit")
        public boolean limit() {
            return true;
        }
    }

    public static class TimeSeriesIntervalSteps {

        @JsonView(RestApi.Visible.class)
        @JsonProperty("intervalSteps")
        public boolean intervalSteps() {
            return true;
        }
    }
}
