/* Stand-in for the platform's simple property: a field kept in one column ("F" and its name in capitals), never encrypted. */
package kd.bos.dataentity.metadata.clr;

import java.util.Locale;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class SimpleProperty implements ISimpleProperty {

    private final String name;
    private final String alias;

    public SimpleProperty(String name) {
        this(name, "F" + name.toUpperCase(Locale.ROOT));
    }

    public SimpleProperty(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public boolean isEncrypt() {
        return false;
    }
}
