/* Stand-in for the platform's basedata field metadata: the entity it refers to. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {

    private final String baseEntityId;

    public BasedataField(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
