/* Stand-in for the platform's CheckBoxField metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class CheckBoxField extends EntityItem<Object> {

    public CheckBoxField(String key) {
        super(key);
    }
}
