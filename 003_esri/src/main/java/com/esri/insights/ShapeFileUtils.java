/*
 * Checks that an uploaded ZIP holds complete shapefiles: every base name found with the SHX, SHP
 * or DBF extension must have entries for all three.
 */
package com.esri.insights;

import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.ZipUtils;
import com.esri.insights.shapefile.ShapefileExtensions;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public final class ShapeFileUtils {

    private ShapeFileUtils() {
    }

    /**
     * Returns entry names with the directory prefix kept and the extension removed. Entries under
     * __MACOSX, which hold macOS resource-fork copies, are skipped, and extensions are matched
     * case-sensitively against the toString of the three values.
     */
    public static Set<String> getShapeFileCandidates(ZipFile zipFile) {
        final List<String> shapeFileExtensions = ListUtils.newArrayList(
            ShapefileExtensions.SHX, ShapefileExtensions.SHP, ShapefileExtensions.DBF).stream().map(Object::toString).collect(Collectors.toList());
        return zipFile.stream().filter(e -> !e.getName().startsWith("__MACOSX"))
            .filter(e -> shapeFileExtensions.contains(FilenameUtils.getExtension(e.getName()))).
                map(e -> FilenameUtils.removeExtension(e.getName())).collect(Collectors.toSet());
    }

    /**
     * Returns false for a non-ZIP format or an archive with no candidates, and true when every
     * candidate is complete. Otherwise it throws INVALID_SHAPE_FILE listing each missing entry;
     * for example, candidate roads with SHP and DBF entries but no SHX entry reports roads plus
     * the SHX extension.
     */
    public static boolean isValidShapeFile(ImportFileFormat fileFormat, String filePath) {
        if (fileFormat != ImportFileFormat.ZIP) {
            return false;
        }
        return ZipUtils.withUploadedZipFile(filePath, zipFile -> {
            Set<String> shapeFileCandidates = getShapeFileCandidates(zipFile);
            if (shapeFileCandidates.isEmpty()) {
                return false;
            }
            Set<String> invalidCandidates = shapeFileCandidates.stream().
                flatMap(candidate -> Stream.of(
                    ShapefileExtensions.SHX,
                    ShapefileExtensions.SHP,
                    ShapefileExtensions.DBF).
                    map(ext -> candidate + "." + ext).filter(path -> zipFile.getEntry(path) == null)).collect(Collectors.toSet());
            if (!invalidCandidates.isEmpty()) {
                throw Errors.INVALID_SHAPE_FILE.exception("missingFileName", String.join(",", invalidCandidates));
            }
            return true;
        });
    }
}
