package com.esri.ads.dialect;

import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.results.Feature;
import com.esri.core.geometry.Envelope;

import java.util.Iterator;
import java.util.Optional;

/**
 * Write operations. Bulk copy and updateSRID throw ADSException by default and work only where an
 * implementation overrides them.
 */
public interface IWritebackSupport extends AutoCloseable {

    String isWritable() throws Exception;

    void drop(String entityId) throws Exception;

    void createIndex(final String entityId, final String[] fieldNames) throws Exception;

    String generateRandomEntityId(String dbschemaName, String layerName);

    String materialize(IFeatureLayer featureLayer, final String entityId) throws Exception;

    /**
     * Returns backend sink specific meta data information
     */
    default IBulkRecordMetadata getBulkRecordMetadata() {
        // ADSException is unchecked, since this default throws it without a throws clause.
        throw new ADSException("Copy operation is not supported");
    }

    /**
     * Bulk data loading method for the backend data source
     * @param schema : layer Schema
     * @param dbschemaName : db schema name
     * @param recordsIterator : Iterator of records
     * @param extent : computed extent
     * @return : the dbschema name string used for loading data
     */
    default String loadData(IBulkRecordMetadata schema, String dbschemaName,
                            Iterator<Feature> recordsIterator, Optional<Envelope> extent) throws Exception {
        // Neither loadData overload delegates to the other. Overriding one leaves the other
        // throwing.
        throw new ADSException("Copy operation is not supported");
    }

    /**
     * Bulk data loading method for the backend data source
     * @param schema : layer Schema
     * @param dbschemaName : db schema name
     * @param recordsIterator : Iterator of records
     * @param extent : computed extent
     * @param createOidIndex : create OID index
     * @param createSpatialIndex : create spatial index
     * @return : the dbschema name string used for loading data
     */
    default String loadData(IBulkRecordMetadata schema, String dbschemaName,
                            Iterator<Feature> recordsIterator, Optional<Envelope> extent, boolean createOidIndex, boolean createSpatialIndex) throws Exception {
        // The index flags exist only on this overload, so the four-argument form cannot request
        // indexes.
        throw new ADSException("Copy operation is not supported");
    }

    /**
     * No throws clause. An unsupported backend fails with an unchecked ADSException.
     */
    default void updateSRID(String catalogID, String geographyField, Integer newSRID) {
        throw new ADSException("UpdateSRID Operation is not supported");
    }
}
