/* Stand-in for the platform's metadata store: an entity's metadata id is its number, when the files know it. */
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.EntityMeta;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMeta.exists(number) ? number : null;
    }

    /** The entity's items: the fields its metadata names. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        List<EntityItem<?>> items = new ArrayList<>();
        JSONObject meta = EntityMeta.of(id);
        for (String part : new String[]{"refs", "mulrefs", "types"}) {
            if (meta.getJSONObject(part) != null) {
                meta.getJSONObject(part).keySet().forEach(k -> items.add(new EntityItem<>(k)));
            }
        }
        return new EntityMetadata(items);
    }

    /** An entity's number from its metadata id (the same here). */
    public static String getNumberById(String id) {
        return id;
    }
}
