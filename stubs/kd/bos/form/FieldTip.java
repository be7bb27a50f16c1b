/* Stand-in for the platform's tip shown at a field: the field, the text, and whether it clears an earlier error. */
package kd.bos.form;

public class FieldTip {

    private final String fieldKey;
    private final String tip;
    private final boolean success;

    public FieldTip(String fieldKey, String tip, boolean success) {
        this.fieldKey = fieldKey;
        this.tip = tip;
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + (success ? " ok" : " " + tip);
    }
}
