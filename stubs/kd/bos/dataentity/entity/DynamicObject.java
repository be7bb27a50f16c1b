/*
 * Stand-in for the platform's DynamicObject: values by property name over a DynamicObjectType.
 * Dotted paths walk through references ("exeunit.id"); "x_id" answers the id of reference x;
 * entries and multi-references are created empty on first read.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Set<String> bizChanged;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The values held, by property name (the stand-in store reads them). */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Marks a property as changed by the user (or not), as the form's unsaved-changes check sees it. */
    public void setBizChanged(String name, boolean changed) {
        if (changed) {
            getBizChanged().add(name);
        } else {
            getBizChanged().remove(name);
        }
    }

    public Set<String> getBizChanged() {
        if (bizChanged == null) {
            bizChanged = new LinkedHashSet<>();
        }
        return bizChanged;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type != null && type.hasProperty(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        if (type != null && (type.isEntry(name) || type.mulRefEntity(name) != null)) {
            DynamicObjectCollection rows = type.isEntry(name)
                    ? new DynamicObjectCollection(type.childType(name))
                    : new MulBasedataDynamicObjectCollection(type.childType(name));
            values.put(name, rows);
            return rows;
        }
        if (name.endsWith("_id") && values.get(name.substring(0, name.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(name.substring(0, name.length() - 3))).getPkValue();
        }
        return type != null && "boolean".equals(type.fieldType(name)) ? Boolean.FALSE : null;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObject && (name.equals("fbasedataid") || type != null && type.refEntity(name) != null)) {
            values.put(name + "_id", ((DynamicObject) value).getPkValue());
        } else if (value == null && values.containsKey(name + "_id")) {
            values.put(name + "_id", 0L);
        }
        values.put(name, value instanceof String && type != null && "localestring".equals(type.fieldType(name)) ? new OrmLocaleValue((String) value) : value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    /** A date, also from a stored text ("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss") or milliseconds. */
    public Date getDate(String name) {
        return DataStore.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return new LocaleString(v == null ? null : v.toString());
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
