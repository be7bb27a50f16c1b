/* Stand-in for the platform's type of an entry: its rows' primary key column is FENTRYID. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class EntryType extends EntityType {

    public EntryType(String name, JSONObject meta, EntityType parent) {
        super(name, meta, parent, "FENTRYID");
    }
}
