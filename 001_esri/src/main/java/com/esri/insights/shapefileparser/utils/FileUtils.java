/*
 * Extracts one shapefile's member files from a zip into a new temporary directory and returns the
 * path of the extracted shapefile. unzip streams the archive and copies matching entries through
 * iterateOnZipFileEntry, and getTempShpFilePath then searches the directory. On failure the
 * directory is deleted before the exception leaves.
 */
package com.esri.insights.shapefileparser.utils;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.utils.ShapeFileUtils;
import com.google.common.base.Throwables;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public final class FileUtils {

    private FileUtils() {
        // Hidden for utility classes
    }

    /**
     * Returns the first non-directory file with the SHP extension found in pre-order; if there is
     * none, the directory is deleted and null is returned.
     */
    public static String getTempShpFilePath(final String shpFileBaseName, final File zipFile) {
        String shapeFilePath = null;
        final File unZipDir = unzip(shpFileBaseName, zipFile);
        for (final File f : Files.fileTreeTraverser().preOrderTraversal(unZipDir)) {
            if (!f.isDirectory() && ShapeFileUtils.ShapeFileExtensions.hasExtension(f.getName(), ShapeFileUtils.ShapeFileExtensions.SHP)) {
                shapeFilePath = f.getAbsolutePath();
                break;
            }
        }
        if (shapeFilePath == null) {
            org.apache.commons.io.FileUtils.deleteQuietly(unZipDir);
        }
        return shapeFilePath;
    }

    private static File unzip(final String shpFileBaseName, final File zipFile) {

        final File unzipDir = Files.createTempDir();

        try (final FileInputStream fileInputStream = new FileInputStream(zipFile)) {

            try (final ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {

                ZipEntry zipEntry;

                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    // Base names are compared ignoring case, so roads.SHP and ROADS.dbf both match
                    // roads. Matching entries from different folders land in one flat directory,
                    // where a later file with the same name overwrites an earlier one.
                    if (FilenameUtils.getBaseName(zipEntry.getName()).equalsIgnoreCase(shpFileBaseName)) {
                        iterateOnZipFileEntry(unzipDir, zipInputStream, zipEntry);
                    }
                }
            }
        } catch (IOException e) {
            // An IO error becomes an invalid-parameters InsightsException, and runtime errors,
            // including wrapped copy failures, are rethrown as they are; both paths first remove
            // the partly filled directory.
            org.apache.commons.io.FileUtils.deleteQuietly(unzipDir);
            throw InsightsException.invalidParameters("Error: Unzipping file " + zipFile.getPath(), e);
        } catch (RuntimeException e) {
            org.apache.commons.io.FileUtils.deleteQuietly(unzipDir);
            throw e;
        }

        return unzipDir;
    }

    private static void iterateOnZipFileEntry(final File unzipDir, final ZipInputStream zipInputStream, final ZipEntry zipEntry) {
        final int bufferSize = 1024;
        final byte[] buffer = new byte[bufferSize];

        final String entryName = FilenameUtils.getName(zipEntry.getName());

        // Only the DBF, SHP, SHX and PRJ members are copied, without the directory part of their
        // names; other entries with a matching base name are skipped.
        if (ShapeFileUtils.ShapeFileExtensions.hasExtension(entryName, ShapeFileUtils.ShapeFileExtensions.DBF)
                || ShapeFileUtils.ShapeFileExtensions.hasExtension(entryName, ShapeFileUtils.ShapeFileExtensions.SHP)
                || ShapeFileUtils.ShapeFileExtensions.hasExtension(entryName, ShapeFileUtils.ShapeFileExtensions.SHX)
                || ShapeFileUtils.ShapeFileExtensions.hasExtension(entryName, ShapeFileUtils.ShapeFileExtensions.PRJ)) {

            final String destFilePath = unzipDir + File.separator + entryName;

            try (final FileOutputStream fileOutputStream = new FileOutputStream(destFilePath)) {
                int length;

                // Copies in 1024-byte chunks until read signals the end of the current entry; a
                // write failure is rethrown unchecked and caught by unzip.
                while ((length = zipInputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, length);
                }
            } catch (IOException exception) {
                throw Throwables.propagate(exception);
            }
        }
    }
}
