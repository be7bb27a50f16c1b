/*
 * Keeps any configuration row as a generic field-to-value map, built from a record and written
 * back field by field in the same order.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @description 报表模板版本的配置行（如校验规则），按字段保存其值
 */
public class RptConfRowDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public RptConfRowDto(DynamicObject row) {
        readHead(row);
        row.getValues().forEach((k, v) -> {
            // Skips the head fields, which readHead and newDynamicObject handle, including every
            // field whose name starts with reportconfid.
            if (!"id".equals(k) && !k.startsWith("reportconfid") && !"repentryid".equals(k)) {
                // Reference values are reduced to their primary key, so convertDynamicObject later
                // sets keys, not objects, on those fields.
                values.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
    }

    public String getString(String field) {
        Object v = values.get(field);
        // Null for a missing field or a null value; otherwise the value's toString.
        return v == null ? null : v.toString();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public DynamicObject convertDynamicObject() {
        DynamicObject row = newDynamicObject();
        values.forEach(row::set);
        return row;
    }
}
