/*
 * Stand-in for the platform's MulBasedataDynamicObjectCollection: the items of a multi-basedata
 * property, each holding the referenced record under fbasedataid (and its id under fbasedataid_id).
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType type) {
        super(type);
    }
}
