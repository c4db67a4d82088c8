/*
 * Decides whether an upload can be read as GeoJSON. GEOJSON and JSON formats are accepted on the
 * format alone, without opening the file. A ZIP is accepted only if ZipUtils, given isValidEntry
 * as the check applied to every entry, approves its contents.
 */
package com.esri.insights.api.utils;

import com.esri.insights.api.ImportFileFormat;

import java.util.zip.ZipEntry;

import org.apache.commons.io.FilenameUtils;

public final class GeoJsonFileUtils {

    private GeoJsonFileUtils() {
    }

    public static boolean isValidGeoJsonFile(ImportFileFormat fileFormat, String filePath) {
        // Because && binds tighter than ||, the zip is opened only when the format is ZIP.
        return fileFormat == ImportFileFormat.GEOJSON
                || fileFormat == ImportFileFormat.JSON
                || fileFormat == ImportFileFormat.ZIP && checkIsValidZipFile(filePath);
    }

    private static boolean checkIsValidZipFile(String filePath) {
        return ZipUtils.withUploadedZipFile(filePath, ZipUtils.getCheckEveryEntryTransformer(GeoJsonFileUtils::isValidEntry));
    }

    public static boolean isValidEntry(ZipEntry entry) {
        // Directory entries always fail the check.
        if (!entry.isDirectory()) {
            return isValidGeoJson(entry.getName());
        }
        return false;
    }

    private static boolean isValidGeoJson(String filePath) {
        // Names starting with "__MACOSX" are rejected whatever their extension. Otherwise the
        // extension must match the GEOJSON or JSON enum text as FilenameUtils compares it.
        return !filePath.startsWith("__MACOSX") && FilenameUtils.isExtension(filePath, ListUtils.newList(ImportFileFormat.GEOJSON.toString(), ImportFileFormat.JSON.toString()));
    }
}
