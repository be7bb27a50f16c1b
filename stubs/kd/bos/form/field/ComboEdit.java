/* Stand-in for the platform's combo field edit: the items its client offers. */
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        client("setComboItems " + items);
    }
}
