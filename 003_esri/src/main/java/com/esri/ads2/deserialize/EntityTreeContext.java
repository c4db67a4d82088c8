package com.esri.ads2.deserialize;

import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;

/**
 * The entity tree of the view being read: the root entity and, through its relationships, every
 * entity related to it.
 */
public class EntityTreeContext implements EntityContainer {

    private final IEntity root;

    public EntityTreeContext(IEntity root) {
        this.root = root;
    }

    /**
     * The entity with that name, searched from the root down; null if there is none.
     */
    @Override
    public IEntity byName(String name) {
        return find(root, name);
    }

    private static IEntity find(IEntity entity, String name) {
        if (entity == null) {
            return null;
        }
        if (entity.getName().equals(name)) {
            return entity;
        }
        for (IEntityRelationship relationship : entity.getEntityRelationships()) {
            IEntity found = find(relationship.getEntity(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
