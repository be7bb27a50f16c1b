/* Stand-in for the platform's base data model: adds entry rows in one batch. */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds one row per value set and fills its fields. */
    public void batchCreateNewEntryRow(String entryName, TableValueSetter values) {
        int count = values.getFields().values().stream().mapToInt(List::size).max().orElse(0);
        int[] rows = batchCreateNewEntryRow(entryName, count);
        for (Map.Entry<String, List<Object>> field : values.getFields().entrySet()) {
            for (int i = 0; i < field.getValue().size(); i++) {
                getEntryEntity(entryName).get(rows[i]).set(field.getKey(), field.getValue().get(i));
            }
        }
    }
}
