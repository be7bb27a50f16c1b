/* Stand-in for the platform's entity type cache: types from the entity metadata files. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.EntityMeta;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String number) {
        if (!EntityMeta.exists(number)) {
            throw new IllegalArgumentException("no entity metadata for " + number);
        }
        JSONObject meta = EntityMeta.of(number);
        return meta.containsKey("query") ? new QueryEntityType(number, meta) : new MainEntityType(number, meta);
    }
}
