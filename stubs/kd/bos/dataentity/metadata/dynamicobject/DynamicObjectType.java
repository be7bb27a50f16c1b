/*
 * Stand-in for the platform's DynamicObjectType: the entity (or entry) number and, from the
 * metadata files, which properties reference another entity, which are multi-references, which are
 * entries and the types of the fields the code inspects.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final JSONObject meta;
    private final Map<String, DynamicObjectType> children = new HashMap<>();

    public DynamicObjectType(String name, JSONObject meta) {
        this.name = name;
        this.meta = meta == null ? new JSONObject() : meta;
    }

    public String getName() {
        return name;
    }

    private String section(String key, String prop) {
        JSONObject s = meta.getJSONObject(key);
        return s == null ? null : s.getString(prop);
    }

    /** The entity a basedata property points at, or null. */
    public String refEntity(String prop) {
        return section("refs", prop);
    }

    /** The entity a multi-basedata property points at, or null. */
    public String mulRefEntity(String prop) {
        return section("mulrefs", prop);
    }

    public String fieldType(String prop) {
        String t = section("types", prop);
        return t != null ? t : refEntity(prop) != null ? "basedata" : mulRefEntity(prop) != null ? "mulbasedata" : null;
    }

    public boolean isEntry(String prop) {
        JSONObject entries = meta.getJSONObject("entries");
        return entries != null && entries.containsKey(prop);
    }

    public boolean hasProperty(String prop) {
        return "id".equals(prop) || refEntity(prop) != null || mulRefEntity(prop) != null || isEntry(prop)
                || section("types", prop) != null || meta.getJSONArray("fields") != null && meta.getJSONArray("fields").contains(prop);
    }

    public JSONObject getMeta() {
        return meta;
    }

    /** The type of an entry's rows or of a multi-basedata property's items. */
    public synchronized DynamicObjectType childType(String prop) {
        return children.computeIfAbsent(prop, p -> {
            if (isEntry(p)) {
                return new DynamicObjectType(p, meta.getJSONObject("entries").getJSONObject(p));
            }
            JSONObject item = new JSONObject();
            item.put("refs", new JSONObject(Map.of("fbasedataid", mulRefEntity(p))));
            return new DynamicObjectType(p, item);
        });
    }

    /** The entry whose rows hold the property, or null for a header property. */
    public String entryOf(String prop) {
        JSONObject entries = meta.getJSONObject("entries");
        if (entries == null || "id".equals(prop)) {
            return null;
        }
        for (String entry : entries.keySet()) {
            if (childType(entry).hasProperty(prop)) {
                return entry;
            }
        }
        return null;
    }

    /** Its table: none for a plain type (an entity's and its entries' are EntityTypes). */
    public String getAlias() {
        return null;
    }

    public IDataEntityProperty getPrimaryKey() {
        return null;
    }

    public List<IDataEntityProperty> getProperties() {
        return List.of();
    }
}
