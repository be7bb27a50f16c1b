/*
 * Stand-in for the platform's query object type, from the metadata's "query" part: its main entity
 * ("entityName"), the entities joined to it ("joins": alias -> reference path from the main entity,
 * "" for the main entity itself) and its select fields.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType(String name, JSONObject meta) {
        super(name, meta);
    }

    /** The main entity's number. */
    public String getEntityName() {
        return getMeta().getJSONObject("query").getString("entityName");
    }

    /** The entities joined to the main one, by their aliases. */
    public List<JoinEntity> getJoinEntitys() {
        List<JoinEntity> joins = new ArrayList<>();
        getMeta().getJSONObject("query").getJSONObject("joins").keySet().forEach(alias -> joins.add(new JoinEntity(alias)));
        return joins;
    }

    public List<QuerySelectField> getSelectFields() {
        List<QuerySelectField> fields = new ArrayList<>();
        for (Object f : getMeta().getJSONObject("query").getJSONArray("selectFields")) {
            fields.add(new QuerySelectField(((JSONObject) f).getString("alias"), ((JSONObject) f).getString("name")));
        }
        return fields;
    }
}
