package com.esri.insights.shapefileparser.utils;

import com.esri.insights.api.utils.ShapeFileUtils;
import com.esri.insights.api.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class for file operations
 */
public final class FileUtils {

    private FileUtils() {}

    /**
     * @param unZipDir unzipped directory
     * @return Path representation for temporary shp file
     *
     * @throws IOException on error getting temporary shape file path
     */
    public static Path getTempShpFilePath(Path unZipDir) throws IOException {
        // Only direct children are searched, and exactly one .shp file is expected there.
        try (Stream<Path> shapeFiles = Files.find(unZipDir, 1, (p, attr) -> FilenameUtils.isExtension(p.getFileName().toString(), ShapeFileUtils.ShapeFileExtensions.SHP.toString()))) {
            return shapeFiles.collect(StreamUtils.exactlyOne()).toAbsolutePath();
        }
    }

    /**
     * @param shapeFileCandidate zipped table file path
     * @param zipFile zipped Table file
     * @return unzipped directory
     * @throws IOException on unzip error
     */
    public static Path unzip(String shapeFileCandidate, ZipFile zipFile) throws IOException {
        // A fresh directory per call keeps candidates with the same base name from overwriting
        // each other.
        final Path unzipDir = Files.createTempDirectory("shape-file");
        for (ShapeFileUtils.ShapeFileExtensions ext : ShapeFileUtils.ShapeFileExtensions.values()) {
            final String entryName = shapeFileCandidate + '.' + ext;
            // The candidate must have an entry for every ShapeFileExtensions value, because
            // getEntry returns null for a missing name.
            final ZipEntry entry = zipFile.getEntry(entryName);
            // Folder parts of the entry name are dropped, so all files land flat in unzipDir,
            // where getTempShpFilePath looks.
            final Path outPath = unzipDir.resolve(FilenameUtils.getName(entry.getName()));
            try (OutputStream out = Files.newOutputStream(outPath); InputStream in = zipFile.getInputStream(entry)) {
                IOUtils.copy(in, out);
            }
        }
        return unzipDir;
    }
}
