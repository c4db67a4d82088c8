/*
 * ShapeFileTable is a CommonTable that also carries the ZippedShapefileReader used to stream its
 * rows. It is built only through the nested builder, whose self() returns the concrete builder
 * type so that inherited setters keep chaining.
 */
package com.esri.insights.shapefileparser.model;

import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.shapefile.ZippedShapefileReader;

public final class ShapeFileTable extends CommonTable {

    private final ZippedShapefileReader shapefileReader;

    /**
     * This will build a uniquely identifiable table-representation.
     *
     * @param tableFieldBuilder builder object
     */
    private ShapeFileTable(ShapeFileTableBuilder tableFieldBuilder) {
        super(tableFieldBuilder);
        this.shapefileReader = tableFieldBuilder.shapefileReader;
    }

    public ZippedShapefileReader getShapefileReader() {
        return shapefileReader;
    }


    public static class ShapeFileTableBuilder extends TableBuilder<ShapeFileTableBuilder> {

        /**
         * Stays null unless withShapeFileReader is called; build passes it on without checking it.
         */
        private ZippedShapefileReader shapefileReader = null;

        @Override
        protected ShapeFileTableBuilder self() {
            return this;
        }

        @Override
        public ShapeFileTable build() {
            return new ShapeFileTable(this);
        }

        public ShapeFileTableBuilder withShapeFileReader(ZippedShapefileReader shapefileReader) {
            this.shapefileReader = shapefileReader;
            return self();
        }

    }
}
