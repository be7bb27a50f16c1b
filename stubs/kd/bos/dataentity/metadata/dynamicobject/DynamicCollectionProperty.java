/* Stand-in for the platform's property holding a collection of rows of their own type (multilingual texts, multi-basedata items). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicCollectionProperty implements IDataEntityProperty {

    public abstract DynamicObjectType getDynamicCollectionItemPropertyType();
}
