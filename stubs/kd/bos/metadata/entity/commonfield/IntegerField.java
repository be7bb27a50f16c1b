/* Stand-in for the platform's IntegerField metadata: a decimal field without decimals. */
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends DecimalField {

    public IntegerField(String key) {
        super(key);
    }
}
