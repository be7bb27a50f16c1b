/* Stand-in for the platform's query object type: its select fields from the metadata's "query" part. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name, JSONObject meta) {
        super(name, meta);
    }

    public List<QuerySelectField> getSelectFields() {
        List<QuerySelectField> fields = new ArrayList<>();
        for (Object f : getMeta().getJSONObject("query").getJSONArray("selectFields")) {
            fields.add(new QuerySelectField(((JSONObject) f).getString("alias"), ((JSONObject) f).getString("name")));
        }
        return fields;
    }
}
