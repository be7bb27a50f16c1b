/* Stand-in for the platform's AdminDivisionField metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class AdminDivisionField extends EntityItem<Object> {

    public AdminDivisionField(String key) {
        super(key);
    }
}
