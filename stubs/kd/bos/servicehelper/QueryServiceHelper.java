/*
 * Stand-in for the platform's QueryServiceHelper: flat rows keyed by the select strings ("a",
 * "b.c", "x as y") from the stand-in store, one row per entry row when an entry field is selected.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final DynamicObjectType ROW = new DynamicObjectType("queryrow", null);

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        String[] selects = Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
        DynamicObjectCollection out = new DynamicObjectCollection(ROW);
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy)) {
            String entry = null;
            for (String select : selects) {
                String head = select.split("\\s")[0].split("\\.")[0];
                if (obj.getDataEntityType().isEntry(head)) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(ROW);
                for (String select : selects) {
                    String[] words = select.split("\\s+(?i:as)\\s+");
                    String path = words[0].trim();
                    Object v;
                    if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
                        String rest = path.equals(entry) ? "id" : path.substring(entry.length() + 1);
                        v = entryRow == null ? null : entryRow.get(rest);
                    } else {
                        v = obj.get(path);
                    }
                    row.set(words.length > 1 ? words[1].trim() : path, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(row);
            }
        }
        return out;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters).length > 0;
    }
}
