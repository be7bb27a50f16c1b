/*
 * Stand-in for the platform's entity and form metadata: reads every `entity-metadata.json` on the
 * class path (the project's in src/main/resources; the stand-ins' in stubs/resources, copied to
 * stubs/ so the two do not overwrite each other) and builds
 * the DynamicObjectType of each entity, entry and multi-reference item from it.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class EntityMeta {

    private static Map<String, JSONObject> entities;
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private EntityMeta() {
    }

    /** The metadata of an entity, an empty object when no file names it. */
    public static synchronized JSONObject of(String entity) {
        if (entities == null) {
            entities = new HashMap<>();
            try {
                for (String name : new String[]{"entity-metadata.json", "stubs/entity-metadata.json"}) {
                    Enumeration<URL> urls = EntityMeta.class.getClassLoader().getResources(name);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            all.forEach((k, v) -> entities.put(k, (JSONObject) v));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject meta = entities.get(entity);
        return meta == null ? new JSONObject() : meta;
    }

    public static boolean exists(String entity) {
        return entity != null && !of(entity).isEmpty();
    }

    public static synchronized DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, e -> new DynamicObjectType(e, of(e)));
    }
}
