/*
 * Stand-in for the platform's entity type (of an entity or of one of its entries): its table (the
 * metadata's "table"), its primary key column and its columns. The stand-in store has no schema: the
 * columns are the fields the metadata names and those its stored rows hold, each in the column "F"
 * and its name in capitals. Multilingual texts and multi-basedata ids are kept in the row itself, so
 * there are no tables of their own.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.DataStore;

public class EntityType extends DynamicObjectType implements IDataEntityType {

    private final EntityType parent;
    private final IDataEntityProperty primaryKey;

    public EntityType(String name, JSONObject meta, EntityType parent, String primaryKeyColumn) {
        super(name, meta);
        this.parent = parent;
        this.primaryKey = new SimpleProperty("id", primaryKeyColumn);
    }

    public String getAlias() {
        return getMeta().getString("table");
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public String getDBRouteKey() {
        return "sihc";
    }

    public DynamicCollectionProperty getLocaleProperty() {
        return null;
    }

    /** The primary key, then a property per column. */
    public List<IDataEntityProperty> getProperties() {
        Set<String> names = new LinkedHashSet<>();
        for (String section : new String[]{"refs", "types"}) {
            JSONObject fields = getMeta().getJSONObject(section);
            if (fields != null) {
                names.addAll(fields.keySet());
            }
        }
        if (getMeta().getJSONArray("fields") != null) {
            names.addAll(getMeta().getJSONArray("fields").toJavaList(String.class));
        }
        storedRows().forEach(row -> names.addAll(row.keySet()));
        List<IDataEntityProperty> properties = new ArrayList<>();
        properties.add(primaryKey);
        names.stream().filter(n -> !"id".equals(n) && !isEntry(n) && mulRefEntity(n) == null).forEach(n -> properties.add(new SimpleProperty(n)));
        return properties;
    }

    /** The stored rows of the entity, or of this entry of every stored entity row. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> storedRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (parent == null) {
            DataStore.loadAll(getName()).forEach(obj -> rows.add(DataStore.toRow(obj)));
        } else {
            DataStore.loadAll(parent.getName()).forEach(obj -> rows.addAll((List<Map<String, Object>>) DataStore.toRow(obj)
                    .getOrDefault(getName(), List.of())));
        }
        return rows;
    }
}
