/*
 * Checks that an uploaded zip archive holds complete shapefiles. getShapeFileCandidates collects
 * the path without extension of every entry ending in shx, shp or dbf, skipping "__MACOSX"
 * entries. isValidShapeFile opens the archive through ZipUtils and requires each such base name to
 * have all three parts. The enum's lower-case names serve both for matching extensions and for
 * rebuilding entry names.
 */
package com.esri.insights.api.utils;

import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

/**
 * Helper methods to deal with shape files.
 */
public final class ShapeFileUtils {

    private ShapeFileUtils() {
    }

    public static Set<String> getShapeFileCandidates(ZipFile zipFile) {
        final List<String> shapeFileExtensions = ListUtils.newArrayList(new ShapeFileExtensions[]{
                ShapeFileExtensions.SHX,
                ShapeFileExtensions.SHP,
                ShapeFileExtensions.DBF
        }).stream()
                .map(Object::toString)
                .collect(Collectors.toList());

        // The extension match is case-sensitive, so "A.SHP" is not a candidate; the set merges the
        // parts of one shapefile, so "roads/a.shp" and "roads/a.dbf" both yield "roads/a".
        return zipFile.stream()
                .filter(e -> !e.getName().startsWith("__MACOSX"))
                .filter(e -> shapeFileExtensions.contains(FilenameUtils.getExtension(e.getName())))
                .map(e -> FilenameUtils.removeExtension(e.getName()))
                .collect(Collectors.toSet());
    }

    /**
     * Returns false for a non-zip path or an archive without candidates, and true when every
     * candidate is complete.
     */
    public static boolean isValidShapeFile(String filePath) {
        if (!ImportFileFormat.hasExtension(filePath, ImportFileFormat.ZIP)) {
            return false;
        }
        return ZipUtils.withUploadedZipFile(filePath, zipFile -> {
            final Set<String> shapeFileCandidates = getShapeFileCandidates(zipFile);
            if (shapeFileCandidates.isEmpty()) {
                return false;
            }
            // We have a candidate - make sure it has all other pieces
            final Set<String> invalidCandidates = shapeFileCandidates.stream()
                    .flatMap(candidate -> Stream.of(
                            ShapeFileExtensions.SHX,
                            ShapeFileExtensions.SHP,
                            ShapeFileExtensions.DBF
                    ).map(ext -> candidate + "." + ext)
                            .filter(path -> zipFile.getEntry(path) == null)
                    )
                    .collect(Collectors.toSet());
            // With only "roads/a.shp" and "roads/a.dbf" present, this throws and names
            // "roads/a.shx" as missing.
            if (!invalidCandidates.isEmpty()) {
                throw Errors.INVALID_SHAPE_FILE.exception("missingFileName", String.join(",", invalidCandidates));
            }
            return true;
        });
    }

    public enum ShapeFileExtensions {
        SHP,
        DBF,
        SHX,
        PRJ;

        @Override
        public String toString() {
            // The English locale keeps "SHX" lowering to "shx" even under locales such as Turkish,
            // where "I" lowers to a dotless i.
            return name().toLowerCase(Locale.ENGLISH);
        }
    }
}
