/* Stand-in for the platform's ComboField metadata: its items. */
package kd.bos.metadata.entity.commonfield;

import java.util.List;

import kd.bos.metadata.entity.EntityItem;

public class ComboField extends EntityItem<Object> {

    private final List<ComboItem> items;

    public ComboField(String key, List<ComboItem> items) {
        super(key);
        this.items = items;
    }

    public List<ComboItem> getItems() {
        return items;
    }
}
