/*
 * Names the five shapefile component extensions and converts between the constants and lowercase
 * extension text.
 */
package com.esri.insights.shapefile;

import java.util.Locale;

import javax.annotation.Nullable;

public enum ShapefileExtensions {
    SHP, DBF, SHX, PRJ, CPG;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching lowercases with Locale.ROOT, so "SHP" and "shp" both give SHP; null, unknown text
     * or text with a leading dot such as ".shp" gives null.
     */
    @Nullable
    public static ShapefileExtensions fromString(String extension) {
        if (extension != null) {
            for (ShapefileExtensions ext : values()) {
                if (ext.toString().equals(extension.toLowerCase(Locale.ROOT))) {
                    return ext;
                }
            }
        }
        return null;
    }

    public String toExtension(){
        return '.' + toString().toLowerCase(Locale.ROOT);
    }
}
