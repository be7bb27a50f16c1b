/* Stand-in for the platform's value/name pair of a combo. */
package kd.bos.entity;

public class ValueMapItem {

    private String name;
    private String value;

    public void setName(Object name) {
        this.name = String.valueOf(name);
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value + "=" + name;
    }
}
