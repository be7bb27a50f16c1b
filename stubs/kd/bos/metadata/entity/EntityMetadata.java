/* Stand-in for the platform's runtime metadata of an entity: its items. */
package kd.bos.metadata.entity;

import java.util.List;

public class EntityMetadata {

    private final List<EntityItem<?>> items;

    public EntityMetadata(List<EntityItem<?>> items) {
        this.items = items;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
