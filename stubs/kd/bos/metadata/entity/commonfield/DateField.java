/* Stand-in for the platform's DateField metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class DateField extends EntityItem<Object> {

    public DateField(String key) {
        super(key);
    }
}
