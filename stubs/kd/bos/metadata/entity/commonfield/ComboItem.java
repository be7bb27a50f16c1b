/* Stand-in for the platform's combo item: its value and caption. */
package kd.bos.metadata.entity.commonfield;

public class ComboItem {

    private final String value;
    private final String caption;

    public ComboItem(String value, String caption) {
        this.value = value;
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public String getCaption() {
        return caption;
    }
}
