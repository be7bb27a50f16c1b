/* Stand-in for the platform's report filter: the values of the report form's filter fields. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final DynamicObject values;

    public FilterInfo(DynamicObject values) {
        this.values = values;
    }

    /** A field's value as a long; a basedata field's id. */
    public long getLong(String key) {
        return values.getLong(key);
    }
}
