/*
 * Stand-in for the platform's database: one in-memory store, entity number -> rows by id. A row
 * keeps plain values, the id of each reference, the ids of each multi-reference and its entries as
 * lists of rows. Saving stores a copy (new rows and entry rows get ids); loading returns copies with
 * references loaded as objects of their entity.
 */
package kd.bos.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;

public final class DataStore {

    private static final int DEPTH = 4;
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new LinkedHashMap<>();

    private DataStore() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(EntityMeta.type(entity).getName(), e -> new LinkedHashMap<>());
    }

    /** Puts a raw row (as a run gives it) into the store. */
    public static synchronized void putRow(String entity, Map<String, Object> row) {
        Object id = row.get("id");
        long pk = id == null ? ID.genLongId() : ((Number) id).longValue();
        row.put("id", pk);
        table(entity).put(pk, row);
    }

    /** Changes fields of a stored row (as another user would), or puts the row when there is none. */
    public static synchronized void mergeRow(String entity, Map<String, Object> row) {
        Map<String, Object> stored = table(entity).get(toLong(row.get("id")));
        if (stored == null) {
            putRow(entity, row);
        } else {
            stored.putAll(row);
        }
    }

    /** A deep copy of every table, for runs that print what changed. */
    public static synchronized Map<String, Map<Long, String>> snapshot() {
        Map<String, Map<Long, String>> copy = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> {
            Map<Long, String> texts = new LinkedHashMap<>();
            rows.forEach((id, row) -> texts.put(id, com.alibaba.fastjson.JSON.toJSONString(row)));
            copy.put(entity, texts);
        });
        return copy;
    }

    public static synchronized List<Long> ids(String entity) {
        return new ArrayList<>(table(entity).keySet());
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        return load(entity, pk, 0);
    }

    private static DynamicObject load(String entity, Object pk, int depth) {
        if (pk == null || entity == null) {
            return null;
        }
        Map<String, Object> row = table(entity).get(toLong(pk));
        return row == null ? null : fromRow(EntityMeta.type(entity), row, depth);
    }

    /** Every row of an entity; of a query object, one a row of its main entity with its joined rows under their aliases. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        com.alibaba.fastjson.JSONObject query = EntityMeta.of(entity).getJSONObject("query");
        if (query != null && query.containsKey("entityName")) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject main : loadAll(query.getString("entityName"))) {
                DynamicObject row = new DynamicObject(EntityMeta.type(entity));
                row.set("id", main.getPkValue());
                query.getJSONObject("joins").forEach((alias, path) -> row.set(alias, "".equals(path) ? main : main.get((String) path)));
                rows.add(row);
            }
            return rows;
        }
        List<DynamicObject> all = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            all.add(fromRow(EntityMeta.type(entity), row, 0));
        }
        return all;
    }

    /** An object of the entity made from a raw row (as a run gives it), not stored. */
    public static synchronized DynamicObject toObject(String entity, Map<String, Object> row) {
        return fromRow(EntityMeta.type(entity), row, 0);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRow(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (type.isEntry(name)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Map<String, Object> sub : (List<Map<String, Object>>) v) {
                    rows.add(fromRow(type.childType(name), sub, depth));
                }
            } else if (type.mulRefEntity(name) != null) {
                DynamicObjectCollection items = obj.getDynamicObjectCollection(name);
                for (Object id : (List<Object>) v) {
                    DynamicObject item = items.addNew();
                    item.set("fbasedataid", depth < DEPTH ? load(type.mulRefEntity(name), id, depth + 1) : null);
                    item.set("fbasedataid_id", toLong(id));
                }
            } else if (type.refEntity(name) != null) {
                obj.set(name, depth < DEPTH ? load(type.refEntity(name), v, depth + 1) : null);
            } else if ("date".equals(type.fieldType(name))) {
                obj.set(name, toDate(v));
            } else {
                obj.set(name, v);
            }
        }
        return obj;
    }

    /** Saves a copy of the object; it and its new entry rows get their ids first, entry rows their seq. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        table(entity).put(obj.getLong("id"), toRow(obj));
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", ID.genLongId());
        }
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (type.isEntry(e.getKey())) {
                int seq = 1;
                for (DynamicObject sub : (DynamicObjectCollection) e.getValue()) {
                    sub.set("seq", seq++);
                    assignIds(sub);
                }
            }
        }
    }

    /** The object as a store row: references as ids, entries as lists of rows. */
    public static Map<String, Object> toRow(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (type.isEntry(name)) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject sub : (DynamicObjectCollection) v) {
                    rows.add(toRow(sub));
                }
                row.put(name, rows);
            } else if (type.mulRefEntity(name) != null) {
                List<Long> ids = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    ids.add(item.getLong("fbasedataid_id"));
                }
                row.put(name, ids);
            } else if (v instanceof DynamicObject) {
                row.put(name, ((DynamicObject) v).getPkValue());
            } else if (v instanceof LocaleString) {
                row.put(name, v.toString());
            } else if (!name.endsWith("_id") || !obj.getValues().containsKey(name.substring(0, name.length() - 3))) {
                row.put(name, v);
            }
        }
        return row;
    }

    /** An entity whose rows reference the row (header or entry references), other than those ignored; else null. */
    @SuppressWarnings("unchecked")
    public static synchronized String referrer(String entity, Object pk, List<String> ignored) {
        Long id = toLong(pk);
        for (Map.Entry<String, Map<Long, Map<String, Object>>> table : TABLES.entrySet()) {
            DynamicObjectType type = EntityMeta.type(table.getKey());
            if (ignored.contains(table.getKey())) {
                continue;
            }
            for (Map<String, Object> row : table.getValue().values()) {
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    if (entity.equals(type.refEntity(e.getKey())) && id.equals(toLong(e.getValue()))) {
                        return table.getKey();
                    }
                    if (type.isEntry(e.getKey())) {
                        DynamicObjectType entryType = type.childType(e.getKey());
                        for (Map<String, Object> sub : (List<Map<String, Object>>) e.getValue()) {
                            if (sub.entrySet().stream().anyMatch(x -> entity.equals(entryType.refEntity(x.getKey()))
                                    && id.equals(toLong(x.getValue())))) {
                                return table.getKey();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(toLong(pk)) != null;
    }

    /** A date as a run writes it ("2027-03-01" or "2027-03-01 08:00:00") or as stored. */
    public static Date toDate(Object v) {
        if (!(v instanceof String) || ((String) v).isEmpty()) {
            return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
        }
        String text = (String) v;
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : v == null ? null : Long.valueOf(v.toString());
    }
}
