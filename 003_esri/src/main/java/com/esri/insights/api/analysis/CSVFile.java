/*
 * Describes a CSV file and the columns it holds: a display name, a path turned into a
 * java.io.File, a list of field descriptions and a flag saying whether the file lacks a header
 * row. Instances are immutable apart from the field list, which passes through ListUtils.newList
 * both when it is stored and when it is read. CSVFileField carries each column's name, type and
 * alias, plus an optional geometry type and extent for spatial columns.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.ListUtils;

import java.io.File;
import java.util.List;

public final class CSVFile {

    private final String fileName;
    private final File file;
    private final List<CSVFileField> fields;
    private final boolean missingHeaders;

    public CSVFile(String fileName, String file, List<CSVFileField> fields, boolean missingHeaders) {
        this.fileName = fileName;
        // The path string only builds a File object, so nothing here checks that the file exists,
        // and a null path throws NullPointerException.
        this.file = new File(file);
        // The field list passes through ListUtils.newList here and again in getFields, so callers
        // never get back the reference they passed in.
        this.fields = ListUtils.newList(fields);
        this.missingHeaders = missingHeaders;
    }

    public boolean isMissingHeaders() {
        return missingHeaders;
    }

    public File getFile() {
        return file;
    }

    public List<CSVFileField> getFields() {
        return ListUtils.newList(fields);
    }

    public String getFileName() {
        return fileName;
    }

    public static class CSVFileField {
        private final String name;
        private final FieldType type;
        private final String alias;
        private final GeometryType geometryType;
        private final Extent extent;

        /**
         * Non-spatial columns use this form, which leaves geometry type and extent null.
         */
        public CSVFileField(String name, FieldType type, String alias) {
            this(name, type, alias, null, null);
        }

        public CSVFileField(String name, FieldType type, String alias, GeometryType geometryType, Extent extent) {
            this.name = name;
            this.type = type;
            this.alias = alias;
            this.geometryType = geometryType;
            this.extent = extent;
        }

        public String getName() {
            return name;
        }

        public FieldType getType() {
            return type;
        }

        public String getAlias() {
            return alias;
        }

        public Extent getExtent() {
            return extent;
        }

        public GeometryType getGeometryType() {
            return geometryType;
        }
    }
}
