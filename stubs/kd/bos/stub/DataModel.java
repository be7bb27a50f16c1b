/*
 * Stand-in for the platform's data model of a form: a DynamicObject of the form's entity. Setting a
 * value converts ids to loaded references (and lists of ids to multi-basedata items), and tells the
 * plugins of each change; an entry field without a row is set on the entry's current row.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel extends AbstractFormDataModel {

    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    private DynamicObject owner(String name, int row) {
        String entry = data.getDataEntityType().entryOf(name);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException(entry + " has no row " + index);
        }
        return rows.get(index);
    }

    public Object getValue(String name) {
        return getValue(name, -1);
    }

    public Object getValue(String name, int row) {
        return owner(name, row).get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    public void setValue(String name, Object value, int row) {
        DynamicObject owner = owner(name, row);
        String entry = data.getDataEntityType().entryOf(name);
        int index = entry == null ? 0 : data.getDynamicObjectCollection(entry).indexOf(owner);
        Object old = owner.get(name);
        Object converted = convert(owner, name, value);
        owner.set(name, converted);
        owner.setBizChanged(name, true);
        if (!Objects.equals(key(old), key(converted))) {
            PropertyChangedArgs args = new PropertyChangedArgs(() -> name, new ChangeData[]{new ChangeData(index, old, converted)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof MulBasedataDynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(item -> ids.add(item.get("fbasedataid_id")));
            return ids;
        }
        return v instanceof Number ? ((Number) v).longValue() : v;
    }

    private static Object convert(DynamicObject owner, String name, Object value) {
        DynamicObjectType type = owner.getDataEntityType();
        if (type.mulRefEntity(name) != null) {
            MulBasedataDynamicObjectCollection items = new MulBasedataDynamicObjectCollection(type.childType(name));
            Collection<?> ids = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? List.of() : List.of(value);
            for (Object id : ids) {
                Object pk = id instanceof DynamicObject && ((DynamicObject) id).containsProperty("fbasedataid_id")
                        ? ((DynamicObject) id).get("fbasedataid_id") : DataStore.toLong(id);
                DynamicObject item = items.addNew();
                item.set("fbasedataid", DataStore.load(type.mulRefEntity(name), pk));
                item.set("fbasedataid_id", pk);
            }
            return items;
        }
        if (type.refEntity(name) != null && value != null && !(value instanceof DynamicObject)) {
            return DataStore.load(type.refEntity(name), value);
        }
        if ("date".equals(type.fieldType(name))) {
            return DataStore.toDate(value);
        }
        if ("boolean".equals(type.fieldType(name)) && value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return value;
    }

    /** The properties changed since the model was loaded or saved, entry rows' with the entry's name. */
    public List<String> getChangedProperties() {
        List<String> names = new ArrayList<>(data.getBizChanged());
        data.getValues().forEach((k, v) -> {
            if (data.getDataEntityType().isEntry(k)) {
                ((DynamicObjectCollection) v).forEach(row -> row.getBizChanged().forEach(p -> names.add(k + "." + p)));
            }
        });
        return names;
    }

    public void setDataChanged(boolean changed) {
        if (!changed) {
            data.getBizChanged().clear();
            data.getValues().forEach((k, v) -> {
                if (data.getDataEntityType().isEntry(k)) {
                    ((DynamicObjectCollection) v).forEach(row -> row.getBizChanged().clear());
                }
            });
        }
    }

    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    public int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    public void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    public int createNewEntryRow(String entryName) {
        getEntryEntity(entryName).addNew();
        int row = getEntryRowCount(entryName) - 1;
        currentRows.put(entryName, row);
        return row;
    }

    public int[] batchCreateNewEntryRow(String entryName, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryName);
        }
        return rows;
    }

    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, getEntryRowCount(entryName) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    /** The model's values live in this object only: nothing to write back. */
    public void updateCache() {
    }

    /** An entry's rows changed in place are the model's own: nothing to write back. */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
