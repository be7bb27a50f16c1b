/*
 * Stand-in for the platform's entity and form metadata: reads every `entity-metadata.json` on the
 * class path (the project's in src/main/resources) and `stub-entity-metadata.json` (the stand-ins'
 * in stubs/resources; both folders land in one output folder, so the names differ) and builds
 * the DynamicObjectType of each entity, entry and multi-reference item from it.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
                Enumeration<URL> urls = Collections.enumeration(resources("entity-metadata.json", "stub-entity-metadata.json"));
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject all = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        all.forEach((k, v) -> entities.put(k, (JSONObject) v));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        JSONObject meta = entities.get(entity);
        if (meta != null && meta.getString("entity") != null) {
            // a form over another entity's rows (its metadata names that entity; its own keys add to or replace that entity's)
            JSONObject merged = (JSONObject) of(meta.getString("entity")).clone();
            merged.putAll(meta);
            merged.remove("entity");
            return merged;
        }
        return meta == null ? new JSONObject() : meta;
    }

    private static List<URL> resources(String... names) throws IOException {
        List<URL> urls = new ArrayList<>();
        for (String name : names) {
            urls.addAll(Collections.list(EntityMeta.class.getClassLoader().getResources(name)));
        }
        return urls;
    }

    /** The entity, and its entry (or null), whose rows a table holds (the metadata's "table"); null when none does. */
    public static synchronized String[] ofTable(String table) {
        of(table);
        for (Map.Entry<String, JSONObject> entity : entities.entrySet()) {
            if (table.equals(entity.getValue().getString("table"))) {
                return new String[]{entity.getKey(), null};
            }
            JSONObject entries = entity.getValue().getJSONObject("entries");
            for (String entry : entries == null ? Set.<String>of() : entries.keySet()) {
                if (table.equals(entries.getJSONObject(entry).getString("table"))) {
                    return new String[]{entity.getKey(), entry};
                }
            }
        }
        return null;
    }

    public static boolean exists(String entity) {
        return entity != null && !of(entity).isEmpty();
    }

    public static synchronized DynamicObjectType type(String entity) {
        of(entity);
        JSONObject meta = entities.get(entity);
        String base = meta != null && meta.getString("entity") != null ? meta.getString("entity") : entity;
        return TYPES.computeIfAbsent(base, e -> new DynamicObjectType(e, of(e)));
    }
}
