/*
 * Stand-in for the platform's BusinessDataServiceHelper: loads whole objects of an entity from the
 * stand-in store, references loaded as objects of their entity.
 */
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.EntityMeta;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        // The selected properties are ignored in this stub: every property of each matching object
        // is loaded, unlike the platform, which loads only the listed properties.
        List<DynamicObject> rows = DataStore.loadAll(entityName).stream().filter(o -> QFilter.testAll(filters, o))
                .collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMeta.type(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    /** Orders by "a desc, b" on the values at those paths. */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> all = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(o -> {
                Object v = o.get(words[0]);
                return v instanceof DynamicObject ? ((DynamicObject) v).getString("id") : v == null ? "" : v instanceof Number
                        ? String.format("%020d", ((Number) v).longValue()) : v instanceof java.util.Date
                        ? String.format("%020d", ((java.util.Date) v).getTime()) : v.toString();
            });
            all = all.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return all;
    }
}
