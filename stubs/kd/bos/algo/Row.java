/* Stand-in for the platform's data set row: values by position or field name. */
package kd.bos.algo;

public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values.clone();
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public Long getLong(int index) {
        Object v = values[index];
        return v == null ? null : ((Number) v).longValue();
    }
}
