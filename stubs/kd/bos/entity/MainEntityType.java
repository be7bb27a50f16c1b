/* Stand-in for the platform's main entity type, made from the entity metadata files. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, JSONObject meta) {
        super(name, meta);
    }
}
