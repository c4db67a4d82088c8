/*
 * Turns the features of a shapefile table into a lazy stream of row value lists. features opens
 * the table's feature reader and wraps it in an iterator that advances the reader only when a next
 * feature is requested. Closing that stream closes the reader. records maps each feature to a row:
 * a row number, the attribute values, then the simplified geometry as WKB when a geometric field
 * supplies a spatial reference. Progress is reported after each row, so callers should close the
 * returned stream.
 */
package com.esri.insights.shapefileparser.upload;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.commonfile.operations.model.UpdateProgressHandler;
import com.esri.insights.shapefile.Shapefile;
import com.esri.insights.shapefileparser.model.ShapeFileTable;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Iterates over the features of a shape file
 */
public interface ShapeFileIterator {

    private static Stream<Shapefile.FeatureReader> features(ShapeFileTable shapeFileTable) throws IOException {
        final Shapefile.FeatureReader featureReader = shapeFileTable.getFeatureReader();
        featureReader.open();
        return StreamUtils.fromIterator(new Iterator<Shapefile.FeatureReader>() {
            // True when the reader has already advanced to a feature that has not yet been handed
            // out, so repeated hasNext calls do not skip features.
            private boolean cursorAtNewFeature;

            @Override
            public boolean hasNext() {
                if (cursorAtNewFeature) {
                    return true;
                }
                try {
                    cursorAtNewFeature = featureReader.next();
                } catch (IOException e) {
                    // Iterator methods cannot throw checked exceptions, so read failures surface
                    // unchecked.
                    throw Throwables.propagate(e);
                }
                return cursorAtNewFeature;
            }

            /**
             * @return parsed shape feature
             */
            @Override
            public Shapefile.FeatureReader next() {
                if (hasNext()) {
                    // Clearing the flag makes the next hasNext call advance the reader.
                    cursorAtNewFeature = false;
                    // The same reader instance is returned for every feature, so its values must
                    // be read before the stream moves on.
                    return featureReader;
                } else {
                    throw new NoSuchElementException();
                }
            }
        }).onClose(() -> {
            Resource.closeUnchecked(featureReader);
        });
    }

    /**
     * @param writerProgress metadata parse progress update
     * @param shapeFileTable shape file table
     * @return the records from the table
     * @throws IOException If unable to return record stream
     */
    static Stream<List<Object>> records(IWriterProgress writerProgress, ShapeFileTable shapeFileTable) throws IOException {
        final Stream<Shapefile.FeatureReader> featureReaderIterator = features(shapeFileTable);
        // The progress total is the table's record count.
        UpdateProgressHandler updateProgressHandler = new UpdateProgressHandler(shapeFileTable.getFeatureReader().getRecordCount());

        // The spatial reference comes from the first geometric field; it is null when there is
        // none, and then no geometry is emitted.
        SpatialReference spatialReference = shapeFileTable.getTableFields().stream()
                        .filter(TableField::isGeometricField)
                        .map(TableField::getExtent)
                        .map(Extent::getSpatialReference)
                        .map(com.esri.insights.api.featurelayer.SpatialReference::toCoreSpatialReference)
                        .findFirst().orElse(null);
        // The lambda needs a mutable counter; row numbers start at 1.
        AtomicInteger rowCount = new AtomicInteger();
        return featureReaderIterator.map(featureReader -> {
            // Attribute fields come before the geometry field
            List<Object> values = Lists.newArrayList(Iterables.concat(Collections.singletonList(rowCount.incrementAndGet()), Arrays.asList(featureReader.getAttributes())));
            if (spatialReference != null) {
                Geometry geometry = featureReader.getGeometry();
                // A feature with no geometry yields a row one value shorter.
                if (geometry != null) {
                    int wktExportFlags = 192;
                    // The geometry is simplified against the table's spatial reference before WKB
                    // export.
                    Geometry simplifyGeometry = OperatorSimplify.local().execute(geometry, spatialReference, false, null);
                    values.add(GeometryWkbUtils.toWkbGeometry(simplifyGeometry, wktExportFlags));
                }
            }
            // Progress uses the count of rows mapped so far.
            updateProgressHandler.updateWriterProgress(rowCount.get(), writerProgress);
            return values;
        });
    }
}
