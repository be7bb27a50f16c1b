/* Stand-in for the platform's data set row meta: its fields in order. */
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public int getFieldIndex(String name) {
        List<String> names = Arrays.stream(fields).map(Field::getName).toList();
        if (!names.contains(name)) {
            throw new IllegalArgumentException("no field " + name + " in " + names);
        }
        return names.indexOf(name);
    }
}
