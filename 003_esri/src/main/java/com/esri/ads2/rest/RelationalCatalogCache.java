/*
 * Caches what a relational catalog support returns, keyed by catalog id, so entities, field lists,
 * relationship lists, detailed infos and envelopes are served from memory after the first fetch.
 * On each cache miss a fresh support is taken from the dialect registry for the stored catalog
 * info and closed right after the call, so no support is held between calls. The backing maps are
 * concurrent, and only the full entity listing and the scheme switch are synchronized.
 */
package com.esri.ads2.rest;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityDetailedInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IEntityRelationshipInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.ads2.logging.MessageCodes;
import com.esri.core.geometry.Envelope;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class RelationalCatalogCache implements IRelationalCatalogSupport {
    /**
     * Records how the entity map was last filled: FL while it may hold only entries added one at a
     * time by entityInfo, RCS after a full listing from the backing support. It starts as FL, so
     * the first entityInfos call always loads the full list.
     */
    private EntityPopulationScheme entityScheme;
    /**
     * Keyed by each entity's own catalog id and shared by entityInfos and entityInfo, which both
     * add to it.
     */
    private Map<String, IEntityInfo> entityMap;
    private Map<String, List<ICatalogFieldInfo>> fieldInfoMap;
    private Map<String, List<IEntityRelationshipInfo>> entityRelationshipMap;
    private Map<String, IEntityDetailedInfo> entityDetailedInfoMap;
    private final RelationalCatalogInfo relationalCatalogInfo;
    /**
     * Holds the Optional as returned, so an empty result is cached too and that field is not
     * queried again.
     */
    private Map<String, Optional<Envelope>> envelopeMap;


    public RelationalCatalogCache(RelationalCatalogInfo relationalCatalogInfo) {
        this.relationalCatalogInfo = relationalCatalogInfo;
        this.fieldInfoMap = new ConcurrentHashMap<>();
        this.entityRelationshipMap = new ConcurrentHashMap<>();
        this.entityDetailedInfoMap = new ConcurrentHashMap<>();
        this.envelopeMap =  new ConcurrentHashMap<String, Optional<Envelope>>();
        this.entityMap = new ConcurrentHashMap<>();
        this.entityScheme = EntityPopulationScheme.FL;
    }


    /**
     * Called from inside the synchronized entityInfos, so the same thread simply re-enters the
     * lock it already holds.
     */
    private synchronized void setScheme(EntityPopulationScheme scheme) {
        entityScheme = scheme;
    }



    @Override
    public synchronized Iterator<IEntityInfo> entityInfos() throws Exception {
        // Reload the full entity list unless it was already filled from the catalog support
        if (this.entityMap.isEmpty() || entityScheme == EntityPopulationScheme.FL) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                // Once the scheme is RCS, later calls return the map as it stands unless it has
                // been emptied.
                setScheme(EntityPopulationScheme.RCS);
                // Cleared first so single entries that entityInfo added under the FL scheme are
                // replaced by the support's full answer.
                this.entityMap.clear();
                Iterator<IEntityInfo> iEntityInfoIterator = rcSupport.entityInfos();
                iEntityInfoIterator.forEachRemaining(iEntityInfo -> this.entityMap.put(iEntityInfo.getCatalogId(), iEntityInfo));
            }
        }
        // The iterator walks the live view of the concurrent map, so entries that entityInfo adds
        // later may or may not appear in it.
        return this.entityMap.values().iterator();
    }



    @Override
    public Iterator<ICatalogFieldInfo> fieldInfos(String entityCatalogId) throws Exception {
        if (!this.fieldInfoMap.containsKey(entityCatalogId)) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                // The support's iterator is copied into a list so the cached result can be
                // iterated again on every later call, and an empty list is cached like any other.
                this.fieldInfoMap.put(entityCatalogId, Lists.newArrayList(rcSupport.fieldInfos(entityCatalogId)));
            }
        }
        return this.fieldInfoMap.get(entityCatalogId).iterator();
    }



    @Override
    public Iterator<IEntityRelationshipInfo> relatedEntityInfos(String entityCatalogId) throws Exception {
        if (!this.entityRelationshipMap.containsKey(entityCatalogId)) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                // Copied into a list for the same reason as in fieldInfos.
                this.entityRelationshipMap.put(entityCatalogId, Lists.newArrayList(rcSupport.relatedEntityInfos(entityCatalogId)));
            }
        }
        return this.entityRelationshipMap.get(entityCatalogId).iterator();
    }



    @Override
    public IEntityDetailedInfo entityDetailedInfo(String entityCatalogId) throws Exception {
        if (!this.entityDetailedInfoMap.containsKey(entityCatalogId)) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                IEntityDetailedInfo detailedInfo = rcSupport.entityDetailedInfo(entityCatalogId);
                // A null answer is returned without caching, since ConcurrentHashMap rejects null
                // values, and the next call for the same id queries the support again.
                if (detailedInfo == null) {
                    return null;
                }
                this.entityDetailedInfoMap.put(entityCatalogId, detailedInfo);
            }
        }
        return this.entityDetailedInfoMap.get(entityCatalogId);
    }



    @Override
    public void close() {

    }



    @Override
    public boolean verifyIsOIDField(IField field) throws Exception {
        // Not cached: every check opens a support and delegates to it.
        try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
            return rcSupport.verifyIsOIDField(field);
        }
    }



    @Override
    public IEntityInfo entityInfo(String entityCatalogId) {
        // Served from whatever the map holds, whether it came from a full listing or from an
        // earlier single lookup.
        if (this.entityMap.containsKey(entityCatalogId)) {
            return this.entityMap.get(entityCatalogId);
        }
        try {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                IEntityInfo iEntityInfo = rcSupport.entityInfo(entityCatalogId);
                if (iEntityInfo != null) {
                    // Stored under the entity's own catalog id, the same key that entityInfos
                    // uses.
                    this.entityMap.put(iEntityInfo.getCatalogId(), iEntityInfo);
                    return iEntityInfo;
                }
            }
        } catch (Exception e) {
            // Any failure from the backing support or its close is wrapped as a general error.
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e);
        }
        // Reached only when the support found no entity, and because it is outside the try it is
        // not rewrapped as a general error.
        throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, entityCatalogId);
    }



    @Override
    public Optional<Envelope> getEnvelope(IRelationalCatalogSupport relationalCatalogSupport, String fieldCatalogId) throws Exception {
        if (!this.envelopeMap.containsKey(fieldCatalogId)) {
            try (IRelationalCatalogSupport rcSupport = getRCSupport()) {
                // The caller's support argument is passed through unchanged, and the cache key is
                // the field catalog id alone.
                envelopeMap.put(fieldCatalogId, rcSupport.getEnvelope(relationalCatalogSupport, fieldCatalogId));
            }
        }
        return this.envelopeMap.get(fieldCatalogId);
    }



    private IRelationalCatalogSupport getRCSupport() {
        // Every caller in this class wraps the result in try-with-resources, so each support is
        // closed after a single use.
        return DialectRegistry.getInstance().getIRelationalCatalogSupport(this.relationalCatalogInfo, false);
    }


    private enum EntityPopulationScheme {
        RCS, FL
    }
}
