/* Stand-in for the platform's combo field edit: the items sent to its client. */
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    public void setComboItems(List<ComboItem> items) {
        client("comboItems " + items);
    }
}
