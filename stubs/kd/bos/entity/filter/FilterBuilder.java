/*
 * Stand-in for the platform's filter builder: the condition of a filter grid as a QFilter on the
 * fields its rows name. Compare types: "67" equal to a value, "17" one of the values, "59"
 * contains the value; a row whose logic is "1" is or-ed with the next one, else and-ed.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;

    public FilterBuilder(FilterCondition condition) {
        this.condition = condition;
    }

    /** The condition's filter, null when it has no rows. */
    public QFilter getQFilter() {
        QFilter all = null;
        String logic = "0";
        for (Map<String, Object> row : condition == null ? List.<Map<String, Object>>of() : condition.getFilterRow()) {
            QFilter one = toQFilter(row);
            all = all == null ? one : "1".equals(logic) ? all.or(one) : all.and(one);
            logic = String.valueOf(row.get("logic"));
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    private static QFilter toQFilter(Map<String, Object> row) {
        List<Object> values = new ArrayList<>();
        for (Object value : (List<Object>) row.getOrDefault("value", List.of())) {
            values.add(value instanceof Map ? ((Map<String, Object>) value).get("value") : value);
        }
        String field = (String) row.get("fieldName");
        String compareType = String.valueOf(row.get("compareType"));
        switch (compareType) {
            case "67":
            case "17":
                return new QFilter(field, "in", values);
            case "59":
                return new QFilter(field, "like", "%" + values.get(0) + "%");
            default:
                throw new IllegalArgumentException("compare type " + compareType + " of " + field);
        }
    }
}
