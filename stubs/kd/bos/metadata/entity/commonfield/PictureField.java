/* Stand-in for the platform's PictureField metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class PictureField extends EntityItem<Object> {

    public PictureField(String key) {
        super(key);
    }
}
