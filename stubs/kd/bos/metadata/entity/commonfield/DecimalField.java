/* Stand-in for the platform's DecimalField metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class DecimalField extends EntityItem<Object> {

    public DecimalField(String key) {
        super(key);
    }
}
