/*
 * Jackson object-id resolver that keeps entity types and coded value domains in separate maps,
 * each created on its first bind. Ids whose scope class name contains the EntityType class name
 * are looked up among entity types, and all others among domains. Binding an entity type drops
 * every domain bound before it, so domain ids resolve only until the next entity type is bound.
 * Each deserialization gets a fresh instance.
 */
package com.esri.insights.api.analysis;

import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.annotation.ObjectIdResolver;

import java.util.HashMap;
import java.util.Map;

public class EntityTypeDomainResolver implements ObjectIdResolver {

    protected Map<ObjectIdGenerator.IdKey, EntityType<?>> entityTypes;
    protected Map<ObjectIdGenerator.IdKey, CodedValueDomainDataset> domains;

    private EntityTypeDomainResolver() {
    }

    @Override
    public void bindItem(ObjectIdGenerator.IdKey id, Object ob) {
        if (ob instanceof CodedValueDomainDataset) {
            if (domains == null) {
                domains = new HashMap<>();
            } else {
                // The map is new on the first bind, so the duplicate check runs only from the
                // second bind on. Binding an id that is already present throws
                // IllegalStateException.
                domains.computeIfPresent(id, (a, b) -> {
                    throw new IllegalStateException("Already had POJO for id (" + id.key.getClass().getName() + ") [" + id + "]");
                });
            }
            domains.put(id, (CodedValueDomainDataset) ob);
        } else if (ob instanceof EntityType) {
            if (entityTypes == null) {
                entityTypes = new HashMap<>();
            } else {
                entityTypes.computeIfPresent(id, (a, b) -> {
                    throw new IllegalStateException("Already had POJO for id (" + id.key.getClass().getName() + ") [" + id + "]");
                });
            }
            entityTypes.put(id, (EntityType<?>) ob);
            domains = null;
        }
    }

    @Override
    public Object resolveId(ObjectIdGenerator.IdKey id) {

        if (id.scope.getName().contains("com.esri.insights.api.analysis.EntityType"))
            return entityTypes == null ? null : entityTypes.get(id);
        else
            return domains == null ? null : domains.get(id);
    }

    @Override
    public boolean canUseFor(ObjectIdResolver resolverType) {
        return resolverType.getClass() == this.getClass();
    }

    @Override
    public ObjectIdResolver newForDeserialization(Object context) {
        return new EntityTypeDomainResolver();
    }

}
