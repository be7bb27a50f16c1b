/* Stand-in for the platform's key/caption pair with its position (an export column header). */
package kd.bos.entity.datamodel;

public class KeyValue {

    private final String key;
    private final String value;
    private final int index;

    public KeyValue(String key, String value, int index) {
        this.key = key;
        this.value = value;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }
}
