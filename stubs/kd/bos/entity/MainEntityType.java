/* Stand-in for the platform's main entity type, made from the entity metadata files. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, JSONObject meta) {
        super(name, meta, null, "FID");
    }

    /** The entity's type and its entries' types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        JSONObject entries = getMeta().getJSONObject("entries");
        if (entries != null) {
            entries.keySet().forEach(entry -> all.put(entry, new EntryType(entry, entries.getJSONObject(entry), this)));
        }
        return all;
    }
}
