package com.esri.ads.dialect;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.core.geometry.Envelope;

import java.util.Iterator;
import java.util.Optional;

/**
 * Catalog lookups keyed by an entityId string.
 */
public interface IRelationalCatalogSupport extends AutoCloseable {

    /**
     * Lists every entity. Per-entity details come from the entityId-based methods below.
     */
    Iterator<IEntityInfo> entityInfos() throws Exception;

    Iterator<ICatalogFieldInfo> fieldInfos(String entityId) throws Exception;

    Iterator<IEntityRelationshipInfo> relatedEntityInfos(String entityId) throws Exception;

    IEntityDetailedInfo entityDetailedInfo(String entityId) throws Exception;

    /**
     * Checks whether the given field qualifies as the object ID field.
     */
    boolean verifyIsOIDField(IField field) throws Exception;

    /**
     * Unlike the other lookups here, this declares no checked exception.
     */
    IEntityInfo entityInfo(final String entityId);

    /**
     * Obtains the extent spanned by the geography column of the layer identified by the entityId.
     *
     * @param dialect  : dialect implementing the IRelationalCatalogSupport interface
     * @param entityId : layer identifier
     * @return Optional extent
     * @throws Exception : implementation specific exception
     */
    Optional<Envelope> getEnvelope(IRelationalCatalogSupport dialect, String entityId) throws Exception;

}
