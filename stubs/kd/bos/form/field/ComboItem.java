/* Stand-in for the platform's item of a combo field: its caption and value. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The client tells items by their value; the id adds nothing here. */
    public void setId(String id) {
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
