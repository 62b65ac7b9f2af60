// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.entity;

import kd.bos.orm.MemoryStore;

/** Entity types as the store's data file declares them. */
public class EntityMetadataCache {
    /** The entity's type; refused for an entity the store does not have. */
    public static MainEntityType getDataEntityType(String name) {
        return MemoryStore.entityType(name);
    }
}
