/* Stand-in for the platform's select field of a query object: its alias and display name. */
package kd.bos.entity.mulentities;

import kd.bos.dataentity.entity.LocaleString;

public class QuerySelectField {

    private final String alias;
    private final LocaleString displayName;

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = new LocaleString(displayName);
    }

    public String getAlias() {
        return alias;
    }

    public LocaleString getLocaleDisplayName() {
        return displayName;
    }
}
