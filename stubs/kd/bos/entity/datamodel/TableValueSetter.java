/* Stand-in for the platform's batch of entry rows: the values of each field, the n-th value of every field making row n. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    public void addField(String field, Object value) {
        fields.computeIfAbsent(field, k -> new ArrayList<>()).add(value);
    }

    public Map<String, List<Object>> getFields() {
        return fields;
    }
}
