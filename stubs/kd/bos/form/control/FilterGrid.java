/*
 * Stand-in for the platform's filter grid: the entity and fields it filters on and their columns
 * go to the client; the condition the user sets comes back as its state.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    /** What the client posted: the grid's condition. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private List<Map<String, Object>> filterColumns;
    private final FilterGridState state = new FilterGridState();
    private final List<Map<String, Object>> fieldColumns = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        client("entity " + entityNumber);
    }

    public List<Map<String, Object>> getFieldColumns() {
        return fieldColumns;
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void setFilterFieldKeys(List<String> keys) {
        this.filterFieldKeys = keys;
        this.filterColumns = null;
        client("filterFieldKeys " + keys);
    }

    /** One column per filter field, captioned by its key until captions are set. */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            for (String key : filterFieldKeys) {
                Map<String, Object> column = new HashMap<>();
                column.put("fieldName", key);
                column.put("fieldCaption", key);
                filterColumns.add(column);
            }
        }
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        this.filterColumns = columns;
        client("filterColumns " + columns);
    }

    /** The client shows the condition and posts it back; no condition shows an empty grid. */
    public void SetValue(FilterCondition condition) {
        state.setFilterCondition(condition == null ? new FilterCondition() : condition);
        client("value " + SerializationUtils.toJsonString(condition));
    }

    public FilterGridState getFilterGridState() {
        return state;
    }
}
