package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.SafeZipFile;
import com.esri.insights.UploadedFile;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.utils.YamlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Extracts relational datastore type contents.
 */
public interface RdtFileExtractor {

    /**
     * Matches entries where the name or any folder in it starts with "__MACOSX" or a dot. It is
     * used with find(), so "a/.DS_Store" and "__MACOSX/x.jar" both match.
     */
    Pattern IGNORE_ZIP_ENTRY = Pattern.compile("(^|\\/)(__MACOSX|\\.)", Pattern.CASE_INSENSITIVE);
    /**
     * The whole name must match, so properties.yml is found at the root or in any folder, in any
     * letter case.
     */
    Pattern CONNECTION_YAML = Pattern.compile("(.*/)?properties\\.yml", Pattern.CASE_INSENSITIVE);
    Pattern DIALECT_YAML = Pattern.compile("(.*/)?dialect\\.yml", Pattern.CASE_INSENSITIVE);
    /**
     * The greedy folder group leaves only the base name in "jar": "drivers/x/ojdbc.jar" gives
     * "ojdbc".
     */
    Pattern JAR = Pattern.compile("(.*/)?(?<jar>.*)\\.jar", Pattern.CASE_INSENSITIVE);

    /**
     * Unzip the contents
     *
     * @param uploadedFile the uploaded file
     * @return unzipped folder
     */
    static File unzip(UploadedFile uploadedFile) {
        // Only zip uploads are accepted, and this check runs before anything is written to disk.
        if (uploadedFile.getFileFormat() != ImportFileFormat.ZIP) {
            throw Errors.UNKNOWN_FILE_EXTENSION.exception();
        }
        // The folder is the upload path without its extension, so "/tmp/up/x.zip" extracts into
        // "/tmp/up/x".
        final File destDir = new File(FilenameUtils.removeExtension(uploadedFile.getFilePath()));
        // mkdirs returns false when the folder already exists, so extracting the same upload twice
        // fails here.
        boolean success = destDir.mkdirs();
        if (!success) {
            throw InsightsException.unknown("error extracting uploaded file");
        }
        try (SafeZipFile zipFile = new SafeZipFile(new File(uploadedFile.getFilePath()))) {
            copyZipContents(zipFile, destDir);
        } catch (IOException e) {
            throw InsightsException.unknown("error reading uploaded file", e);
        }
        return destDir;
    }

    /**
     * Entries that fail isValidRelationalDatastoreTypeEntry are dropped without notice. The rest
     * are written under destDir using their entry name.
     */
    private static void copyZipContents(SafeZipFile zipFile, File destDir) throws IOException {
        for (ZipEntry entry : zipFile) {
            if (isValidRelationalDatastoreTypeEntry(entry)) {
                File entryDestination = new File(destDir, entry.getName());
                entryDestination.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(entryDestination)) {
                    IOUtils.copy(in, out);
                }
            }
        }
    }

    private static boolean isValidRelationalDatastoreTypeEntry(ZipEntry entry) {
        // Directories, names containing ".." and files that are not yml, yaml or jar are skipped.
        // The ".." check keeps each written path inside destDir.
        return !entry.isDirectory() && !entry.getName().contains("..")
                && UploadFileFormat.isValidFileFormat(entry.getName());
    }

    /**
     * Copy the drivers
     *
     * @param contentFolder the uploaded folder
     * @param destination   the destination driver folder
     * @return jar file names
     */
    static List<String> copyDrivers(File contentFolder, Path destination) {
        // Only jars directly inside contentFolder are picked up. listFiles returns null when the
        // folder cannot be listed, and that case yields an empty list.
        File[] drivers = contentFolder.listFiles((dir, name) ->
                FilenameUtils.isExtension(name, UploadFileFormat.JAR.getAllExtensions()));
        List<String> driverNames = new ArrayList<>();
        if (drivers == null) {
            return driverNames;
        }
        // An existing driver with the same name at the destination is overwritten. The first copy
        // failure stops the loop.
        for (File source : drivers) {
            File dest = destination.resolve(source.getName()).toFile();
            try {
                FileUtils.copyFile(source, dest);
            } catch (IOException e) {
                throw InsightsException.unknown("failed to copy driver", e);
            }
            driverNames.add(source.getName());
        }
        return driverNames;
    }

    /**
     * Gets the connection properties from the connection bundle
     *
     * @param connectionTypeBundle the connection bundle
     * @return connection properties or null (if none is found)
     */
    static ConnectionProperties getConnectionProperties(File connectionTypeBundle) {
        // Reads only the root "properties.yml", the name repackageAndValidate writes. Unlike
        // tryGetConnectionProperties it uses fromYamlSilent, and it does not route
        // InsightsException through propagate.
        return readYamlEntrySilent(connectionTypeBundle, "properties.yml", ConnectionProperties.class);
    }

    /**
     * Reads the named root entry of the bundle with fromYamlSilent, or gives null when the bundle
     * has no such entry.
     */
    private static <T> T readYamlEntrySilent(File connectionTypeBundle, String entryName, Class<T> type) {
        try (ZipFile zipFile = new ZipFile(connectionTypeBundle)) {
            ZipEntry entry = zipFile.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            try (InputStream is = zipFile.getInputStream(entry)) {
                return YamlUtils.fromYamlSilent(is, type);
            }
        } catch (IOException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Gets the connection properties from the connection bundle
     *
     * @param connectionTypeBundle the connection bundle
     * @return connection properties
     */
    static ConnectionProperties tryGetConnectionProperties(File connectionTypeBundle) {
        try (ZipFile zipFile = new ZipFile(connectionTypeBundle);
             InputStream is = zipFile.getInputStream(zipFile.getEntry("properties.yml"))) {
            return YamlUtils.fromYaml(is, ConnectionProperties.class);
        } catch (IOException | InsightsException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Gets the function config from the connection bundle
     *
     * @param connectionTypeBundle the connection bundle
     * @return SQL dialect properties or null (if none is found)
     */
    @Nullable
    static SQLDialect getSQLDialect(File connectionTypeBundle) {
        // Reads only the root "dialect.yml", the name repackageAndValidate writes.
        return readYamlEntrySilent(connectionTypeBundle, "dialect.yml", SQLDialect.class);
    }

    /**
     * Gets the function config  from the connection bundle
     *
     * @param connectionTypeBundle the connection bundle
     * @return SQL dialect properties or wrap exception (if none is found)
     */
    static SQLDialect tryGetSQLDialect(File connectionTypeBundle) {
        try (ZipFile zipFile = new ZipFile(connectionTypeBundle);
             InputStream is = zipFile.getInputStream(zipFile.getEntry("dialect.yml"))) {
            return YamlUtils.fromYaml(is, SQLDialect.class);
        } catch (IOException | InsightsException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Copy the uploaded file to temp file
     *
     * @param uploadedFile the zip file
     * @param type         type
     * @return the temp file
     * @throws InsightsException if unable to re-package or invalid
     */
    static File repackageAndValidate(File uploadedFile, RelationalDatastoreTypes type) {
        try {
            // A null suffix makes the name end in ".tmp". The caller owns the file on success; on
            // failure the overload deletes it.
            File target = File.createTempFile("insights-connection-type-", null);
            repackageAndValidate(uploadedFile, target, type);
            return target;
        } catch (IOException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Copy the uploaded file to temp file
     *
     * @param uploadedFile the zip file
     * @param target       the destination temp file
     * @param type         database type
     * @throws InsightsException if unable to re-package or invalid
     */
    static void repackageAndValidate(File uploadedFile, File target, RelationalDatastoreTypes type) {
        // Writes a cleaned copy of the upload. Jars are flattened, and for GENERIC only, the first
        // properties and dialect files from any folder go to the root. The resources close in
        // reverse order, so the archive is finished before fos closes.
        try (FileOutputStream fos = new FileOutputStream(target);
             ZipOutputStream zos = new ZipOutputStream(fos);
             ZipFile zipFile = new ZipFile(uploadedFile)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ConnectionProperties connectionProperties = null;
            SQLDialect dialect = null;
            boolean hasJarFiles = false;
            while (entries.hasMoreElements()) {
                final ZipEntry zipEntry = entries.nextElement();
                // not interested in directories
                if (zipEntry.isDirectory() || IGNORE_ZIP_ENTRY.matcher(zipEntry.getName()).find()) {
                    continue;
                }
                if (JAR.matcher(zipEntry.getName()).matches()) {
                    hasJarFiles = true;
                }
                //re-write properties only for generic
                if (type == RelationalDatastoreTypes.GENERIC && CONNECTION_YAML.matcher(zipEntry.getName()).matches()) {
                    if (connectionProperties != null) {
                        throw Errors.TOO_MANY_CONFIG_FILE_CONNECTION_PROPERTIES.exception();
                    }
                    // The entry is opened twice: once to parse it, and once to copy its original
                    // text unchanged into the new archive.
                    connectionProperties = YamlUtils.fromYamlSilent(zipFile.getInputStream(zipEntry), ConnectionProperties.class);
                    if (connectionProperties != null) {
                        final ZipEntry entry = new ZipEntry("properties.yml");
                        zos.putNextEntry(entry);
                        IOUtils.copy(zipFile.getInputStream(zipEntry), zos);
                    }
                }
                //re-write functions only for generic
                if (type == RelationalDatastoreTypes.GENERIC && DIALECT_YAML.matcher(zipEntry.getName()).matches()) {
                    if (dialect != null) {
                        throw Errors.TOO_MANY_CONFIG_FILE_SQL_FUNCTIONS.exception();
                    }
                    dialect = YamlUtils.fromYaml(zipFile.getInputStream(zipEntry), SQLDialect.class);
                    if (dialect != null) {
                        final ZipEntry entry = new ZipEntry("dialect.yml");
                        zos.putNextEntry(entry);
                        IOUtils.copy(zipFile.getInputStream(zipEntry), zos);
                    }
                }

                // Every entry that was not skipped is offered here; entries that are not jars are
                // left out.
                tryRepackageJar(zos, zipFile, zipEntry, type);

            }
            // These checks run only after the whole archive is scanned. A missing driver is
            // reported before any missing config.
            if (!hasJarFiles) {
                throw Errors.UPLOAD_MISSING_DRIVER.exception();
            }
            if (type == RelationalDatastoreTypes.GENERIC && connectionProperties == null) {
                throw Errors.INVALID_OR_MISSING_CONFIG_FILE_CONNECTION_PROPERTIES.exception();
            }
            if (type == RelationalDatastoreTypes.GENERIC && dialect == null) {
                throw Errors.MISSING_CONFIG_FILE_SQL_FUNCTIONS.exception();
            }
        } catch (Exception e) {
            // Any failure, including the validation errors above, removes the partly written
            // target.
            FileUtils.deleteQuietly(target);
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Two jars with the same base name in different folders produce the same entry name.
     * ZipOutputStream rejects that with a ZipException.
     */
    static void tryRepackageJar(ZipOutputStream zos, ZipFile zipFile,
                                ZipEntry zipEntry, RelationalDatastoreTypes type) throws IOException {
        final Matcher jarMatcher = JAR.matcher(zipEntry.getName());
        if (jarMatcher.matches()) {
            // The extension is always written as lowercase ".jar", whatever case the upload used.
            String fileName = jarMatcher.group("jar") + ".jar";
            // internally generic types keep their jars under libs/
            if (type.isGenericInternally()) {
                fileName = "libs/" + fileName;
            }
            final ZipEntry jarEntry = new ZipEntry(fileName);
            zos.putNextEntry(jarEntry);
            IOUtils.copy(zipFile.getInputStream(zipEntry), zos);
        }
    }
}
